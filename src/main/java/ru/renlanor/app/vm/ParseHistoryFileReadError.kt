/*
 * Reports an unreadable file and changes only historyStatus, so previously parsed items are kept.
 */
package ru.renlanor.app.vm

internal fun DiagnosticsViewModel.parseHistoryFileReadError() {
    set {
        it.copy(
            historyStatus = "Не удалось прочитать файл.",
        )
    }
}
