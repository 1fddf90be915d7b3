/*
 * Finishes a dialog switch: the booking flow is reset, the chat messages are replaced by the
 * loaded turns (each passed through withFallbackTimestampFromServer, in their given order), and
 * the UI state then shows sid as active with busy off and an empty status.
 */
package ru.renlanor.app.vm

import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.data.withFallbackTimestampFromServer

/**
 * Mutates [ChatViewModel._ui] (e.g. [ChatUiState.copy]).
 */
internal class SwitchDialogTurnsUpdate(
    private val viewModel: ChatViewModel,
    private val turns: List<ChatMsg>,
    private val sid: String,
) {
    fun execute() {
        // Booking state and old messages are discarded before the loaded turns replace them.
        viewModel.appState.resetBookingFlow()
        viewModel.appState.chatMessages.clear()
        viewModel.appState.chatMessages.addAll(
            turns.map { m ->
                m.withFallbackTimestampFromServer()
            },
        )
        // Empty error clears the loading notice set when the switch began.
        viewModel._ui.value = viewModel._ui.value.copy(
            status = "",
            busy = false,
            activeSessionId = sid,
        )
    }
}
