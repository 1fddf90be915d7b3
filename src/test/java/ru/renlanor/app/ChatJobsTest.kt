/*
 * Drives the chat screen end to end under Robolectric against the shared stub backend. ChatTest
 * registers a fresh user before launch and seeds its tokens and a unique session id into the
 * DataStore, so MainActivity starts signed in. Its helpers open the chat, type and send, count
 * time labels, and play the user's and the device's part of voice input: answering the microphone
 * request and writing the recording file. The tests then check what the screen shows and what is
 * stored; a shadow recorder collects started recorders, and an offline variant starts with an
 * address where nothing listens.
 */
package ru.renlanor.app

import android.Manifest
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.dataStore

/** Shared steps of the chat job tests: a signed-in user on a fresh session, the chat opened from the form. */
abstract class ChatTest : JobTest() {
    /**
     * Unique per test instance through nanoTime, so it never meets a session the JVM-wide stub saw
     * in another test; tests derive further ids such as "$sid-a" from it.
     */
    val sid = "chat-" + System.nanoTime()
    /**
     * Set in beforeLaunch, so it is usable only once the rule has run; tests pass it to stubPost
     * to act as this same account from a second client.
     */
    lateinit var token: String

    /** Registers a user on the stub and returns its access token (and refresh token). */
    fun register(): Pair<String, String> {
        // The stub lives for the whole JVM, so every call uses a new email to avoid registering a
        // duplicate account.
        val body = stubPost("/auth/register", """{"email":"u${System.nanoTime()}@t.ru","password":"p"}""")
        // Pulls a string field from the raw JSON body by regex; the !! makes the test fail at once
        // when the body lacks the field, e.g. an error reply.
        fun field(name: String) = Regex("\"$name\":\"([^\"]+)\"").find(body)!!.groupValues[1]
        return field("access_token") to field("refresh_token")
    }

    /**
     * Runs inside JobTest's store rule after the DataStore is cleared and the stub address saved,
     * so these three keys become the app's starting state.
     */
    override fun beforeLaunch() {
        val (access, refresh) = register()
        token = access
        // Made only to reach its key constants.
        val keys = AppState()
        runBlocking {
            context.dataStore.edit {
                it[keys.KEY_ACCESS_TOKEN] = access
                it[keys.KEY_REFRESH_TOKEN] = refresh
                it[keys.KEY_SESSION_ID] = sid
            }
        }
    }

    fun openChat() {
        compose.onNodeWithText("Открыть чат").performScrollTo().performClick()
        // Waiting for "Новый диалог" ensures the chat screen is composed before the test types or
        // taps anything in it.
        compose.waitForText("Новый диалог")
    }

    fun send(text: String) {
        // The input is matched by its label together with a set-text action, so a bubble showing
        // the same text never matches.
        compose.onNode(hasSetTextAction() and hasText("Сообщение")).performTextInput(text)
        compose.onNodeWithText("Отправить").performClick()
    }

    /** A time such as 14:05 (a bubble's time or a dialog tab's title). */
    val hhmm = SemanticsMatcher("HH:mm") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d\\d:\\d\\d")) } == true
    }

    /**
     * Counts nodes whose whole text is two digits, a colon and two digits; bubble times and tab
     * titles both count, so tests compare totals, e.g. 2 after one question and its answer.
     */
    fun timeLabels() = compose.onAllNodes(hhmm).fetchSemanticsNodes().size

    /**
     * Mirrors the stub's reply text; as the tests use it, n counts answers within one session, so
     * a new dialog's first answer is №1.
     */
    fun answer(n: Int, text: String) = "Ответ №$n (заглушка ИИ) на ваше сообщение: «$text»."

    /**
     * Joins all text pieces of the single node containing substring; onNode fails when several
     * nodes match, so the substring must be unique on screen.
     */
    fun textOf(substring: String) = compose.onNode(hasText(substring, substring = true)).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString("")

    /** Taps "Голос"; when the microphone permission is asked for, answers it as the user would. */
    fun startVoice(grant: Boolean? = null) {
        compose.onNodeWithText("Голос").performClick()
        // Null means the permission was already settled earlier, so no request is expected and
        // none is answered.
        if (grant == null) return
        // Robolectric keeps the activity's last permission request; it must ask for exactly
        // RECORD_AUDIO and nothing else.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Granting on the application shadow first makes later permission checks agree with the
        // result delivered below.
        if (grant) shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result callback is delivered on the UI thread, as the platform delivers it.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
    }

    /** Stops the recording after the "device" wrote these bytes into the recording file (null: nothing). */
    fun stopVoice(bytes: ByteArray?) {
        compose.waitForText("Голос: запись...")
        // The shadow recorder writes no audio, so the test fills the cache file the app uploads;
        // null leaves the file untouched.
        bytes?.let { File(context.cacheDir, "renlanor_chat_voice.m4a").writeBytes(it) }
        compose.onNodeWithText("Стоп").performClick()
    }
}

class ChatJobsTest : ChatTest() {
    /** The async answer is polled from the session, the inline one replaces the placeholder; both get a time. */
    @Test
    fun messagesAreAnsweredAsyncAndInline() {
        openChat()
        // Async mode makes the stub answer later, so the app shows a placeholder and polls for the
        // reply.
        stub.asyncMode = true
        send("Стук в подвеске")
        compose.waitForText("ИИ думает...")
        compose.onNodeWithText("Стук в подвеске").assertExists()
        // Only the question's bubble has a time while the placeholder waits.
        assertEquals(1, timeLabels())
        compose.waitForText(answer(1, "Стук в подвеске"))
        // The polled answer brings the second time label.
        assertEquals(2, timeLabels())
        stub.asyncMode = false
        send("Что проверить?")
        compose.waitForText(answer(2, "Что проверить?"))
        // Inline reply: both new bubbles add a time, giving 4; waitUntil because the labels may
        // appear after the answer text.
        compose.waitUntil(5_000) { timeLabels() == 4 }
    }

    /** Error path: the server refuses (another user's session): "Ошибка: …" in the bubble and the status line. */
    @Test
    fun failureShowsInTheBubbleAndTheStatus() {
        // Another account posts on sid first, so the stub refuses this user's message on that
        // session with 409.
        stubPost("/chat/message", """{"session_id":"$sid","message":"Чужая сессия"}""", register().first)
        openChat()
        send("Можно?")
        // Exactly two nodes carry the error: the failed bubble and the status line.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Ошибка: HTTP 409", substring = true)).fetchSemanticsNodes().size == 2 }
    }

    /** Tabs from /conversations and the known ids; a tab loads its turns; "Новый диалог" starts an empty one. */
    @Test
    fun dialogTabsSwitchAndNewDialog() {
        // Two more sessions for this same account, so /conversations returns them as tabs beside
        // the current one.
        stubPost("/chat/message", """{"session_id":"$sid-a","message":"Первый диалог"}""", token)
        stubPost("/chat/message", """{"session_id":"$sid-b","message":"Второй диалог"}""", token)
        openChat()
        // The fresh current session has no bubbles, so the two time labels are the two server
        // tabs' titles.
        compose.waitUntil(20_000) { timeLabels() == 2 }
        compose.onNodeWithText("Текущий").assertExists()
        // The second time-titled tab is the one holding "Первый диалог", as the wait below
        // confirms.
        compose.onAllNodes(hhmm)[1].performScrollTo().performClick()
        compose.waitForText(answer(1, "Первый диалог"))
        compose.onNodeWithText("Первый диалог").assertExists()
        // The switch is over when the refreshed tabs put it first, before the server-less first dialog.
        compose.waitUntil(20_000) {
            // The switched-to dialog is titled "Текущий • HH:mm" and the left first dialog, having
            // no server time, plain "Диалог"; exactly two such titles with the current one first.
            compose.onAllNodes(hasText("Текущий • ", substring = true) or hasText("Диалог")).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString("") }
                .let { it.size == 2 && it[0].startsWith("Текущий • ") }
        }
        compose.onNodeWithText("Новый диалог").performClick()
        // The new dialog is current and the loaded turns are gone.
        compose.waitUntil(20_000) { compose.shows("Текущий") && !compose.shows("Первый диалог") }
        // The stored session id must be new, none of the three used in this test.
        val current = runBlocking { context.dataStore.data.first()[AppState().KEY_SESSION_ID] }
        assertFalse(current in listOf(sid, "$sid-a", "$sid-b"))
    }

    /** "Копировать" puts the shown text (without the actions block) on the clipboard. */
    @Test
    fun copyPutsTheShownTextOnTheClipboard() {
        openChat()
        // The stub echoes the whole message, so the actions block lands inside the answer and the
        // copied text shows whether it was cut off.
        send("Проверка\n**ДЕЙСТВИЯ**\n- «Записаться»")
        val shown = "Ответ №1 (заглушка ИИ) на ваше сообщение: «Проверка"
        compose.waitForText(shown)
        // Takes the second copy button, the one the assertion below expects to carry the answer.
        compose.onAllNodesWithText("Копировать")[1].performClick()
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(shown, clip.getItemAt(0).text.toString())
    }

    /** Voice in the chat: the permission is asked for, the recording is transcribed and the text goes into the input. */
    @Test
    fun voiceFillsTheInput() {
        openChat()
        startVoice(grant = true)
        // The stub transcribes these written bytes back to their text, which the input check below
        // relies on.
        stopVoice("Замените масло".toByteArray())
        compose.waitForText("Голос: текст вставлен")
        compose.onNode(hasSetTextAction() and hasText("Замените масло")).assertExists()
    }

    /** Leaving a screen while it records (the form for the chat, the chat by "Назад") releases its recorder. */
    @Test
    @Config(shadows = [TrackedMediaRecorder::class])
    fun leavingAScreenReleasesItsRecorder() {
        // Granted up front so the form's "Голос" starts recording with no permission request.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("Голос").performScrollTo().performClick()
        compose.waitForText("Голос: запись...")
        // Opening the chat leaves the form while it records; TrackedMediaRecorder still holds that
        // recorder.
        openChat()
        // No grant argument: the permission is already held, so no request is answered.
        startVoice()
        compose.waitForText("Голос: запись...")
        compose.onNodeWithText("Назад").performClick()
        compose.waitForText("Отправить заявку")
        // Both recorders, the form's and the chat's, must end released, listed in start order.
        assertEquals(listOf(ShadowMediaRecorder.STATE_RELEASED, ShadowMediaRecorder.STATE_RELEASED), TrackedMediaRecorder.started.map { it.state })
    }

    /** Voice failures: permission denied, an empty recording, speech not recognised. */
    @Test
    fun voiceFailuresShowTheirStatus() {
        openChat()
        // Denied: the chat reports no microphone access and does not record.
        startVoice(grant = false)
        compose.waitForText("Голос: нет доступа к микрофону")
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startVoice()
        // Nothing written to the file, which the app reports as an empty recording.
        stopVoice(null)
        compose.waitForText("Голос: пустая запись")
        startVoice()
        stopVoice(byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0))
        compose.waitForText("Голос: не удалось распознать")
    }

    /**
     * Choose a СТО, pick a slot in the journal, send the request: the notice is added, the row goes
     * (and a new dialog offers booking again).
     */
    @Test
    fun bookingFromTheLastAnswer() {
        openChat()
        send("Стук в подвеске")
        compose.waitForText(answer(1, "Стук в подвеске"))
        compose.onNodeWithText("Выбрать СТО").performClick()
        compose.onNode(hasSetTextAction() and hasText("Название СТО")).performTextInput("СТО Север")
        compose.onNodeWithText("Открыть журнал").performClick()
        compose.waitForText("СТО: СТО Север")
        compose.onNodeWithText("10:00–11:00").performClick()
        // The toast carries the chosen date and the start time; only its tail is checked here, and
        // its text is reused below.
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast, toast.startsWith("Время выбрано: ") && toast.endsWith(", 10:00"))
        compose.onNodeWithText("10:00–11:00 — выбрано").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Выбрано: СТО Север").assertExists()
        compose.onNodeWithText("Отправить заявку").performClick()
        val notice = textOf("Заявка передана в выбранный сервис.")
        // The notice's "Запланировано" line repeats the toast text after its prefix.
        assertTrue(notice, notice.contains("СТО: СТО Север\nЗапланировано: ${toast.removePrefix("Время выбрано: ")}\n"))
        assertTrue(notice, notice.endsWith("Заключение ИИ\n\n" + answer(1, "Стук в подвеске")))
        // After the request is sent, both booking actions leave the chat.
        assertFalse(compose.shows("Отправить заявку") || compose.shows("Выбрать СТО"))
        compose.onNodeWithText("Новый диалог").performClick()
        // The old question disappearing shows the new dialog has replaced the turns.
        compose.waitUntil(20_000) { !compose.shows("Стук в подвеске", substring = true) }
        send("Ещё вопрос")
        // A fresh answer offers booking again, because starting a new dialog reset the booking
        // flow.
        compose.waitForText("Выбрать СТО")
    }
}

/** Keeps the recorders that were started, so a test sees whether the screen released them. */
@Implements(MediaRecorder::class)
class TrackedMediaRecorder : ShadowMediaRecorder() {
    /**
     * Replaces MediaRecorder.start under this shadow; calling super keeps ShadowMediaRecorder's
     * state tracking, so state later reads STATE_RELEASED.
     */
    @Implementation
    override fun start() {
        super.start()
        started += this
    }

    companion object {
        /**
         * Lives in the companion, so it collects every recorder started while this shadow is
         * installed; the leaving test expects exactly its two.
         */
        val started = mutableListOf<TrackedMediaRecorder>()
    }
}

/** The server is unreachable at first (a dead address is saved as the Base URL). */
class ChatOfflineJobTest : ChatTest() {
    override fun beforeLaunch() {
        super.beforeLaunch()
        // Binds a free local port and closes it at once, so the address is well formed but nothing
        // listens there.
        val dead = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        // Overwrites the stub address JobTest saved; super ran first so the tokens and session
        // stay seeded.
        runBlocking { context.dataStore.edit { it[AppState().KEY_BASE_URL] = dead } }
    }

    /** Voice reports no connection; a send is retried and reaches the server once its address is mended. */
    @Test
    fun noConnectionThenTheRetryReachesTheServer() {
        openChat()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startVoice()
        stopVoice("Текст".toByteArray())
        // Transcription needs the server, so voice fails with the no-connection status.
        compose.waitForText("Голос: нет связи с сервером")
        send("Повтор")
        // The address is mended while the send waits; the answer arrives only once a retried send
        // reaches the stub.
        runBlocking { context.dataStore.edit { it[AppState().KEY_BASE_URL] = stub.baseUrl } }
        compose.waitForText(answer(1, "Повтор"))
    }
}
