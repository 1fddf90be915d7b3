/*
 * Serializable body pairing an email with a password for login.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
