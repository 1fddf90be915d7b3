/*
 * Turns a transcription reply into voice status text and appends the recognized text to the
 * problem field.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

import ru.renlanor.app.net.AudioTranscribeResponse

internal suspend fun transcribeResultStatus(
  resp: AudioTranscribeResponse,
  problem: MutableState<String>,
  voiceStatus: MutableState<String>,
) {
  if (resp.status != "ok") {
    voiceStatus.value = "Голос: ${(resp.error ?: "ошибка")}"
    return
  }

  val recognized = resp.text.trim()
  if (recognized.isEmpty()) {
    voiceStatus.value = "Голос: тишина/не распознано"
    return
  }

  val current = problem.value.trim()
  // The old text is trimmed first, so "  leak " plus "noise" becomes "leak", a newline, then
  // "noise"; a blank field takes the recognized text alone.
  problem.value = if (current.isEmpty()) recognized else current + "\n" + recognized
  voiceStatus.value = "Голос: готово (текст добавлен)"
}
