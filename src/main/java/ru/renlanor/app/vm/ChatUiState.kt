/*
 * Immutable chat screen state; the defaults give an idle screen with no tabs.
 */
package ru.renlanor.app.vm

data class ChatUiState(
    val input: String = "",
    val status: String = "",
    val busy: Boolean = false,
    val dialogTabs: List<ChatDialogTab> = emptyList(),
    val activeSessionId: String = "",
)
