/*
 * Ends a failed dialog switch: the UI state is copied with the exception's message as the status
 * and busy cleared, so the spinner stops while the previous chat stays on screen.
 */
package ru.renlanor.app.vm

/**
 * Mutates [ChatViewModel._ui] (e.g. [ChatUiState.copy]).
 */
private class SwitchDialogErrorUpdate(
    private val viewModel: ChatViewModel,
    private val e: Exception,
) {
    fun execute() {
        // Only error and loading change; messages and session id stay.
        viewModel._ui.value = viewModel._ui.value.copy(
            status = "Ошибка: ${e.message}",
            busy = false,
        )
    }
}
