/*
 * Serializable repair-history entry in which only raboty is required; every other field defaults
 * to null when missing.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class RepairHistoryItem(
    val data: String? = null,
    val probeg: Int? = null,
    val raboty: String,
    val servis: String? = null
)
