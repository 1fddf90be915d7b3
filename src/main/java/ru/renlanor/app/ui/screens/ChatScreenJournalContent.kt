/*
 * Renders the booking journal as a column with three parts: a day selector, a daily schedule that
 * fills the remaining height, and a close button. The selected day is remembered local state that
 * starts at today and moves one day at a time with the arrow buttons. The schedule receives the
 * booking station name, the journal and that day. When a slot is picked, the schedule's callback
 * forwards it to AppState and shows a toast. The close button only clears the caller's
 * journalDialogOpen flag, so the caller owns the dialog's visibility.
 */
package ru.renlanor.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.renlanor.app.data.AppState
import ru.renlanor.app.ui.components.carbonPrimaryButtonColors
import ru.renlanor.app.ui.theme.AutoIntellexColors

@Composable
internal fun ColumnScope.JournalBookingContent(
    appState: AppState,
    context: Context,
    journalDialogOpen: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(12.dp).fillMaxSize()) {
        // Day currently shown in the journal
        val selectedDate = remember { mutableStateOf(LocalDate.now()) }
        // A fixed Russian locale gives Russian abbreviated month names in the label; the pattern
        // prints the day without a leading zero and a four-digit year.
        val locale = Locale("ru", "RU")
        // Recomputed on every recomposition from selectedDate, so the label follows each arrow
        // press.
        val dateLabel = selectedDate.value.format(DateTimeFormatter.ofPattern("d MMM yyyy", locale))

        // ─── Day Selector ────────────────────────────────────────────────────
        Box(
            modifier = Modifier.fillMaxWidth().border(1.dp, AutoIntellexColors.borderCyan.copy(alpha = 0.35f))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // minusDays rolls across month and year boundaries, and there is no lower bound, so
            // the user can step back indefinitely.
            Button(
                onClick = { selectedDate.value = selectedDate.value.minusDays(1) },
                modifier = Modifier.align(Alignment.CenterStart).height(32.dp),
                shape = RoundedCornerShape(12.dp),
                colors = carbonPrimaryButtonColors(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            ) { Text("◀", fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }

            Text(
                dateLabel,
                modifier = Modifier.align(Alignment.Center),
                color = AutoIntellexColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )

            // The forward step mirrors the back button and likewise has no upper bound.
            Button(
                onClick = { selectedDate.value = selectedDate.value.plusDays(1) },
                modifier = Modifier.align(Alignment.CenterEnd).height(32.dp),
                shape = RoundedCornerShape(12.dp),
                colors = carbonPrimaryButtonColors(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
            ) { Text("▶", fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
        }
        Spacer(modifier = Modifier.height(10.dp))

        // ─── Daily Schedule ──────────────────────────────────────────────────
        val stoName = appState.bookingStoName
        val journal = appState.bookingJournal.toList()

        // The trailing lambda receives the day index, the start and end minutes, a readable label
        // and the ISO week start. It passes them to pickBookingSlotForCurrentSto with the week
        // start moved to the first argument.
        BookingDailySchedule(
            stoName,
            journal,
            selectedDate.value,
            Modifier.weight(1f).fillMaxWidth(),
        ) { dayIndex, startMin, endMin, humanAt, weekStartISO ->
            appState.pickBookingSlotForCurrentSto(weekStartISO, dayIndex, startMin, endMin, humanAt)
            // Shown once the pick call returns, reusing the same humanAt text passed to AppState.
            Toast.makeText(context, "Время выбрано: $humanAt", Toast.LENGTH_SHORT).show()
        }

        Spacer(modifier = Modifier.height(10.dp))
        // Closing clears only the flag; the remembered date is lost when this content leaves
        // composition, so reopening starts again at today.
        Button(
            onClick = { journalDialogOpen.value = false },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = carbonPrimaryButtonColors(),
        ) { Text("Закрыть") }
    }
}
