package ru.renlanor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.dataStore

/** The request form, the history file, voice, today's chat. */
class DiagnosticsJobsTest : JobTest() {
    /**
     * Made only to reach its key constants.
     */
    private val keys = AppState()

    /**
     * Matches a field by its label and set-text action, and scrolls first so fields below the fold
     * can take input.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextInput(text)

    private fun submit() = compose.onNodeWithText("Отправить заявку").performScrollTo().performClick()

    /**
     * Reads straight from the DataStore; a missing key reads as an empty string.
     */
    private fun stored(key: androidx.datastore.preferences.core.Preferences.Key<String>) =
        runBlocking { context.dataStore.data.first()[key].orEmpty() }

    /**
     * A new email per call, since the stub keeps accounts for the whole JVM.
     */
    private fun signedUpTokens(): Pair<String, String> {
        val email = "u${System.nanoTime()}@example.ru"
        val body = stubPost("/auth/register", """{"email":"$email","password":"pw"}""")
        fun field(name: String) = Regex("\"$name\":\"([^\"]+)\"").find(body)!!.groupValues[1]
        return field("access_token") to field("refresh_token")
    }

    @Test
    fun requestGoesToTheChatAndTheAnswerReplacesThePlaceholder() {
        type("VIN", "XTA21703080123456")
        type("Марка/модель", "Lada Vesta")
        type("Год", "2019")
        type("Пробег, км", "84000")
        // Opens the transmission picker from its empty value to choose the automatic.
        compose.onNodeWithText("— не указано —").performClick()
        compose.onNodeWithText("Автомат (АКПП)").performClick()
        type("Описание проблемы", "Пинки при переключении")
        type("Текст заметки", "Зимой сильнее")
        submit()
        compose.waitForText("Заявка клиента:", substring = true)
        compose.onNode(hasText("Трансмиссия: Автомат", substring = true)).assertExists()
        // The stub's answer repeats the model, year and VIN sent with the request.
        compose.waitForText("Ответ №1 (заглушка ИИ). Автомобиль: Lada Vesta 2019, VIN XTA21703080123456", substring = true)
        compose.onNode(hasText("коробка: Автомат. Жалоба клиента: «Пинки при переключении»", substring = true)).assertExists()
        // The placeholder must be replaced, not left beside the answer.
        assertFalse(compose.shows("ИИ думает..."))
    }

    /** Async answers are polled from /chat/session; a VIN that is not 17 valid characters goes as "Не указан". */
    @Test
    fun asyncAnswerIsPolledAndAnInvalidVinIsSentAsNotGiven() {
        stub.asyncMode = true
        // Seventeen characters but the last is the letter O, so the VIN fails validation and is
        // sent as not given.
        type("VIN", "XTA2170308012345O")
        type("Описание проблемы", "Не заводится")
        submit()
        compose.waitForText("ИИ думает...")
        // Mileage was left empty, so it goes as 0 km.
        compose.waitForText("VIN Не указан; пробег 0 км", substring = true)
    }

    /** A guest on a session another account owns gets 409: the session id is rotated once and the request goes through. */
    @Test
    fun guestConflictRotatesTheSessionOnce() {
        val ownedSid = "owned-" + System.nanoTime()
        // Another account claims ownedSid on the stub first; the guest app then starts on that id.
        stubPost("/chat/message", """{"session_id":"$ownedSid","message":"чужая"}""", signedUpTokens().first)
        runBlocking { context.dataStore.edit { it[keys.KEY_SESSION_ID] = ownedSid } }
        type("Описание проблемы", "Горит чек")
        submit()
        compose.waitForText("Жалоба клиента: «Горит чек»", substring = true)
        // The id in the store changed, showing the rotation was saved.
        assertNotEquals(ownedSid, stored(keys.KEY_SESSION_ID))
    }

    /** An expired access token gets 401 on /chat/start: the token is refreshed once and the request repeated. */
    @Test
    fun expiredTokenIsRefreshedOnStart() {
        val (access, refresh) = signedUpTokens()
        runBlocking {
            context.dataStore.edit {
                it[keys.KEY_ACCESS_TOKEN] = access
                it[keys.KEY_REFRESH_TOKEN] = refresh
            }
        }
        // Makes the stub reject the seeded access token, forcing the refresh path on the first
        // call.
        stub.expireAccessTokens()
        type("Описание проблемы", "Стучит мотор")
        submit()
        compose.waitForText("Жалоба клиента: «Стучит мотор»", substring = true)
        // The refreshed token replaced the old one in the store.
        assertNotEquals(access, stored(keys.KEY_ACCESS_TOKEN))
    }

    @Test
    fun historyFileIsParsedAndItsItemsGoWithTheRequest() {
        val file = File(context.cacheDir, "history.txt")
        // Two lines: one with semicolon-separated fields, one with the work only; both count as
        // records.
        file.writeText("2023-05-01; 60000; Замена масла; СТО-1\nЗамена свечей\n")
        compose.onNodeWithText("Выбрать файл истории").performScrollTo().performClick()
        // runOnIdle lets the click's activity start settle before the shadow is read.
        compose.runOnIdle {
            val activity = shadowOf(compose.activity)
            val started = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            // Answers the picker with the file's URI, as a user choosing it would.
            activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForText("Распознано записей: 2")
        type("Описание проблемы", "Плавают обороты")
        submit()
        compose.waitForText("Учтено записей истории ремонтов: 2.", substring = true)
    }

    /** The recorder writes no audio here: the test plays the device's part between "Голос" and "Стоп". */
    @Test
    fun dictationIsAppendedToTheProblem() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        type("Описание проблемы", "Шум")
        compose.onNodeWithText("Голос").performScrollTo().performClick()
        compose.waitForText("Голос: запись...")
        // Written between start and stop in place of audio the shadow recorder never writes; the
        // stub turns it into text.
        File(context.cacheDir, "renlanor_chat_voice.m4a").writeText("слева спереди")
        compose.onNodeWithText("Стоп").performClick()
        compose.waitForText("Голос: готово (текст добавлен)")
        // The dictation goes on a new line after the typed problem text.
        compose.onNode(hasText("Шум\nслева спереди")).assertExists()
    }

    @Test
    fun todaysChatSurvivesARestart() {
        type("Описание проблемы", "Течёт антифриз")
        submit()
        compose.waitForText("Жалоба клиента: «Течёт антифриз»", substring = true)
        compose.mainClock.advanceTimeBy(1_000) // the chat is written to DataStore 400 ms after its last change
        // The chat must be in the store before the recreate, or the restart would have nothing to
        // restore.
        compose.waitUntil(20_000) { "Течёт антифриз»" in stored(keys.KEY_CHAT_JSON) }
        // Recreates the activity, so the chat can only come back from the DataStore.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Жалоба клиента: «Течёт антифриз»", substring = true)
    }

    /** A chat stored on another day is dropped; a stored trailing placeholder becomes the interruption notice. */
    @Test
    fun storedChatFollowsTheDayRule() {
        fun store(day: String, json: String) = runBlocking {
            context.dataStore.edit {
                it[keys.KEY_CHAT_DAY] = day
                it[keys.KEY_CHAT_JSON] = json
            }
        }
        // A chat stamped with yesterday's day must not be shown after the restart.
        store(LocalDate.now().minusDays(1).toString(), """[{"role":"user","content":"вчерашний вопрос"}]""")
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Открыть чат").performScrollTo().performClick()
        compose.waitForText("Диалог с ИИ")
        assertFalse(compose.shows("вчерашний вопрос"))

        // Today's chat ends with the placeholder, so the restart must show the question and turn
        // the last turn into the notice.
        store(LocalDate.now().toString(), """[{"role":"user","content":"сегодняшний вопрос"},{"role":"assistant","content":"ИИ думает..."}]""")
        compose.activityRule.scenario.recreate()
        compose.waitForText("сегодняшний вопрос")
        compose.waitForText("Ожидание ответа прервалось", substring = true)
    }
}
