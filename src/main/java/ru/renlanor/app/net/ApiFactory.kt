/*
 * Builds the Retrofit client for RenlaNorApi from a single base URL. At construction it pulls the
 * host out of the URL and resolves its addresses once. A custom Dns returns those addresses for
 * that exact host and uses the system resolver for everything else. JSON decoding ignores unknown
 * keys and accepts lenient input. The read and call timeouts are disabled, so long uploads or
 * transcriptions do not time out on the client.
 */
package ru.renlanor.app.net

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

class ApiFactory(baseUrl: String) {
    /**
     * Trailing slashes are trimmed before parsing. Any parse failure yields an empty host, which
     * turns off the address cache below.
     */
    private val resolvedHostName: String = try {
        java.net.URL(baseUrl.trim().trimEnd('/')).host
    } catch (_: Throwable) {
        ""
    }
    /**
     * This resolves eagerly through the blocking InetAddress lookup, so constructing the factory
     * waits on DNS. A failed lookup leaves the list empty.
     */
    private val resolvedHostAddresses: List<java.net.InetAddress> = try {
        if (resolvedHostName.isBlank()) {
            emptyList()
        } else {
            java.net.InetAddress.getAllByName(resolvedHostName).toList()
        }
    } catch (_: Throwable) {
        emptyList()
    }
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
        explicitNulls = false
    }

    private val client = OkHttpClient.Builder()
        .dns(object : Dns {
            override fun lookup(hostname: String): List<java.net.InetAddress> {
                // The system resolver is skipped only when the host matches exactly and the cache
                // is non-empty.
                if (resolvedHostName == hostname && resolvedHostAddresses.isNotEmpty()) {
                    return resolvedHostAddresses
                }
                return Dns.SYSTEM.lookup(hostname)
            }
        })
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .connectTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        // A value of 0 disables the read and call timeouts.
        .readTimeout(0, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit rejects base URLs that do not end in '/', hence the appended slash.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl("$baseUrl/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    val api: RenlaNorApi = retrofit.create(RenlaNorApi::class.java)
}
