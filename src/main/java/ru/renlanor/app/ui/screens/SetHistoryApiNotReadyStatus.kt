/*
 * Same API-not-ready notice, written to the history status instead of the general one.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun setHistoryApiNotReadyStatus(historyStatus: MutableState<String>) {
    historyStatus.value = "API не готово. Откройте Настройки и сохраните Base URL."
}
