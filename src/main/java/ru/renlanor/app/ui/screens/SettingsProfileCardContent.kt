/*
 * Profile editing card drawn inside the caller's Column: as a ColumnScope extension with no
 * container of its own, its fields stack in the caller's layout and spacing. Each field shows a
 * value from SettingsUiState and sends edits to a SettingsViewModel setter, so the view model owns
 * all values and this function keeps no state. The korobka field opens a menu built from
 * korobkaValues, and the save button hands everything to vm.saveProfile.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.renlanor.app.R
import ru.renlanor.app.ui.components.carbonOutlinedFieldColors
import ru.renlanor.app.ui.components.carbonPrimaryButtonColors
import ru.renlanor.app.vm.SettingsUiState
import ru.renlanor.app.vm.SettingsViewModel

/**
 * Gearbox menu open state is owned by the caller and passed in; this function only reports open
 * and close through onKorobkaMenuExpanded. korobkaLabel turns a stored gearbox value into the text
 * shown.
 */
@Composable
internal fun ColumnScope.SettingsProfileCardContent(
    ui: SettingsUiState,
    vm: SettingsViewModel,
    profileKorobkaMenuExpanded: Boolean,
    onKorobkaMenuExpanded: (Boolean) -> Unit,
    korobkaValues: List<String>,
    korobkaLabel: (String) -> String,
) {
    // Email can't be changed here: readOnly plus a no-op onValueChange, while enabled = true keeps
    // the normal look.
    OutlinedTextField(
        value = ui.profileEmail,
        onValueChange = {},
        modifier = Modifier.fillMaxWidth(),
        enabled = true,
        readOnly = true,
        label = { Text(stringResource(R.string.settings_profile_field_email)) },
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors(),
    )
    // Fields are controlled. Each shows the value in ui, so a keystroke appears only after the
    // matching vm setter updates state.
    OutlinedTextField(
        value = ui.profileFio,
        onValueChange = { vm.setProfileFio(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.settings_profile_field_fio)) },
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors(),
    )
    // Setters receive the raw text as typed; nothing here trims, filters or limits it.
    OutlinedTextField(
        value = ui.profileTel,
        onValueChange = { vm.setProfileTel(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.settings_profile_field_tel)) },
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors(),
    )
    // Region is free text here, with no list to pick from.
    OutlinedTextField(
        value = ui.profileRegion,
        onValueChange = { vm.setProfileRegion(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.settings_profile_field_region)) },
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors(),
    )
    // No length limit or case change is applied to the VIN in this function.
    OutlinedTextField(
        value = ui.profileVin,
        onValueChange = { vm.setProfileVin(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.settings_profile_field_vin)) },
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors(),
    )
    // Marka and model share one field and one setter.
    OutlinedTextField(
        value = ui.profileMarkaModel,
        onValueChange = { vm.setProfileMarkaModel(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.settings_profile_field_marka_model)) },
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors(),
    )
    // Top alignment keeps the two fields level at their tops if their heights ever differ.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weights 0.65 to 1 split the width left after the 12dp gap, about 39% for year and 61%
        // for mileage.
        OutlinedTextField(
            value = ui.profileYear,
            onValueChange = { vm.setProfileYear(it) },
            modifier = Modifier.weight(0.65f),
            label = { Text(stringResource(R.string.settings_profile_field_year)) },
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        // Year and mileage set no keyboard options, so they get the default text keyboard and any
        // characters reach the setters.
        OutlinedTextField(
            value = ui.profileMileage,
            onValueChange = { vm.setProfileMileage(it) },
            modifier = Modifier.weight(1f),
            label = { Text(stringResource(R.string.settings_profile_field_mileage)) },
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
    }
    // Child order matters: the clear overlay comes after the field, so it is drawn above it and
    // gets taps first; placed earlier, the field would take the taps and the menu would never
    // open.
    Box(Modifier.fillMaxWidth()) {
        // Read-only field; tapping it opens the gearbox choice menu.
        OutlinedTextField(
            value = korobkaLabel(ui.profileKorobka),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text(stringResource(R.string.settings_profile_field_korobka)) },
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        // The text field consumes its own taps, so a clear box laid over it takes the tap instead.
        Box(Modifier.matchParentSize().clickable { onKorobkaMenuExpanded(true) })
        // Placed in the same Box as the field, so the menu opens anchored to it; a tap outside
        // closes it through onDismissRequest.
        DropdownMenu(
            expanded = profileKorobkaMenuExpanded,
            onDismissRequest = { onKorobkaMenuExpanded(false) },
        ) {
            // Each item stores the raw value and shows only its label. The choice is written
            // before the menu closes. An empty korobkaValues gives a menu with no items.
            korobkaValues.forEach { value ->
                DropdownMenuItem(
                    text = { Text(korobkaLabel(value)) },
                    onClick = {
                        vm.setProfileKorobka(value)
                        onKorobkaMenuExpanded(false)
                    },
                )
            }
        }
    }
    // A small gap sets the save button apart from the korobka field.
    Spacer(Modifier.height(6.dp))
    // Disabled while ui.busy is true; the fields above stay editable meanwhile.
    Button(
        onClick = { vm.saveProfile() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !ui.busy,
        shape = RoundedCornerShape(40.dp),
        colors = carbonPrimaryButtonColors(),
    ) {
        // The label comes from string resources, like the field labels, so it follows the app's
        // resource language.
        Text(stringResource(R.string.settings_btn_save_profile))
    }
}
