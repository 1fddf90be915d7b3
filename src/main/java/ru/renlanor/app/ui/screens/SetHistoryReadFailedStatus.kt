/*
 * Sets the history status to a fixed could-not-read-file message.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun setHistoryReadFailedStatus(historyStatus: MutableState<String>) {
    historyStatus.value = "Не удалось прочитать файл."
}
