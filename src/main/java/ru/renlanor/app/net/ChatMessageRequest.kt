/*
 * Serializable body that sends one chat message text under a session identifier.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageRequest(
    val session_id: String,
    val message: String
)
