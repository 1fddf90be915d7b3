/*
 * Shows a notes heading over a multi-line field whose text is bound both ways to notesState. Each
 * edit writes straight back, and any outside change to the state shows on the next recomposition.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.renlanor.app.ui.components.CarbonSectionTitle
import ru.renlanor.app.ui.components.carbonOutlinedFieldColors

@Composable
internal fun NotesSection(
    notesState: MutableState<String>
) {
    CarbonSectionTitle("Заметки")
    // No trimming or length check happens here, so the state holds exactly what was typed.
    OutlinedTextField(
        value = notesState.value,
        onValueChange = { value: String -> notesState.value = value },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Текст заметки") },
        minLines = 2,
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors()
    )
}
