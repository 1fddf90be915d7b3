/*
 * Chat reply model whose defaults let payloads that omit answer or async_accepted still decode.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ChatResponse(
    val answer: String = "",
    val async_accepted: Boolean = false
)
