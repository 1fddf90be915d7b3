/*
 * Shows a voice error status with the exception's message; a null message prints as the text null.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

private fun onTranscribeFailure(
    e: Exception,
    voiceStatus: MutableState<String>,
) {
    voiceStatus.value = "Голос: ошибка ${e.message}"
}
