/*
 * Health reply in which only status is required, while backend and model default to null.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String,
    val backend: String? = null,
    val model: String? = null,
)
