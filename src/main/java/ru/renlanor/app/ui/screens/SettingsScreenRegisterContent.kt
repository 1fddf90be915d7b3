/*
 * Renders the registration form, binding each input directly to a MutableState that the caller
 * owns, so every keystroke writes into caller state and the form recomposes from it. Text fields
 * keep strings exactly as typed. The transmission is the one value chosen from a fixed list,
 * korobkaValues, and the caller also holds the menu's open flag. On submit, the ten current
 * strings go unchanged to vm.registerWithProfile, while the busy flag read from ui disables both
 * buttons and changes the submit label. Closing the form only sets showRegisterDialog to false.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.renlanor.app.data.Korobka
import ru.renlanor.app.ui.components.carbonOutlinedFieldColors
import ru.renlanor.app.ui.components.carbonPrimaryButtonColors
import ru.renlanor.app.ui.theme.AutoIntellexColors
import ru.renlanor.app.vm.SettingsUiState
import ru.renlanor.app.vm.SettingsViewModel

/**
 * Форма регистрации: обязательны Email и пароль, остальные поля профиля опциональны.
 */
@Composable
internal fun SettingsScreenRegisterContent(
    regEmail: MutableState<String>,
    regPassword: MutableState<String>,
    regFio: MutableState<String>,
    regTel: MutableState<String>,
    regRegion: MutableState<String>,
    regVin: MutableState<String>,
    regMarkaModel: MutableState<String>,
    regYear: MutableState<String>,
    regMileage: MutableState<String>,
    regKorobka: MutableState<String>,
    registerKorobkaMenuExpanded: MutableState<Boolean>,
    korobkaValues: List<String>,
    vm: SettingsViewModel,
    showRegisterDialog: MutableState<Boolean>,
    ui: State<SettingsUiState>,
) {
    // The scroll position comes from rememberScrollState, so it lives only while this content
    // stays in composition and starts at the top again when the form is shown anew.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Регистрация", color = AutoIntellexColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Only the asterisks and this note mark which fields are required; nothing in this
        // composable checks the values before submit, so empty strings can reach the view model.
        Text(
            "Email и пароль обязательны; остальное можно заполнить сейчас или позже в профиле.",
            color = AutoIntellexColors.textMuted,
            fontSize = 12.sp,
        )
        // Reading regEmail.value here subscribes this composable to that state, so each write from
        // onValueChange triggers recomposition with the new text.
        OutlinedTextField(
            regEmail.value,
            { regEmail.value = it },
            label = { Text("Email *") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        // The password uses the same binding as the other fields; the text in the caller's state
        // is exactly what gets submitted.
        OutlinedTextField(
            regPassword.value,
            { regPassword.value = it },
            label = { Text("Пароль *") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        // From here to the transmission menu every field is optional, and an untouched field is
        // submitted as whatever its state holds, typically an empty string.
        OutlinedTextField(
            regFio.value,
            { regFio.value = it },
            label = { Text("ФИО") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        OutlinedTextField(
            regTel.value,
            { regTel.value = it },
            label = { Text("Телефон") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        OutlinedTextField(
            regRegion.value,
            { regRegion.value = it },
            label = { Text("Регион") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        // The VIN is kept as free text with no length or character limit applied here.
        OutlinedTextField(
            regVin.value,
            { regVin.value = it },
            label = { Text("VIN") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        OutlinedTextField(
            regMarkaModel.value,
            { regMarkaModel.value = it },
            label = { Text("Марка / модель") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            colors = carbonOutlinedFieldColors(),
        )
        // The row splits its width between year and mileage by weight, after the 12dp gap between
        // them is taken out.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Weights 0.65 and 1 share the free width in the ratio 0.65 : 1.65. For example, on a
            // 360dp screen the 16dp padding on each side leaves 328dp, minus the 12dp gap gives
            // 316dp, so the year field gets about 124dp and mileage about 192dp.
            OutlinedTextField(
                regYear.value,
                { regYear.value = it },
                label = { Text("Год") },
                modifier = Modifier.weight(0.65f),
                singleLine = true,
                shape = RoundedCornerShape(28.dp),
                colors = carbonOutlinedFieldColors(),
            )
            // Mileage, like year, stays a string; any conversion to a number happens outside this
            // form.
            OutlinedTextField(
                regMileage.value,
                { regMileage.value = it },
                label = { Text("Пробег, км") },
                modifier = Modifier.weight(1f),
                singleLine = true,
                shape = RoundedCornerShape(28.dp),
                colors = carbonOutlinedFieldColors(),
            )
        }
        // The Box stacks its children in order: the text field, then the clickable overlay drawn
        // on top of it, then the menu, which is positioned relative to this Box.
        Box(Modifier.fillMaxWidth()) {
            // Read-only field; the transmission is picked from the dropdown menu
            OutlinedTextField(
                value = Korobka.labelFor(regKorobka.value),
                onValueChange = {},
                label = { Text("Трансмиссия") },
                readOnly = true,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(28.dp),
                colors = carbonOutlinedFieldColors(),
            )
            // The text field consumes its own taps, so a clear box laid over it takes the tap instead.
            Box(Modifier.matchParentSize().clickable { registerKorobkaMenuExpanded.value = true })
            // The menu is visible only while the flag is true; a tap outside calls
            // onDismissRequest, which resets the flag so the next tap on the overlay can open it
            // again.
            DropdownMenu(
                expanded = registerKorobkaMenuExpanded.value,
                onDismissRequest = { registerKorobkaMenuExpanded.value = false },
            ) {
                // Each item stores the raw value v, not its label. The field above shows
                // Korobka.labelFor(regKorobka.value), so the stored value and what is on screen stay
                // in step.
                korobkaValues.forEach { v ->
                    DropdownMenuItem(
                        text = { Text(Korobka.labelFor(v)) },
                        onClick = {
                            regKorobka.value = v
                            registerKorobkaMenuExpanded.value = false
                        },
                    )
                }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel only clears the dialog flag; the field states are left untouched by this
            // code.
            TextButton(
                onClick = { showRegisterDialog.value = false },
                enabled = !ui.value.busy,
            ) { Text("Отмена", color = AutoIntellexColors.textMuted) }
            // All ten arguments are Strings passed by position, so swapping two of them would
            // still compile; the order must match the parameter order of registerWithProfile.
            Button(
                onClick = {
                    vm.registerWithProfile(
                        regEmail.value,
                        regPassword.value,
                        regFio.value,
                        regTel.value,
                        regRegion.value,
                        regVin.value,
                        regMarkaModel.value,
                        regYear.value,
                        regMileage.value,
                        regKorobka.value,
                    )
                },
                enabled = !ui.value.busy,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(40.dp),
                colors = carbonPrimaryButtonColors(),
            ) {
                // While busy is true, both buttons are disabled, so another tap cannot start a
                // second registration until the view model sets the flag back to false.
                Text(if (ui.value.busy) "Регистрация…" else "Зарегистрироваться")
            }
        }
    }
}
