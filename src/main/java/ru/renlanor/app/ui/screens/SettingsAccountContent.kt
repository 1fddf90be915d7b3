/*
 * Renders the account block of the settings screen: a heading with a help button, the current auth
 * status, email and password fields, and login, registration and logout buttons. Field text, the
 * status line and the busy flag are all read from the SettingsUiState held in ui. Edits go
 * straight to the view model's setters, so the fields show only what the view model publishes
 * back. The help and registration buttons never call the view model; they only set caller-owned
 * MutableState flags, and the caller is expected to show the matching dialogs.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.renlanor.app.ui.components.carbonOutlinedFieldColors
import ru.renlanor.app.ui.components.carbonPrimaryButtonColors
import ru.renlanor.app.ui.theme.AutoIntellexColors
import ru.renlanor.app.vm.SettingsUiState
import ru.renlanor.app.vm.SettingsViewModel

/**
 * Declared on ColumnScope, so its children are added directly to the caller's Column instead of
 * sitting in a container of their own.
 */
@Composable
fun ColumnScope.SettingsAccountContent(
  vm: SettingsViewModel,
  showAccountHelp: MutableState<Boolean>,
  ui: State<SettingsUiState>,
  regEmail: MutableState<String>,
  regPassword: MutableState<String>,
  showRegisterDialog: MutableState<Boolean>,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(bottom = 14.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A thin 3 by 22 dp bar with a cyan-to-mint gradient, used as an accent mark beside the title.
    Box(
      modifier = Modifier
        .width(3.dp)
        .height(22.dp)
        .background(
          brush = Brush.verticalGradient(listOf(AutoIntellexColors.borderCyan, AutoIntellexColors.accentMint)),
          shape = RoundedCornerShape(2.dp),
        ),
    )
    Text(
      text = "Аккаунт",
      color = AutoIntellexColors.textPrimary,
      style = MaterialTheme.typography.titleMedium,
      modifier = Modifier.padding(start = 12.dp),
    )
    // The weighted spacer takes all leftover row width, which pushes the help button to the right
    // edge.
    Spacer(Modifier.weight(1f))
    // This only sets the flag to true; nothing in this function resets it, so whatever shows the
    // help must clear it.
    Button(
      onClick = { showAccountHelp.value = true },
      shape = RoundedCornerShape(50),
      contentPadding = PaddingValues(0.dp),
      colors = ButtonDefaults.buttonColors(
        containerColor = AutoIntellexColors.accentBlue.copy(alpha = 0.15f),
        contentColor = AutoIntellexColors.textPrimary,
      ),
      modifier = Modifier.size(28.dp),
    ) {
      // With zero content padding, the 28 dp button and 50 percent corner radius form a small
      // circle around the single letter.
      Text("i", modifier = Modifier.padding(horizontal = 1.dp))
    }
  }

  // The status string is shown exactly as the view model provides it, in small muted text.
  Text(ui.value.authStatus, color = AutoIntellexColors.textMuted, fontSize = 12.sp)

  Spacer(Modifier.height(8.dp))

  // Each keystroke goes to vm.setEmail, and the field redraws from ui.value.email, so the view
  // model decides what text stays.
  OutlinedTextField(
    value = ui.value.email,
    onValueChange = vm::setEmail,
    label = { Text("Email") },
    singleLine = true,
    shape = RoundedCornerShape(28.dp),
    colors = carbonOutlinedFieldColors(),
    modifier = Modifier.fillMaxWidth(),
  )
  OutlinedTextField(
    value = ui.value.password,
    onValueChange = vm::setPassword,
    label = { Text("Пароль") },
    singleLine = true,
    shape = RoundedCornerShape(28.dp),
    colors = carbonOutlinedFieldColors(),
    modifier = Modifier.fillMaxWidth(),
  )
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // All three action buttons are disabled while busy is true, so no second request can be
    // started from here until the current one finishes.
    Button(
      onClick = { vm.login() },
      enabled = !ui.value.busy,
      shape = RoundedCornerShape(40.dp),
      colors = carbonPrimaryButtonColors(),
    ) {
      Text("Войти")
    }
    // The current email and password are copied into the registration state before the dialog flag
    // is set, so the dialog opens with what the user already typed.
    Button(
      onClick = {
        regEmail.value = ui.value.email
        regPassword.value = ui.value.password
        showRegisterDialog.value = true
      },
      enabled = !ui.value.busy,
      shape = RoundedCornerShape(40.dp),
      colors = ButtonDefaults.buttonColors(
        containerColor = AutoIntellexColors.accentBlue.copy(alpha = 0.45f),
        contentColor = AutoIntellexColors.textPrimary,
      ),
    ) {
      Text("Регистрация")
    }
    // Logout is styled more faintly than the other two buttons but is guarded by the same busy
    // flag.
    Button(
      onClick = { vm.logout() },
      enabled = !ui.value.busy,
      shape = RoundedCornerShape(40.dp),
      colors = ButtonDefaults.buttonColors(
        containerColor = AutoIntellexColors.accentBlue.copy(alpha = 0.25f),
        contentColor = AutoIntellexColors.textMuted,
      ),
    ) {
      Text("Выйти")
    }
  }
}
