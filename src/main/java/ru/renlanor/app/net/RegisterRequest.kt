/*
 * Serializable registration payload of email and password; the profile is optional and defaults to
 * null when absent.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val profile: UserProfile? = null
)
