/*
 * Seeds a server session holding one message, serves an update manifest and saves that session id
 * in DataStore before launch; the test then expects the update notice, declines it and finds the
 * resumed turns in the chat.
 */
package ru.renlanor.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.dataStore

/** The start pulls the current session's turns from the server and offers a newer version. */
class StartJobTest : JobTest() {
    /**
     * nanoTime gives the session id a different value on each run.
     */
    private val sid = "start-" + System.nanoTime()

    override fun beforeLaunch() {
        stubPost("/chat/message", """{"session_id":"$sid","message":"Стук в подвеске"}""")
        val manifest = java.io.File.createTempFile("update", ".json")
        manifest.writeText("""{"version_code":58,"version_name":"0.1.58","apk_relative_path":"app.apk","release_notes":"Исправления"}""")
        stub.updateManifest = manifest
        runBlocking { context.dataStore.edit { it[AppState().KEY_SESSION_ID] = sid } }
    }

    @Test
    fun resumePullsTheSessionAndOffersTheUpdate() {
        compose.waitForText("Доступно обновление 0.1.58")
        compose.onNodeWithText("Исправления").assertExists()
        compose.onNodeWithText("ПОЗЖЕ").performClick()
        compose.onNodeWithText("Открыть чат").performScrollTo().performClick()
        compose.waitForText("Стук в подвеске")
        // The guillemets match the stub's reply, which quotes the message, rather than the user's
        // own turn checked above.
        compose.waitForText("«Стук в подвеске»", substring = true)
    }
}
