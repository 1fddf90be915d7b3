/*
 * Renders a box-selection dropdown inside an ExposedDropdownMenuBox: a read-only outlined field
 * anchors a menu whose items come from DropdownMenuContent. Both share two caller-owned states:
 * the raw selected value and the expanded flag. The field's trailing icon and the menu both read
 * that flag. Nothing here sets it to true, so opening has to come from the enclosing box.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.renlanor.app.data.Korobka
import ru.renlanor.app.ui.components.carbonOutlinedFieldColors

/**
 * The opt-in covers the experimental Material3 scope and anchor API. The extension receiver means
 * this can only be called from an ExposedDropdownMenuBox content lambda.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.DropdownMenuBoxContent(
    korobkaState: MutableState<String>,
    korobkaMenuExpandedState: MutableState<Boolean>,
    korobkaValues: List<String>
) {
    // Shows Korobka.labelFor of the stored raw value. The field is read-only, so the empty
    // onValueChange never has to act. Here the selection changes only through a menu click.
    OutlinedTextField(
        value = Korobka.labelFor(korobkaState.value),
        onValueChange = {},
        modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
            .fillMaxWidth(),
        readOnly = true,
        singleLine = true,
        label = { Text("Коробка") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = korobkaMenuExpandedState.value) },
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors()
    )

    // Dismissing clears the same flag the trailing icon reads, so the arrow and the menu stay in
    // step.
    ExposedDropdownMenu(
        expanded = korobkaMenuExpandedState.value,
        onDismissRequest = { korobkaMenuExpandedState.value = false }
    ) {
        // Items write back into the same two states, so a pick relabels the field on the next
        // recomposition.
        DropdownMenuContent(
            korobkaValues = korobkaValues,
            korobkaState = korobkaState,
            korobkaMenuExpandedState = korobkaMenuExpandedState
        )
    }
}
