/*
 * Ends a failed chat start by clearing busy and showing the exception message.
 */
package ru.renlanor.app.vm

internal fun DiagnosticsViewModel.startChatError(e: Exception) {
    set { it.copy(busy = false, status = "Ошибка: ${e.message}") }
}
