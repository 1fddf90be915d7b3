/*
 * Models a diagnostics request; only vin_auto, probeg and problem_klienta lack defaults, so
 * callers must supply them.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, fields still at their defaults are left out of encoded output
 * unless the format enables encodeDefaults.
 */
@Serializable
data class DiagnosticsRequest(
    val vin_auto: String,
    val probeg: Int,
    val model: String? = null,
    val year: Int? = null,
    val istoriya_remontov: List<RepairHistoryItem> = emptyList(),
    val problem_klienta: String,
    val zametki: String? = "",
    val korobka: String? = null,
    val gorod_clienta: String? = null,
    val raion: String? = null,
    val spisok_sto: String? = null,
    val srochnost: String? = null
)
