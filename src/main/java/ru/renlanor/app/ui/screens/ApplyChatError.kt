/*
 * Ends a failed chat turn. The exception message goes into the status line and, when the pending
 * placeholder is still last, into the assistant bubble as well; busy is then cleared.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.data.ensureAssistantTimestampAfterUser
import ru.renlanor.app.util.utcIsoNow

internal suspend fun applyChatError(
    exception: Exception,
    appState: AppState,
    status: MutableState<String>
) {
    status.value = "Ошибка: ${exception.message}"
    val last = appState.chatMessages.lastIndex
    // Replace the "thinking" placeholder with the error text
    if (last >= 0 && appState.chatMessages[last].role == "assistant" && appState.chatMessages[last].content == AppState.THINKING_PLACEHOLDER) {
        val prev = appState.chatMessages.getOrNull(last - 1)
        appState.chatMessages[last] =
            ChatMsg("assistant", "Ошибка: ${exception.message}", utcIsoNow())
                .ensureAssistantTimestampAfterUser(prev)
    }
    appState.setBusy(false)
}
