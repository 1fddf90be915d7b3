/*
 * Dialog body for choosing a stoName: a text field starting from appState.bookingStoName, a Cancel
 * button that only calls onClose, and a confirm button that records the trimmed name with
 * firstUserChatSummary(appState) and then calls onOpenJournal. The typed name lives only in this
 * composable until confirm.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.renlanor.app.data.AppState
import ru.renlanor.app.ui.components.carbonOutlinedFieldColors
import ru.renlanor.app.ui.components.carbonPrimaryButtonColors
import ru.renlanor.app.ui.theme.AutoIntellexColors

/**
 * Выбор СТО для записи: пользователь называет сервис, выбор попадает в журнал записи вместе с
 * кратким описанием заявки, затем открывается журнал ([onOpenJournal]).
 */
@Composable
internal fun StoDialogContent(appState: AppState, onClose: () -> Unit, onOpenJournal: () -> Unit) {
    // remember has no key, so bookingStoName is read once; later changes to it don't replace the
    // text being typed, and the text is lost on recreation.
    var sto by remember { mutableStateOf(appState.bookingStoName.orEmpty()) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Выбор СТО", color = AutoIntellexColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = sto,
            onValueChange = { sto = it },
            label = { Text("Название СТО") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        // Cancel keeps its natural width and the confirm button takes the rest through weight(1f).
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onClose) { Text("Отмена", color = AutoIntellexColors.textMuted) }
            // Blank input keeps the button disabled, and trim drops outer spaces, so "  Alpha  "
            // is recorded as "Alpha". The choice is recorded before onOpenJournal runs, and
            // onClose is not called on this path.
            Button(
                onClick = {
                    appState.recordBookingStoChoice(sto.trim(), firstUserChatSummary(appState))
                    onOpenJournal()
                },
                enabled = sto.isNotBlank(),
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(40.dp),
                colors = carbonPrimaryButtonColors(),
            ) { Text("Открыть журнал") }
        }
    }
}
