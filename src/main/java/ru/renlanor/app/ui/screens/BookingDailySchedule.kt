/*
 * Shows one day's booking slots for stoName as a scrolling column of clickable rows. Slots come
 * from the constants below, one per hour from DAY_START_MIN, and a slot is marked picked when
 * journal already has a row with the same sto, week Monday, day index and start minute. A tap only
 * reports the slot to onPick; the row turns picked once the caller passes a journal that contains
 * it.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.renlanor.app.data.BookingJournalRow
import ru.renlanor.app.ui.theme.AutoIntellexColors

/** Рабочий день СТО: часовые окна с 9:00 до 19:00. */
private const val DAY_START_MIN = 9 * 60
/**
 * Only slot starts are bounded by DAY_END_MIN: with SLOT_MIN 60 the starts run from 540 to 1080,
 * ten slots ending at 19:00, but with 90 the last start would be 1080 and that slot would end at
 * 19:30.
 */
private const val DAY_END_MIN = 19 * 60
private const val SLOT_MIN = 60

/**
 * Minutes since midnight to zero-padded hours and minutes: 545 gives "09:05"; values past a day
 * are not wrapped, so 1500 gives "25:00".
 */
private fun hhmm(min: Int): String = "%02d:%02d".format(min / 60, min % 60)

/**
 * Окна записи выбранного дня [date] для СТО [stoName]. Окно, уже записанное в журнал для этого СТО,
 * отмечено. Нажатие передаёт в [onPick] день недели (0 — понедельник), начало и конец окна в минутах,
 * подпись времени и понедельник недели (ISO).
 */
@Composable
internal fun BookingDailySchedule(
    stoName: String?,
    journal: List<BookingJournalRow>,
    date: LocalDate,
    modifier: Modifier,
    onPick: (dayIndex: Int, startMin: Int, endMin: Int, humanAt: String, weekStartISO: String) -> Unit,
) {
    // DayOfWeek values run from 1 for Monday to 7 for Sunday, so dayIndex is 0 to 6.
    val dayIndex = date.dayOfWeek.value - 1
    // Moves back within the same ISO week, so a Sunday maps to the Monday six days earlier; this
    // text is compared as a plain string with each journal row.
    val weekStartISO = date.with(DayOfWeek.MONDAY).toString()
    val dayLabel = date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru", "RU")))
    val blocks = (DAY_START_MIN until DAY_END_MIN step SLOT_MIN).map { start ->
        val picked = journal.any {
            it.sto == stoName && it.weekStartISO == weekStartISO && it.dayIndex == dayIndex && it.startMin == start
        }
        DemoBlock(dayIndex, start, start + SLOT_MIN, "${hhmm(start)}–${hhmm(start + SLOT_MIN)}", stoName, if (picked) "picked" else "free", false)
    }
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With no stoName only the hint is shown; return@Column leaves the Column's content
        // lambda, so no rows are drawn even though blocks was already built.
        if (stoName.isNullOrBlank()) {
            Text("Сначала выберите СТО.", color = AutoIntellexColors.textMuted, fontSize = 13.sp)
            return@Column
        }
        Text("СТО: $stoName", color = AutoIntellexColors.textPrimary, fontSize = 13.sp)
        for (b in blocks) {
            val picked = b.kind == "picked"
            Text(
                if (picked) "${b.title} — выбрано" else b.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (picked) AutoIntellexColors.accentBlue else AutoIntellexColors.surfaceCard,
                        RoundedCornerShape(10.dp),
                    )
                    .border(1.dp, AutoIntellexColors.borderCyanDim, RoundedCornerShape(10.dp))
                    .clickable { onPick(b.dayIndex, b.startMin, b.endMin, "$dayLabel, ${hhmm(b.startMin)}", weekStartISO) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = AutoIntellexColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    }
}
