/*
 * Puts a new dialog tab list and active session id into ChatViewModel's UI state through one copy
 * of the current value, leaving every other field as it was.
 */
package ru.renlanor.app.vm

/**
 * Mutates [ChatViewModel._ui] (e.g. [ChatUiState.copy]).
 */
private class RefreshDialogTabsUpdate(
    private val viewModel: ChatViewModel,
    private val tabs: List<ChatDialogTab>,
    private val sid: String,
) {
    /**
     * Tabs and session id change in one assignment, never one alone.
     */
    fun execute() {
        viewModel._ui.value = viewModel._ui.value.copy(
            dialogTabs = tabs,
            activeSessionId = sid,
        )
    }
}
