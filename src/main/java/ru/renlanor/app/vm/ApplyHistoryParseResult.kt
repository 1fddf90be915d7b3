/*
 * Copies a history-parse response into the UI state: a count message and the items when the status
 * is "ok", otherwise an error message and an empty item list.
 */
package ru.renlanor.app.vm

import ru.renlanor.app.net.HistoryParseResponse

internal fun DiagnosticsViewModel.applyHistoryParseResult(resp: HistoryParseResponse) {
    // Any status other than exactly "ok" counts as a failure.
    if (resp.status == "ok") {
        set {
            it.copy(
                historyStatus = if (resp.items.isEmpty()) "Записей не найдено (проверьте файл)." else "Распознано записей: ${resp.items.size}",
                historyItems = resp.items,
            )
        }
    } else {
        set {
            it.copy(
                historyStatus = "Ошибка: ${resp.error ?: "unknown"}",
                historyItems = emptyList(),
            )
        }
    }
}
