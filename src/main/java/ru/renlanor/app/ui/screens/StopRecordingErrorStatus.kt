/*
 * Shows the thrown exception's message as the voice status text.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun stopRecordingErrorStatus(e: Exception, voiceStatus: MutableState<String>) {
  voiceStatus.value = "Голос: ошибка ${e.message}"
}
