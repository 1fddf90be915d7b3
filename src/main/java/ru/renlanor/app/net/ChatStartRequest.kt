/*
 * Serializable session-start body that pairs a session identifier with a nested diagnostics
 * object.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ChatStartRequest(
    val session_id: String,
    val diagnostics: DiagnosticsRequest
)
