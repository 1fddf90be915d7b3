/*
 * Turns a transcription response into chat text and a voice status, and only an ok status with
 * non-blank text reaches the view model.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.renlanor.app.net.AudioTranscribeResponse
import ru.renlanor.app.vm.ChatViewModel

private fun onTranscribeResponse(
    resp: AudioTranscribeResponse,
    vm: ChatViewModel,
    voiceStatus: MutableState<String>,
) {
    if (resp.status == "ok") {
        // Trimming makes whitespace-only text count as silence.
        val t = resp.text.trim()
        if (t.isNotEmpty()) {
            vm.appendTranscribedText(t)
            voiceStatus.value = "Голос: запись в тексте"
        } else {
            voiceStatus.value = "Голос: тишина/не распознано"
        }
    } else {
        // Uses a generic error word when the response has no error.
        voiceStatus.value = "Голос: ${resp.error ?: "ошибка"}"
    }
}
