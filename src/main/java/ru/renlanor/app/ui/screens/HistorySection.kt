/*
 * Builds the repair-history section: a free-text field, then a row with a file-picker button and a
 * status line. The button only launches the picker it is given. Whatever handles the returned Uri
 * lives in that launcher's callback, which is created outside this function. The status state is
 * only read here. The title, field and row are emitted with no wrapper, so the parent's layout
 * decides how they are arranged.
 */
package ru.renlanor.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.renlanor.app.ui.components.CarbonSectionTitle
import ru.renlanor.app.ui.components.carbonOutlinedFieldColors
import ru.renlanor.app.ui.theme.AutoIntellexColors

@Composable
internal fun HistorySection(
    historyTextState: MutableState<String>,
    pickHistoryFile: ManagedActivityResultLauncher<String, Uri?>,
    historyStatusState: MutableState<String>
) {
    CarbonSectionTitle("История ремонтов")

    // Each keystroke writes straight into the shared state, so any text placed there elsewhere
    // appears here, and typing replaces it. minLines keeps a two-line height even when empty.
    OutlinedTextField(
        value = historyTextState.value,
        onValueChange = { historyTextState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Текст истории") },
        minLines = 2,
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors()
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Button(
            onClick = { pickHistoryFile.launch("*/*") },
            shape = RoundedCornerShape(40.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AutoIntellexColors.accentBlue.copy(alpha = 0.45f),
                contentColor = AutoIntellexColors.textPrimary
            )
        ) {
            Text("Выбрать файл истории")
        }

        // Shows whatever status was last written. An empty string leaves only the button visible
        // in the row.
        Text(
            text = historyStatusState.value,
            color = AutoIntellexColors.textMuted,
            fontSize = 12.sp
        )
    }
}
