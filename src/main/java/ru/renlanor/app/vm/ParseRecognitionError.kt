/*
 * Shows the upload or parse exception message and drops any previously parsed items.
 */
package ru.renlanor.app.vm

internal fun DiagnosticsViewModel.parseRecognitionError(e: Exception) {
    set {
        it.copy(
            historyStatus = "Ошибка распознавания: ${e.message}",
            historyItems = emptyList(),
        )
    }
}
