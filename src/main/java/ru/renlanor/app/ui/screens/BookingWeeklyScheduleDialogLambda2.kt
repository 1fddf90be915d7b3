/*
 * A no-argument callable that passes its stored index, date, two integers and label to the stored
 * five-argument action.
 */
package ru.renlanor.app.ui.screens

import java.time.LocalDate

class BookingWeeklyScheduleDialogLambda2(
    private val index: Int,
    private val date: LocalDate,
    private val firstInt: Int,
    private val secondInt: Int,
    private val action: (Int, LocalDate, Int, Int, String) -> Unit,
    private val label: String
) : () -> Unit {
    override fun invoke() {
        action(index, date, firstInt, secondInt, label)
    }
}
