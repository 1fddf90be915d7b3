/*
 * Parse reply with a required status, items that default to empty, and an error that defaults to
 * null.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

@Serializable
data class HistoryParseResponse(
    val status: String,
    val items: List<RepairHistoryItem> = emptyList(),
    val error: String? = null,
)
