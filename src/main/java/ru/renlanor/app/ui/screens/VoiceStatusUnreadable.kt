/*
 * Sets the voice status to say the recorded audio could not be read.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

private fun onVoiceAudioUnreadable(voiceStatus: MutableState<String>) {
    voiceStatus.value = "Голос: не удалось прочитать аудио"
}
