/*
 * Puts a fixed notice to save the Base URL in Settings into the status.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun setApiNotReadyStatus(status: MutableState<String>) {
    status.value = "API не готово. Откройте Настройки и сохраните Base URL."
}
