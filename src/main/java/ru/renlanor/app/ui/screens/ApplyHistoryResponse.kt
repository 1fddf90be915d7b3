/*
 * Copies a parsed repair-history reply into UI state and shows either the item count or an error
 * text.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

import ru.renlanor.app.net.HistoryParseResponse
import ru.renlanor.app.net.RepairHistoryItem

internal suspend fun applyHistoryResponse(
    resp: HistoryParseResponse,
    historyItems: MutableState<List<RepairHistoryItem>>,
    historyStatus: MutableState<String>
) {
    // Any status other than "ok" clears the list, and a null error is shown as "unknown".
    if (resp.status == "ok") {
        historyItems.value = resp.items
        historyStatus.value = if (resp.items.isEmpty()) "Записей не найдено (проверьте файл)." else "Распознано записей: ${resp.items.size}"
    } else {
        historyItems.value = emptyList()
        historyStatus.value = "Ошибка: ${resp.error ?: "unknown"}"
    }
}
