/*
 * Sets the voice status to say that the API is not configured.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun stopRecordingNoApiStatus(voiceStatus: MutableState<String>) {
  voiceStatus.value = "Голос: API не готово (Настройки)"
}
