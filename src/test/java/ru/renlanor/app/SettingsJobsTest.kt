/*
 * Exercises the Settings screen opened from MainActivity against the stub. Accounts are made on
 * the stub directly, then signed in through the screen's own fields, and each test checks both the
 * text shown and what lands in the DataStore or on the server. Update tests serve a manifest and
 * APK from a temp folder and watch the toasts; local settings are checked across an activity
 * recreate and a reset. A second class starts with no saved Base URL and types it in.
 */
package ru.renlanor.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.dataStore
import java.io.File

/** Settings jobs (and the rules they rest on) through MainActivity → Settings against the stub. */
class SettingsJobsTest : JobTest() {
    private val keys = AppState()

    /** The start's own update check counts as done, so only the Settings button asks for one. */
    override fun beforeLaunch() {
        // Written with commit, so the stamp is on disk before the activity starts and reads it.
        context.getSharedPreferences("renlanor_app_update", 0).edit().putLong("last_check_ms", System.currentTimeMillis()).commit()
    }

    @Test
    fun signInLoadsTheProfileAndSignOutClearsIt() {
        val email = newAccount("Иванов Иван")
        openSettings()
        // Opens the account help, which "Понятно" then closes.
        compose.onNodeWithText("i").performClick()
        compose.waitForText("Зачем аккаунт")
        compose.onNodeWithText("Понятно").performClick()
        // Kept to show that signing in switches to another session id.
        val guestSession = stored(keys.KEY_SESSION_ID)
        signIn(email)
        compose.onNodeWithText("Иванов Иван").assertExists()
        assertNotNull(stored(keys.KEY_ACCESS_TOKEN))
        assertNotEquals(guestSession, stored(keys.KEY_SESSION_ID))
        compose.onNodeWithText("Выйти").performClick()
        compose.waitForText("Вы вышли.")
        // The token may leave the store after the status text shows, hence the wait.
        compose.waitUntil(20_000) { stored(keys.KEY_ACCESS_TOKEN) == null }
        compose.onNodeWithText("Гость").assertExists()
        compose.onNodeWithText("Иванов Иван").assertDoesNotExist()
    }

    @Test
    fun emptyOrWrongCredentialsAreRefused() {
        // An empty FIO is fine here; only the email is needed.
        val email = newAccount("")
        openSettings()
        // With both fields empty the sign-in is refused before any request.
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Введите email и пароль.")
        field("Email").performTextInput(email)
        // A wrong password: the stub's message is shown after "Ошибка входа: ".
        field("Пароль").performTextInput("wrong")
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Ошибка входа: Неверный e-mail или пароль")
        compose.onNodeWithText("Гость").assertExists()
        // A refused sign-in stores no token.
        assertNull(stored(keys.KEY_ACCESS_TOKEN))
    }

    @Test
    fun registerWithProfileSignsIn() {
        val email = "reg${System.nanoTime()}@test.ru"
        openSettings()
        field("Email").performTextInput(email)
        field("Пароль").performTextInput("secret")
        // Opens the registration form, whose submit button reads "Зарегистрироваться".
        compose.onNodeWithText("Регистрация").performClick()
        compose.waitForText("Зарегистрироваться")
        compose.onNodeWithText("ФИО").performTextInput("Петров Пётр")
        compose.onNodeWithText("Трансмиссия").performScrollTo().performClick()
        compose.onNodeWithText("Вариатор (CVT)").performClick()
        compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        // Registration signs in at once with the typed email.
        compose.waitForText("Вход: $email")
        compose.waitForText("Регистрация выполнена.")
        compose.onNodeWithText("Зарегистрироваться").assertDoesNotExist()
        // The profile given at registration fills the Settings fields.
        field("ФИО").assertTextContains("Петров Пётр")
        compose.onNodeWithText("Вариатор (CVT)").assertExists()
    }

    @Test
    fun profileIsShownAndSaved() {
        val email = newAccount("Сидоров")
        openSettings()
        signIn(email)
        // Replaces the loaded FIO rather than appending to it.
        field("ФИО").performTextReplacement("Сидоров Сергей")
        compose.onNodeWithText("Трансмиссия").performScrollTo().performClick()
        compose.onNodeWithText("Робот (DSG / роботизированная)").performClick()
        compose.onNodeWithText("Сохранить профиль").performScrollTo().performClick()
        compose.waitForText("Профиль сохранён.")
        // The saved profile must come back after the activity is recreated.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Сидоров Сергей")
        compose.onNodeWithText("Робот (DSG / роботизированная)").assertExists()
    }

    @Test
    fun expiredTokenIsRefreshedOnceWhenSavingTheProfile() {
        val email = newAccount("Old")
        openSettings()
        signIn(email)
        // The app's current token now fails, so the save must refresh it once and retry.
        stub.expireAccessTokens()
        field("ФИО").performTextReplacement("New")
        compose.onNodeWithText("Сохранить профиль").performScrollTo().performClick()
        compose.waitForText("Профиль сохранён.")
        // A fresh login proves the save reached the account on the server, not only the screen.
        val token = stubPost("/auth/login", """{"email":"$email","password":"secret"}""").substringAfter("\"access_token\":\"").substringBefore('"')
        val me = (java.net.URL(stub.baseUrl + "/auth/me").openConnection() as java.net.HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Bearer $token") }.inputStream.readBytes().decodeToString()
        assertTrue(me, me.contains("\"fio\":\"New\""))
    }

    @Test
    fun updateIsOfferedDownloadedAndChecked() {
        // app.apk exists but, per the expected toast, fails the check against the manifest after
        // download.
        offerUpdate("app.apk")
        compose.onNodeWithText("Новый профиль").assertExists()
        compose.onNodeWithText("Обновить").performClick()
        waitForToast("Файл не совпадает с манифестом")
    }

    @Test
    fun failedUpdateDownloadIsReported() {
        // The manifest names a file the stub lacks, so the download fails with 404 and the offer
        // stays on screen.
        offerUpdate("missing.apk")
        compose.onNodeWithText("Обновить").performClick()
        waitForToast("Ошибка обновления: HTTP 404")
        compose.onNodeWithText("Доступна версия 0.1.58").assertExists()
    }

    @Test
    fun localSettingsAreKeptAndReset() {
        openSettings()
        signIn(newAccount(""))
        // Each tap flips one local setting away from its default.
        compose.onNodeWithText("ABS: включён").performScrollTo().performClick()
        compose.onNodeWithText("Физический ABS-тумблер: не установлен").performScrollTo().performClick()
        compose.onNode(hasText("КПП: — не указано —") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Автомат (АКПП)").performClick()
        compose.onNodeWithText("Данные авто").performClick()
        // The VIN is typed with spaces in the dialog and shown trimmed below.
        compose.onNode(hasText("VIN") and hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(" XTA210990 ")
        compose.onNode(hasText("Сохранить") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        compose.waitForText("VIN: XTA210990")
        // The gearbox choice shows in two places, hence the count of 2.
        compose.onAllNodesWithText("КПП: Автомат (АКПП)").assertCountEquals(2)
        // Recreating proves the local values were stored, not only held in memory.
        compose.activityRule.scenario.recreate()
        compose.waitForText("VIN: XTA210990")
        compose.onNodeWithText("ABS: выключен").assertExists()
        compose.onNodeWithText("Физический ABS-тумблер: установлен").assertExists()
        compose.onAllNodesWithText("КПП: Автомат (АКПП)").assertCountEquals(2)
        // The reset, once confirmed, returns every local value to its default.
        compose.onNodeWithText("Сброс к заводским настройкам").performScrollTo().performClick()
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("ABS: включён")
        compose.onNodeWithText("Физический ABS-тумблер: не установлен").assertExists()
        compose.onAllNodesWithText("КПП: — не указано —").assertCountEquals(2)
        compose.onNodeWithText("VIN: ").assertExists()
        // Package and version lines stay after the reset.
        compose.onNodeWithText("Пакет: ru.renlanor.app").assertExists()
        compose.onNodeWithText("Версия: ${BuildConfig.VERSION_NAME}").assertExists()
        compose.onNodeWithText("Показать статус").performScrollTo().performClick()
        // The last status is shown again as a toast.
        assertEquals("Настройки сброшены.", ShadowToast.getTextOfLatestToast())
    }

    /** An account made on the stub directly (password "secret"). */
    private fun newAccount(fio: String): String {
        val email = "u${System.nanoTime()}@test.ru"
        stubPost("/auth/register", """{"email":"$email","password":"secret","profile":{"fio":"$fio"}}""")
        return email
    }

    /** The stub offers version 58 whose APK path is [apk] (app.apk exists, starting with "PK"). */
    private fun offerUpdate(apk: String) {
        // A temp folder the stub serves as its files directory.
        val dir = kotlin.io.path.createTempDirectory("files").toFile()
        File(dir, "app.apk").writeBytes(byteArrayOf(0x50, 0x4b, 3, 4) + ByteArray(64 * 1024))
        stub.filesDir = dir
        // The manifest the stub serves; apk_relative_path decides which file the download asks
        // for.
        stub.updateManifest = File(dir, "update.json").apply {
            writeText("""{"version_code":58,"version_name":"0.1.58","apk_relative_path":"$apk","release_notes":"Новый профиль"}""")
        }
        // Lets the app pass the platform's check on installing packages.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        openSettings()
        compose.onNodeWithText("Проверить обновления").performScrollTo().performClick()
        compose.waitForText("Доступна версия 0.1.58")
    }

    /**
     * waitForIdle inside the loop lets pending work post its toast before each read.
     */
    private fun waitForToast(prefix: String) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true
    }

    private fun openSettings() {
        compose.onNodeWithText("Настройки").performClick()
        // The "Base URL" label marks that the Settings screen is shown.
        compose.waitForText("Base URL")
    }

    private fun signIn(email: String) {
        field("Email").performTextInput(email)
        field("Пароль").performTextInput("secret")
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Вход: $email")
    }

    /** The text field with this label on the screen itself (not in a dialog). */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction() and !hasAnyAncestor(isDialog()))

    /**
     * Returns null for a missing key, unlike the diagnostics tests' empty-string reader.
     */
    private fun stored(key: Preferences.Key<String>) = runBlocking { context.dataStore.data.first()[key] }
}

/** With no Base URL saved, the address is typed in Settings, saved and checked. */
class ServerAddressJobTest : JobTest() {
    /**
     * Skips saving the stub address, so the app starts on its default Base URL.
     */
    override val baseUrlSaved = false

    @Test
    fun baseUrlIsSavedAndChecked() {
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText(BuildConfig.DEFAULT_BASE_URL)
        compose.onNodeWithText("Проверить связь").performClick()
        // Before saving, the check finds the API uninitialised.
        compose.waitForText("API не инициализировано. Нажмите «Сохранить».")
        compose.onNodeWithText("Base URL").performTextReplacement(stub.baseUrl)
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForText("Сохранено.")
        // The client is rebuilt in the background; a check before that finds none, so tap again.
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            val ok = compose.shows("Статус: ok")
            // Taps again only when no check is running, so a pending check is not doubled.
            if (!ok && !compose.shows("Проверяем...")) compose.onNodeWithText("Проверить связь").performClick()
            ok
        }
        // The typed stub address is what ends up stored.
        assertEquals(stub.baseUrl, runBlocking { context.dataStore.data.first()[AppState().KEY_BASE_URL] })
    }
}
