/*
 * Serializable body carrying one refresh token string.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

/**
 * The serialized field name is exactly refresh_token.
 */
@Serializable
data class RefreshRequest(val refresh_token: String)
