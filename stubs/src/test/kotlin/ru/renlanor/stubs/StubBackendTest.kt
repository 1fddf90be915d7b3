package ru.renlanor.stubs

import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Only the rules that the app's job tests would not catch. */
class StubBackendTest {
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        backend = StubBackend().start()
    }

    @After
    fun tearDown() = backend.stop()

    private fun post(path: String, body: String, token: String? = null): Pair<Int, String> {
        val c = URL(backend.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to stream.readBytes().toString(Charsets.UTF_8)
    }

    private fun field(json: String, name: String) = Regex("\"$name\":\"([^\"]*)\"").find(json)!!.groupValues[1]

    private fun register(): String {
        val (code, body) = post("/auth/register", """{"email":"a@b.ru","password":"p"}""")
        assertEquals(200, code)
        return body
    }

    @Test
    fun ownedSessionUsedWithoutTokenIsAConflict() {
        val access = field(register(), "access_token")
        val msg = """{"session_id":"s1","message":"Стучит подвеска"}"""
        assertEquals(200, post("/chat/message", msg, access).first)

        val (code, body) = post("/chat/message", msg)
        assertEquals(409, code)
        assertTrue(body, body.contains("авторизованной сессии"))
    }

    @Test
    fun refreshKillsTheOldRefreshToken() {
        val refresh = field(register(), "refresh_token")
        val (code, fresh) = post("/auth/refresh", """{"refresh_token":"$refresh"}""")
        assertEquals(200, code)
        assertTrue(field(fresh, "refresh_token") != refresh)

        assertEquals(401, post("/auth/refresh", """{"refresh_token":"$refresh"}""").first)
    }
}
