/*
 * Serializable user profile in which every field is nullable and defaults to null when absent.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val fio: String? = null,
    val tel: String? = null,
    val email: String? = null,
    val region: String? = null,
    val location: Map<String, Double>? = null,
    val vehicle: VehicleProfile? = null,
)
