/*
 * Checks a server for an app update manifest and, on request, downloads the APK it names, verifies
 * it and hands it to the system package installer. checkForUpdateIfDue limits checks with a
 * timestamp kept in shared preferences, while checkForUpdateNow always fetches. downloadAndInstall
 * fetches the manifest again, keeps whichever of the fetched and given manifests has the higher
 * code, and compares it with the installed version code. It then streams the file into the cache
 * directory, publishing progress through appState.updateStatus. Before launching the installer it
 * checks the ZIP header, the version code, the package and signer, and the installed code once
 * more; each failed check deletes the file and shows a toast.
 */
package ru.renlanor.app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.renlanor.app.BuildConfig
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.UpdateStatus
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * The only state kept between calls is the last-check timestamp in shared preferences; every
 * network call builds a fresh client.
 */
object AppUpdateController {

    private const val PREFS = "renlanor_app_update"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    /**
     * Three hours, so 3 × 60 × 60 × 1000 = 10,800,000 ms.
     */
    private const val CHECK_INTERVAL_MS = 3L * 60L * 60L * 1000L

    /**
     * ignoreUnknownKeys lets the server add manifest fields without breaking parsing here.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * OkHttp's read timeout applies to each read rather than the whole transfer, so a large APK
     * can take longer than 120 s overall as long as data keeps arriving.
     */
    private fun httpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

    /**
     * The timestamp is saved before fetching, so a failed fetch still waits the full interval, and
     * null means either "not due" or "fetch failed". Example: last check at 10:00, a call at 12:59
     * returns null, and a call at 13:00 fetches.
     */
    suspend fun checkForUpdateIfDue(context: Context, appState: AppState): AppUpdateManifest? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // On first run the stored value defaults to 0, so the difference is huge and a fetch
        // happens.
        if (now - prefs.getLong(KEY_LAST_CHECK_MS, 0L) < CHECK_INTERVAL_MS) return null
        prefs.edit().putLong(KEY_LAST_CHECK_MS, now).apply()
        return fetchManifest(context, appState)
    }

    suspend fun checkForUpdateNow(context: Context, appState: AppState): AppUpdateManifest? =
        fetchManifest(context, appState)

    private suspend fun fetchManifest(context: Context, appState: AppState): AppUpdateManifest? {
        // Only the first value of the base URL flow is used. Trailing slashes are removed so the
        // path below joins with exactly one slash.
        val base = appState.baseUrlFlow(context).first().trim().trimEnd('/')
        // An empty base URL disables update checks.
        if (base.isEmpty()) return null
        val url = "$base/app/update?ts=${System.currentTimeMillis()}"
        // execute() blocks, so the request runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .get()
                    .build()
                // use closes the response on every path. A non-2xx status or an empty body yields
                // null.
                httpClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val text = response.body?.string() ?: return@use null
                    json.decodeFromString(AppUpdateManifest.serializer(), text)
                }
            } catch (e: Exception) {
                // Any network or JSON error also yields null, so callers cannot tell a failure
                // from "no manifest".
                null
            }
        }
    }

    /**
     * Reads the running package's version code from the package manager and falls back to the code
     * compiled into BuildConfig if the lookup throws.
     */
    private fun getInstalledVersionCode(context: Context): Long =
        try {
            val pm = context.packageManager
            val pkg = context.packageName
            // From API 33 the PackageInfoFlags overload replaces the int-flag call.
            val info: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
            }
            // longVersionCode exists from API 28; older releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        } catch (e: Exception) {
            BuildConfig.VERSION_CODE.toLong()
        }

    suspend fun downloadAndInstall(
        activity: ComponentActivity,
        appState: AppState,
        manifest: AppUpdateManifest,
    ) {
        // Without install permission, it shows a toast, opens the "install unknown apps" settings
        // page for this package and returns. The caller has to start downloadAndInstall again once
        // the user grants it.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    activity,
                    "Разрешите установку из этого источника в настройках",
                    Toast.LENGTH_LONG,
                ).show()
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            }
            return
        }

        // Fetching again picks up a release published after the caller's manifest was shown.
        // Example: given code 42 and server now at 43, 43 is used; if the fetch fails or returns
        // 41, 42 is kept.
        val fetched = checkForUpdateNow(activity, appState)
        val offer =
            if (fetched != null && fetched.versionCode >= manifest.versionCode) fetched
            else manifest

        val installed = getInstalledVersionCode(activity)
        // An equal code counts as not newer, so reinstalling the same version is refused.
        if (offer.versionCode <= installed) {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    activity,
                    "Обновление не требуется: на устройстве уже код $installed (${BuildConfig.VERSION_NAME}), " +
                        "в манифесте сервера ${offer.versionCode} (${offer.versionName}). " +
                        "Переустановите приложение с сайта, если версии расходятся.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            return
        }

        val base = appState.baseUrlFlow(activity).first().trim().trimEnd('/')
        // A leading slash is removed so the path joins cleanly. Example: "/apk/a.apk" with code 43
        // gives "$base/app/files/apk/a.apk?v=43&ts=…".
        val rel = offer.apkRelativePath.trim().trimStart('/')

        fun buildApkUrl() = "$base/app/files/$rel?v=${offer.versionCode}&ts=${System.currentTimeMillis()}"

        val apkUrl = buildApkUrl()

        withContext(Dispatchers.Main) {
            Toast.makeText(
                activity,
                "Загрузка ${offer.versionName}${offer.versionCode}). " +
                    "У вас сейчас: ${BuildConfig.VERSION_NAME} (код $installed${offer.apkRelativePath}",
                Toast.LENGTH_LONG,
            ).show()
        }

        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(apkUrl)
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .get()
                .build()

            httpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // This exception leaves the IO block and propagates to the caller of
                    // downloadAndInstall; no toast is shown here.
                    throw IllegalStateException("HTTP ${response.code}$apkUrl")
                }
                // Fixed file names mean each download replaces the previous one instead of filling
                // the cache.
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                val temp = File(dir, "renlanor-update.apk.downloading")
                val out = File(dir, "renlanor-update.apk")
                // Files left by an earlier, possibly interrupted, run are deleted before writing.
                if (temp.exists()) temp.delete()
                if (out.exists()) out.delete()
                val stream = response.body?.byteStream()
                    ?: throw IllegalStateException("Пустой ответ")
                // contentLength is -1 when the server sends no length, which makes the progress
                // fraction null below.
                val total = response.body?.contentLength() ?: -1L
                try {
                    stream.use { input ->
                        FileOutputStream(temp).use { output ->
                            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                            var done = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                output.write(buf, 0, n)
                                done += n
                                // Example: 524,288 of 2,097,152 bytes shows "512 КБ" with fraction
                                // 0.25. The KB figure uses integer division.
                                appState.updateStatus = UpdateStatus(
                                    "Загрузка ${offer.versionName}: ${done / 1024} КБ",
                                    if (total > 0) done.toFloat() / total else null,
                                )
                            }
                        }
                    }
                } finally {
                    // Progress is cleared in finally, so the status disappears even when reading
                    // throws.
                    appState.updateStatus = null
                }
                // Writing to the temp name first means the final name only ever holds a complete
                // download.
                if (!temp.renameTo(out)) {
                    throw IllegalStateException("Не удалось сохранить APK")
                }
                if (!isLikelyZipApk(out)) {
                    out.delete()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            activity,
                            "Скачан не APK (похоже на HTML/ошибку сервера). Проверьте URL в браузере: $apkUrl",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    return@use
                }
                // The result is null when the package manager cannot parse the archive. A mismatch
                // means the server returned a different file than the manifest describes.
                val fromApk = readVersionCodeFromApk(activity, out)
                if (fromApk == null || fromApk != offer.versionCode) {
                    out.delete()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            activity,
                            "Файл не совпадает с манифестом: внутри APK код $fromApk, в update.json — ${offer.versionCode}${offer.apkRelativePath}». " +
                                "Часто виноват кэш: на сервере должны совпадать static/app/update.json и APK.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    return@use
                }
                if (!isSignedLikeInstalledApp(activity, out)) {
                    out.delete()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            activity,
                            "Пакет или подпись скачанного APK не совпадает с установленным приложением. Установка отменена.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    return@use
                }
                // The installed code is read again because it may have changed while the file was
                // downloading.
                val nowInstalled = getInstalledVersionCode(activity)
                if (fromApk <= nowInstalled) {
                    out.delete()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            activity,
                            "Скачанный APK (код $fromApk) не новее установленного ($nowInstalled). Установка отменена.",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    return@use
                }
                // installApk starts an activity, so it runs on the main dispatcher after the
                // toast.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        activity,
                        "Установка: ${offer.versionName}$fromApk). Было: код $nowInstalled",
                        Toast.LENGTH_SHORT,
                    ).show()
                    installApk(activity, out)
                }
            }
        }
    }

    // APK files are ZIP archives, which start with the "PK" signature.
    private fun isLikelyZipApk(file: File): Boolean =
        file.inputStream().use { input ->
            val head = ByteArray(4)
            // A single read may return fewer than four bytes. Only the first two are checked, and
            // n >= 2 keeps shorter files from matching.
            val n = input.read(head)
            n >= 2 && head[0] == 0x50.toByte() && head[1] == 0x4b.toByte()
        }

    /**
     * Returns the archive's version code, or null when the package manager cannot parse the file.
     */
    private fun readVersionCodeFromApk(context: Context, apk: File): Int? {
        val pi = context.packageManager.getPackageArchiveInfo(
            apk.absolutePath,
            PackageManager.GET_META_DATA or PackageManager.GET_ACTIVITIES,
        ) ?: return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val code = pi.longVersionCode
            // longVersionCode carries versionCodeMajor in its upper 32 bits, so values beyond Int
            // range are clamped to Int.MAX_VALUE before comparison with the Int manifest code.
            if (code > 0x7fffffff) Int.MAX_VALUE else code.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
    }

    // The downloaded archive must belong to this package and be signed by the installed app's signer
    // (or by a key whose lineage includes it).
    private fun isSignedLikeInstalledApp(context: Context, apk: File): Boolean =
        try {
            val pm = context.packageManager
            val pkg = context.packageName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(
                    apk.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                )
                val installed: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(
                        pkg,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                }
                val archiveInfo = archive?.signingInfo
                val installedInfo = installed.signingInfo
                if (archive == null || archive.packageName != pkg || archiveInfo == null || installedInfo == null) {
                    false
                } else {
                    // For a single signer, signingCertificateHistory includes rotated-away
                    // certificates, so an APK signed with a newer key in the same lineage still
                    // contains the installed certificate. With multiple signers, only the current
                    // content signers are compared.
                    val archiveCerts = (
                        if (archiveInfo.hasMultipleSigners()) archiveInfo.apkContentsSigners
                        else archiveInfo.signingCertificateHistory
                        ).orEmpty().toSet()
                    val installedCerts = installedInfo.apkContentsSigners.orEmpty().toSet()
                    // Every installed certificate must appear in the archive's set, and an empty
                    // installed set fails rather than passing trivially.
                    installedCerts.isNotEmpty() && archiveCerts.containsAll(installedCerts)
                }
            } else {
                // Before API 28 there is no lineage information, so the signature sets must be
                // exactly equal.
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val archiveSigs = archive?.signatures.orEmpty().toSet()
                @Suppress("DEPRECATION")
                val installedSigs = installed.signatures.orEmpty().toSet()
                archive != null && archive.packageName == pkg &&
                    installedSigs.isNotEmpty() && archiveSigs == installedSigs
            }
        } catch (e: Exception) {
            // Any error while reading either package counts as a mismatch.
            false
        }

    private fun installApk(context: Context, apk: File) {
        // The authority is the package name plus ".fileprovider". FileProvider.getUriForFile
        // throws IllegalArgumentException if no provider with that authority covers the cache
        // path.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk,
        )
        // NEW_TASK allows starting from a non-activity context, and the read grant lets the
        // installer open the content URI.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
