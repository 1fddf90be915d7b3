/*
 * Begins a new chat turn from scratch: earlier messages and the booking flow are cleared, the user
 * bubble is shown, and the chat screen opens.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.util.utcIsoNow

internal suspend fun sendChatStart(
    appState: AppState,
    userBubbleText: String,
    onOpenChat: () -> Unit,
    status: MutableState<String>
) {
    appState.resetBookingFlow()
    appState.chatMessages.clear()
    appState.chatMessages.add(ChatMsg("user", userBubbleText, utcIsoNow()))
    // Placeholder bubble, replaced once the answer arrives
    appState.chatMessages.add(ChatMsg("assistant", AppState.THINKING_PLACEHOLDER, null))
    appState.setBusy(true)
    status.value = ""
    onOpenChat()
}
