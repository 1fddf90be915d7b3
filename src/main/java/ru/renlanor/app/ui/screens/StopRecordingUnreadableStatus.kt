/*
 * Sets the voice status when the recorded audio could not be read.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun stopRecordingUnreadableStatus(voiceStatus: MutableState<String>) {
  voiceStatus.value = "Голос: не удалось прочитать аудио"
}
