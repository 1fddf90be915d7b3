/*
 * Holds one chat message (role and text) for kotlinx serialization.
 */
package ru.renlanor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "created_at" key decodes to a null createdAt.
 */
@Serializable
data class ChatMsg(
    val role: String,
    val content: String,
    @SerialName("created_at") val createdAt: String? = null,
)
