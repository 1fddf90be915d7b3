package ru.renlanor.app.ui.screens

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.renlanor.app.data.Korobka
import ru.renlanor.app.ui.theme.AutoIntellexColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DropdownMenuContent(
    korobkaValues: List<String>,
    korobkaState: MutableState<String>,
    korobkaMenuExpandedState: MutableState<Boolean>
) {
    // One item per value, in list order. A click stores the raw value rather than its Korobka.labelFor
    // text, then collapses the menu. An empty list still opens a menu, just with no items.
    korobkaValues.forEach { value ->
        DropdownMenuItem(
            text = {
                Text(
                    text = Korobka.labelFor(value),
                    color = AutoIntellexColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            onClick = {
                korobkaState.value = value
                korobkaMenuExpandedState.value = false
            },
            contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
        )
    }
}
