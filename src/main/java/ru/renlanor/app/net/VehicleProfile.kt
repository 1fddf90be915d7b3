/*
 * Vehicle data decoded with kotlinx.serialization; any missing field stays null.
 */
package ru.renlanor.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only markaModel is renamed, to the key marka_model.
 */
@Serializable
data class VehicleProfile(
    val vin: String? = null,
    @SerialName("marka_model") val markaModel: String? = null,
    val god: Int? = null,
    val probeg: Int? = null,
    val korobka: String? = null,
)
