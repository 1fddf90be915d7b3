/*
 * Draws a full-width header row: an optional Back button, a title, and an optional settings
 * button, each button shown only when its callback is non-null.
 */
package ru.renlanor.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.renlanor.app.ui.theme.AutoIntellexColors

/** Верхняя панель экрана: «Назад» (если есть куда), заголовок и вход в настройки. */
@Composable
fun SimpleTopBar(title: String, onBack: (() -> Unit)? = null, onOpenSettings: (() -> Unit)? = null) {
    // A single solid colour, headerGradientStart, fills the bar; no gradient is drawn.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AutoIntellexColors.headerGradientStart)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            TextButton(onClick = onBack) { Text("Назад", color = AutoIntellexColors.borderCyan) }
        }
        // weight(1f) gives the title all the width between the buttons, which keeps the settings
        // button at the right edge even with no Back button; with no maxLines set, long titles
        // wrap.
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            color = AutoIntellexColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            fontSize = 18.sp,
        )
        if (onOpenSettings != null) {
            TextButton(onClick = onOpenSettings) { Text("Настройки", color = AutoIntellexColors.borderCyan) }
        }
    }
}
