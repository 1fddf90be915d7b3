/*
 * Finishes a chat turn by swapping the pending placeholder bubble for the assistant's answer, then
 * clears the status line and leaves the busy state.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.data.ensureAssistantTimestampAfterUser
import ru.renlanor.app.util.utcIsoNow

internal suspend fun applyChatAnswer(
    appState: AppState,
    answer: String,
    status: MutableState<String>
) {
    val last = appState.chatMessages.lastIndex
    // Replace the "thinking" placeholder with the answer
    if (last >= 0 && appState.chatMessages[last].content == AppState.THINKING_PLACEHOLDER) {
        val prev = appState.chatMessages.getOrNull(last - 1)
        appState.chatMessages[last] =
            ChatMsg("assistant", answer, utcIsoNow()).ensureAssistantTimestampAfterUser(prev)
    }
    status.value = ""
    appState.setBusy(false)
}
