/*
 * Decoded result of a transcription call: only status is required, and the other fields fall back
 * to defaults.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class AudioTranscribeResponse(
    val status: String,
    val text: String = "",
    val error: String? = null,
    val duration_s: Double? = null,
    val elapsed_s: Double? = null,
    val model: String? = null,
)
