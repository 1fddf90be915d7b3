/*
 * Holds a serializable token pair; token_type defaults to bearer when the field is absent.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val access_token: String,
    val refresh_token: String,
    val token_type: String = "bearer",
)
