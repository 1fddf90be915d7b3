/*
 * Sets the voice status text to a fixed not-ready message.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun showVoiceUnavailableStatus(voiceStatus: MutableState<String>) {
    voiceStatus.value = "Голос: API не готово (Настройки)"
}
