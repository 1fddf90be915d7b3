/*
 * Turns a successful chat start into a fresh local transcript. It resets the booking flow and
 * clears stored messages, then adds one user message built from the form and one assistant message
 * carrying the answer. Finally it clears busy and status and calls onSuccess.
 */
package ru.renlanor.app.vm

import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.data.withFallbackTimestampFromServer
import ru.renlanor.app.util.utcIsoNow

internal fun DiagnosticsViewModel.startChatSuccess(
    korobka: String?,
    polledTurns: List<ChatMsg>?,
    requestStartIso: String?,
    modelYearLine: String,
    vinAuto: String,
    probegLabel: String,
    uiState: DiagnosticsUiState,
    answer: String,
    onSuccess: () -> Unit,
) {
    appState.resetBookingFlow()
    appState.chatMessages.clear()

    val gearboxPart = korobka?.let { "\nТрансмиссия: $it" }.orEmpty()

    // With modelYearLine "Год: 2015\n", the lines are the header, "Год: 2015", the VIN or its
    // placeholder, "Пробег: …", an optional "Трансмиссия: …" line and "Описание: …".
    val userText =
        "Заявка клиента:\n" +
            modelYearLine +
            vinAuto +
            "\nПробег: $probegLabel" +
            "$gearboxPart\nОписание: ${uiState.problem.trim()}"

    // The first user turn's server timestamp wins; otherwise the moment the request started.
    val userCreatedAt =
        polledTurns?.firstOrNull { it.role == "user" }?.createdAt
            ?.takeIf { it.isNotBlank() }
            ?: requestStartIso

    val assistantMsg =
        polledTurns?.lastOrNull { it.role == "assistant" }?.withFallbackTimestampFromServer()
    // On a synchronous reply polledTurns is null, so the assistant time is always now and the user
    // time is requestStartIso.
    val assistantCreatedAt = assistantMsg?.createdAt?.takeIf { it.isNotBlank() } ?: utcIsoNow()

    appState.chatMessages.add(ChatMsg("user", userText, userCreatedAt))
    appState.chatMessages.add(ChatMsg("assistant", answer, assistantCreatedAt))

    set { it.copy(busy = false, status = "") }
    // Called last, after the transcript is stored and busy is cleared.
    onSuccess()
}
