/*
 * Completes a successful chat send: unless the answer came from async polling, the placeholder at
 * thinkingIdx in appState.chatMessages becomes an assistant message stamped now, and then busy is
 * cleared.
 */
package ru.renlanor.app.vm

import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.data.ensureAssistantTimestampAfterUser
import ru.renlanor.app.util.utcIsoNow

/**
 * Mutates [ChatViewModel._ui] (e.g. [ChatUiState.copy]).
 */
private class SendAnswerUpdate(
    private val chatFromAsyncPoll: Boolean,
    private val viewModel: ChatViewModel,
    private val thinkingIdx: Int,
    private val answer: String,
) {
    fun execute() {
        // Async-poll answers leave the message list as is; only loading is cleared.
        if (!chatFromAsyncPoll) {
            // Null when no message precedes the placeholder at thinkingIdx.
            val userBeforeThinking = viewModel.appState.chatMessages.getOrNull(thinkingIdx - 1)
            // thinkingIdx must still point at the placeholder; an entry inserted before it since
            // sending began would shift it, and a different message would be replaced.
            viewModel.appState.chatMessages[thinkingIdx] =
                ChatMsg(
                    "assistant",
                    answer,
                    utcIsoNow(),
                ).ensureAssistantTimestampAfterUser(userBeforeThinking)
        }
        viewModel._ui.value = viewModel._ui.value.copy(busy = false)
    }
}
