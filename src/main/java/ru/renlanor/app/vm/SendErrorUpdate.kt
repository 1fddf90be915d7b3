/*
 * Completes a failed chat send: the placeholder message turns into an error text and the UI state
 * gets the same text as status, with busy cleared.
 */
package ru.renlanor.app.vm

import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.data.ensureAssistantTimestampAfterUser
import ru.renlanor.app.util.utcIsoNow

/**
 * Mutates [ChatViewModel._ui] (e.g. [ChatUiState.copy]).
 */
private class SendErrorUpdate(
    private val viewModel: ChatViewModel,
    private val thinkingIdx: Int,
    private val e: Exception,
) {
    /**
     * Both the message and the status interpolate e.message; a null message shows as "Ошибка:
     * null", since string templates print null that way.
     */
    fun execute() {
        // With thinkingIdx 0, getOrNull(-1) gives null, so no user message bounds the timestamp.
        val userBeforeThinking = viewModel.appState.chatMessages.getOrNull(thinkingIdx - 1)
        // The placeholder at thinkingIdx becomes the error text, stamped no earlier than the
        // preceding user turn.
        viewModel.appState.chatMessages[thinkingIdx] =
            ChatMsg(
                "assistant",
                "Ошибка: ${e.message}",
                utcIsoNow(),
            ).ensureAssistantTimestampAfterUser(userBeforeThinking)
        // The same text also goes to error; loading ends on failure too.
        viewModel._ui.value = viewModel._ui.value.copy(
            status = "Ошибка: ${e.message}",
            busy = false,
        )
    }
}
