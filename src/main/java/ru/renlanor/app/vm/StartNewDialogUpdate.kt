/*
 * Puts the chat into an empty new dialog: it clears the booking flow and the messages in the
 * shared app state, then publishes newSid as the active session with busy off.
 */
package ru.renlanor.app.vm

/**
 * Mutates [ChatViewModel._ui] (e.g. [ChatUiState.copy]).
 */
private class StartNewDialogUpdate(
    private val viewModel: ChatViewModel,
    private val newSid: String,
) {
    fun execute() {
        // Booking flow and messages are reset before the new session id is published.
        viewModel.appState.resetBookingFlow()
        viewModel.appState.chatMessages.clear()
        viewModel._ui.value = viewModel._ui.value.copy(
            status = "Новый диалог.",
            busy = false,
            activeSessionId = newSid,
        )
    }
}
