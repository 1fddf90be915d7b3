/*
 * Response model holding an id, email and optional user profile.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

/**
 * A profile missing from the payload decodes to null.
 */
@Serializable
data class MeResponse(val id: String, val email: String, val profile: UserProfile? = null)
