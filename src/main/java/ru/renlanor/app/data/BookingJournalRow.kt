package ru.renlanor.app.data

/**
 * Row of the booking journal; week, day and time fields are optional.
 */
data class BookingJournalRow(
    val at: String,
    val sto: String,
    val summary: String,
    val status: String,
    val weekStartISO: String? = null,
    val dayIndex: Int? = null,
    val startMin: Int? = null,
    val endMin: Int? = null,
)
