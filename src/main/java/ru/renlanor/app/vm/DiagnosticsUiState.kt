/*
 * Holds one immutable snapshot of the diagnostics form: vehicle inputs as raw strings, loaded
 * repair history, status text and a busy flag.
 */
package ru.renlanor.app.vm

import ru.renlanor.app.net.RepairHistoryItem

/**
 * Every field has a default, so a no-argument constructor gives the starting state; since all
 * fields are val, changes need copy().
 */
data class DiagnosticsUiState(
    val vin: String = "",
    val markaModel: String = "",
    val year: String = "",
    val mileage: String = "",
    val korobka: String = "",
    val problem: String = "",
    val notes: String = "",
    val historyText: String = "",
    val historyStatus: String = "Файл истории не загружен.",
    val historyItems: List<RepairHistoryItem> = emptyList(),
    val status: String = "",
    val busy: Boolean = false
)
