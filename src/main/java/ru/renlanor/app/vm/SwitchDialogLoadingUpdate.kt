/*
 * Starts a dialog switch: the UI state gets sid as the active session, busy set and a loading
 * status, which SwitchDialogTurnsUpdate later clears and SwitchDialogErrorUpdate replaces.
 */
package ru.renlanor.app.vm

/**
 * Mutates [ChatViewModel._ui] (e.g. [ChatUiState.copy]).
 */
private class SwitchDialogLoadingUpdate(
    private val viewModel: ChatViewModel,
    private val sid: String,
) {
    fun execute() {
        // Session id switches now, before turns load; error carries the loading notice.
        viewModel._ui.value = viewModel._ui.value.copy(
            status = "Загружаем диалог...",
            busy = true,
            activeSessionId = sid,
        )
    }
}
