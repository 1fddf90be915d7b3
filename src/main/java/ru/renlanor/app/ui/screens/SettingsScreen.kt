/*
 * Builds the settings screen as one Compose function that reads a SettingsViewModel's ui flow and
 * forwards each user action to it, or to AppUpdateController for update checks and installs.
 * Dialog flags, the car-data draft and the registration draft live in remembered state inside the
 * composable, so they reset whenever the screen leaves composition. A scrolling column of cards
 * shows the server address, account, profile, updates, ABS and gearbox settings, app info and
 * status; the profile and car-data cards appear only while ui.isAuthed is true. The help,
 * registration, reset-result, gearbox and update dialogs are drawn after the column, each gated by
 * its own flag.
 */
package ru.renlanor.app.ui.screens

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.renlanor.app.BuildConfig
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.Korobka
import ru.renlanor.app.ui.components.CarbonButton
import ru.renlanor.app.ui.components.CarbonCard
import ru.renlanor.app.ui.components.carbonOutlinedFieldColors
import ru.renlanor.app.ui.shell.SimpleTopBar
import ru.renlanor.app.ui.theme.AutoIntellexColors
import ru.renlanor.app.update.AppUpdateController
import ru.renlanor.app.update.AppUpdateManifest
import ru.renlanor.app.vm.SettingsViewModel

/**
 * Takes the shared AppState, which goes to both the view model and the update controller, and
 * onBack, which only the top bar calls. Everything else is created here, so the caller needs no
 * setup before showing the screen.
 */
@Composable
fun SettingsScreen(appState: AppState, onBack: () -> Unit) {
    val context = LocalContext.current
    // The view model is built directly rather than through a provider, so it lives only as long as
    // this remembered slot: a new appState or context, or leaving composition, yields a fresh
    // instance and a fresh ui flow.
    val vm = remember(appState, context) { SettingsViewModel(appState, context) }
    // The State object itself is kept, not only its delegated value, because the account and
    // registration subcomposables take uiState and read the latest value themselves instead of a
    // snapshot from this recomposition.
    val uiState = vm.ui.collectAsState()
    val ui by uiState
    val scope = rememberCoroutineScope()

    // Non-null only after a check found a newer build; while it is set, the update dialog at the
    // end of the function is shown, and clearing it closes that dialog.
    var updateInfo by remember { mutableStateOf<AppUpdateManifest?>(null) }

    // Guards the update button: true from the tap until the check coroutine finishes, which
    // disables the button and switches its label to the progress text.
    var checkingUpdate by remember { mutableStateOf(false) }
    var confirmOpen by remember { mutableStateOf(false) }
    var logoutOpen by remember { mutableStateOf(false) }
    var editOpen by remember { mutableStateOf(false) }
    var korobkaOpen by remember { mutableStateOf(false) }
    // Draft gearbox key for the dialog's radio list; it is copied from prefs when the dialog opens
    // and reaches the view model only through saveCarData on Сохранить.
    var korobkaValue by remember { mutableStateOf("") }

    // Draft car fields edited inside the gearbox dialog. Only vin is seeded from prefs; the other
    // fields begin empty and are passed to saveCarData exactly as typed, blank ones included.
    var vin by remember { mutableStateOf("") }
    var carBrand by remember { mutableStateOf("") }
    var carModel by remember { mutableStateOf("") }
    var carYear by remember { mutableStateOf("") }
    var carEngine by remember { mutableStateOf("") }
    var carFuel by remember { mutableStateOf("") }
    var carDrivetype by remember { mutableStateOf("") }
    var carSeries by remember { mutableStateOf("") }
    var carGeneration by remember { mutableStateOf("") }

    // Help and registration state is held as MutableState objects rather than delegated vars
    // because the account and registration subcomposables receive the holders and write into them;
    // for example, setting showRegisterDialog.value to true opens the dialog drawn below.
    val showAccountHelp = remember { mutableStateOf(false) }
    val showRegisterDialog = remember { mutableStateOf(false) }
    val regEmail = remember { mutableStateOf("") }
    val regPassword = remember { mutableStateOf("") }
    val regFio = remember { mutableStateOf("") }
    val regTel = remember { mutableStateOf("") }
    val regRegion = remember { mutableStateOf("") }
    val regVin = remember { mutableStateOf("") }
    val regMarkaModel = remember { mutableStateOf("") }
    val regYear = remember { mutableStateOf("") }
    val regMileage = remember { mutableStateOf("") }
    val regKorobka = remember { mutableStateOf("") }
    // Two separate expansion flags keep the gearbox dropdown in the registration form apart from
    // the one in the profile card, so opening one never opens the other.
    val registerKorobkaMenuExpanded = remember { mutableStateOf(false) }
    var profileKorobkaMenuExpanded by remember { mutableStateOf(false) }
    // Shared list of gearbox keys used for the radio list, both dropdowns and the check of whether
    // the stored key is a known one.
    val korobkaValues = Korobka.VALUES

    // Once the gearbox dialog is open and loading has finished, take over the VIN from the prefs
    LaunchedEffect(ui.busy, ui.status, korobkaOpen) {
        // Keyed on busy, status and the dialog flag, so the effect reruns whenever loading ends or
        // the status text changes. The blank check keeps typed text: if prefs.vin was empty when
        // the dialog opened and holds a value on a later run, vin takes it, but once the user has
        // typed anything it is not overwritten.
        if (korobkaOpen && !ui.busy && vin.isBlank()) {
            vin = ui.prefs.vin
        }
    }

    // Local wrapper so the label lookup can be passed as a function reference to the profile card
    // and reused by every label below.
    fun korobkaLabel(key: String): String = Korobka.labelFor(key)

    // Registration signs the user in, so the dialog closes once the screen turns signed in.
    LaunchedEffect(ui.isAuthed) {
        if (ui.isAuthed) showRegisterDialog.value = false
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The top bar sits outside the scrolling column, so only the cards below it scroll.
        SimpleTopBar(title = "Настройки", onBack = onBack)

        // weight(1f) sizes the scrolling column to the space left under the top bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Header ───────────────────────────────────────────────────────
            CarbonCard {
                Text("Настройки приложения", color = AutoIntellexColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            }

            // ── Server ───────────────────────────────────────────────────────
            CarbonCard {
                Text("Сервер", color = AutoIntellexColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Spacer(Modifier.height(10.dp))
                // Each keystroke goes straight to the view model; nothing is stored until
                // Сохранить calls vm.save, and both buttons are disabled while the view model
                // reports busy.
                OutlinedTextField(
                    value = ui.baseUrl,
                    onValueChange = vm::setBaseUrl,
                    label = { Text("Base URL") },
                    singleLine = true,
                    shape = RoundedCornerShape(28.dp),
                    colors = carbonOutlinedFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CarbonButton(text = "Сохранить", onClick = vm::save, enabled = !ui.busy)
                    CarbonButton(text = "Проверить связь", onClick = vm::checkHealth, enabled = !ui.busy)
                }
            }

            CarbonCard {
                // The account card gets the help and register flags plus the email and password
                // holders, and through the flags it opens the dialogs drawn after the column.
                SettingsAccountContent(vm, showAccountHelp, uiState, regEmail, regPassword, showRegisterDialog)
            }

            // The profile card exists only for a signed-in user; it gets the dropdown flag as a
            // value plus a setter lambda, so the expanded state stays owned by this screen.
            if (ui.isAuthed) {
                CarbonCard {
                    Text("Профиль", color = AutoIntellexColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                    Spacer(Modifier.height(10.dp))
                    SettingsProfileCardContent(
                        ui = ui,
                        vm = vm,
                        profileKorobkaMenuExpanded = profileKorobkaMenuExpanded,
                        onKorobkaMenuExpanded = { profileKorobkaMenuExpanded = it },
                        korobkaValues = korobkaValues,
                        korobkaLabel = ::korobkaLabel,
                    )
                }
            }

            CarbonCard {
                Text("Обновления", color = AutoIntellexColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Текущая версия: ${ui.version}",
                    color = AutoIntellexColors.textMuted,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(10.dp))
                CarbonButton(
                    text = if (checkingUpdate) "Проверка…" else "Проверить обновления",
                    onClick = {
                        checkingUpdate = true
                        scope.launch {
                            // The check runs on the screen's coroutine scope. The dialog opens
                            // only when availableVersionCode for the running
                            // BuildConfig.VERSION_CODE is non-null; a null manifest or a null code
                            // leaves updateInfo unchanged, and the button is re-enabled either way
                            // once the call returns.
                            val manifest = AppUpdateController.checkForUpdateNow(context, appState)
                            if (manifest?.availableVersionCode(BuildConfig.VERSION_CODE) != null) updateInfo = manifest
                            checkingUpdate = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !checkingUpdate,
                )
                // Update progress kept in AppState is shown under the button whenever a status is
                // present; the bar appears only when that status carries a progress value,
                // otherwise only the text is shown.
                appState.updateStatus?.let { status ->
                    Spacer(Modifier.height(8.dp))
                    Text(status.text, color = AutoIntellexColors.textPrimary, fontSize = 13.sp)
                    if (status.progress != null) {
                        Spacer(Modifier.height(6.dp))
                        androidx.compose.material3.LinearProgressIndicator(
                            progress = { status.progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = AutoIntellexColors.accent,
                            trackColor = AutoIntellexColors.cardBorder,
                        )
                    }
                }
            }

            // ── Settings actions ──────────────────────────────────
            CarbonCard {
                // Both ABS buttons read their labels from prefs and only call the view model, so a
                // label changes only after the view model emits updated prefs.
                CarbonButton("ABS: ${if (ui.prefs.absExpected) "включён" else "выключен"}", onClick = vm::toggleAbs, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                CarbonButton("Физический ABS-тумблер: ${if (ui.prefs.absToggleInstalled) "установлен" else "не установлен"}", onClick = vm::toggleAbsInstalled, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                // The stored key is read once here so the click handler seeds the dialog with the
                // same value the label shows. Opening copies the key and VIN into the drafts
                // before the flag is set, so each opening starts from prefs for those two; the
                // brand and other car fields are not reset and keep what was typed before.
                val korobkaVal = ui.prefs.korobka
                CarbonButton(
                    text = "КПП: ${korobkaLabel(korobkaVal)}",
                    onClick = {
                        korobkaValue = korobkaVal
                        vin = ui.prefs.vin
                        korobkaOpen = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Нажмите — подтянем данные авто с сервера; КПП выберите вручную в списке.",
                    color = AutoIntellexColors.textMuted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(10.dp))
                // resetToFactory is called and the result dialog is opened in the same tap, so the
                // dialog appears at once rather than after the reset finishes; while the view
                // model is busy the label shows the progress text and the button is disabled.
                CarbonButton(
                    text = if (ui.busy) "Сброс…" else "Сброс к заводским настройкам",
                    onClick = {
                        vm.resetToFactory()
                        confirmOpen = true
                    },
                    enabled = !ui.busy,
                    danger = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            CarbonCard {
                Text("О приложении", color = AutoIntellexColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Spacer(Modifier.height(10.dp))
                Text("Пакет: ${context.packageName}", color = AutoIntellexColors.textMuted, fontSize = 14.sp)
                Text("Версия: ${ui.version}", color = AutoIntellexColors.textMuted, fontSize = 14.sp)
            }

            CarbonCard {
                Text("Статус", color = AutoIntellexColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Spacer(Modifier.height(10.dp))
                // Shows the same ui.status text that is printed at the foot of the column, as a
                // short toast read at the moment of the tap.
                CarbonButton(
                    text = "Показать статус",
                    onClick = { Toast.makeText(context, ui.status, Toast.LENGTH_SHORT).show() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // ── Car data section ──────────────────────────────────────────────
            if (ui.isAuthed) {
                CarbonCard {
                    Text("Данные автомобиля", color = AutoIntellexColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("VIN: ${ui.prefs.vin}", color = AutoIntellexColors.textMuted, fontSize = 14.sp)
                    // Unlike the gearbox button above, which labels any stored key, this line
                    // shows a dash when the stored key is not one of Korobka.VALUES.
                    val korobkaKnown = ui.prefs.korobka in korobkaValues
                    Text(
                        "КПП: ${if (korobkaKnown) korobkaLabel(ui.prefs.korobka) else "—"}",
                        color = AutoIntellexColors.textMuted,
                        fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Sign-out takes two steps: the first button only sets logoutOpen, which swaps
                    // it for a Выйти/Отмена row; vm.logout runs only from Выйти, and both choices
                    // clear the flag.
                    if (logoutOpen) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CarbonButton(
                                text = "Выйти",
                                onClick = {
                                    vm.logout()
                                    logoutOpen = false
                                },
                                danger = true,
                            )
                            Spacer(Modifier.width(8.dp))
                            CarbonButton(text = "Отмена", onClick = { logoutOpen = false })
                        }
                    } else {
                        CarbonButton(
                            text = "Выйти из аккаунта",
                            onClick = { logoutOpen = true },
                            enabled = !ui.busy,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            // Last item of the scrolling column, so the latest status text is visible after
            // scrolling to the end.
            Text(ui.status, color = AutoIntellexColors.textMuted, fontSize = 13.sp)
        }
    }

    // Information dialog opened from the account card; tapping outside and tapping Понятно both
    // just clear its flag.
    if (showAccountHelp.value) {
        AlertDialog(
            onDismissRequest = { showAccountHelp.value = false },
            confirmButton = {
                TextButton(onClick = { showAccountHelp.value = false }) { Text("Понятно") }
            },
            title = { Text("Зачем аккаунт") },
            text = {
                Text(
                    "Без входа приложение работает как гость.\n" +
                        "С аккаунтом ваши диалоги с ИИ закрепляются за вами и видны во вкладках чата.\n" +
                        "Профиль (ФИО, телефон, регион, авто) хранится на сервере.",
                )
            },
        )
    }

    if (showRegisterDialog.value) {
        // Tapping outside closes the dialog only while the view model is idle, so the form stays
        // open during a pending request; after a successful sign-in the isAuthed effect above
        // closes it instead.
        Dialog(onDismissRequest = { if (!ui.busy) showRegisterDialog.value = false }) {
            Surface(color = AutoIntellexColors.surfaceCard, shape = RoundedCornerShape(16.dp)) {
                // The registration form gets every field holder, its dropdown flag, the view
                // model, the dialog flag and uiState, so it can edit the drafts, submit through
                // the view model and close itself.
                SettingsScreenRegisterContent(
                    regEmail, regPassword, regFio, regTel, regRegion, regVin, regMarkaModel, regYear, regMileage, regKorobka,
                    registerKorobkaMenuExpanded, korobkaValues, vm, showRegisterDialog, uiState,
                )
            }
        }
    }

    // ── Factory reset result ─────────────────────────────────────────────────
    if (confirmOpen) {
        // Opened as soon as the reset button sets confirmOpen; both ways out only clear the flag.
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            confirmButton = {
                TextButton(onClick = { confirmOpen = false }) { Text("OK") }
            },
            title = { Text("Сброс к заводским настройкам") },
            text = { Text("Настройки возвращены к заводским.") },
        )
    }

    // ── КПП: список вариантов ────────────────────────────
    if (korobkaOpen) {
        // As with registration, tapping outside is ignored while the view model is busy, so the
        // dialog stays open until the work ends.
        Dialog(onDismissRequest = { if (!ui.busy) korobkaOpen = false }) {
            // Opened with "Данные авто" the card is taller than the screen, so it scrolls.
            CarbonCard(Modifier.verticalScroll(rememberScrollState())) {
                Text("КПП", color = AutoIntellexColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Spacer(Modifier.height(10.dp))
                // One row per key in Korobka.VALUES; tapping the row or its radio button sets the
                // draft, and a row is marked when its key equals the draft.
                korobkaValues.forEach { value ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { korobkaValue = value }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = korobkaValue == value, onClick = { korobkaValue = value })
                        Spacer(Modifier.width(8.dp))
                        Text(korobkaLabel(value), color = AutoIntellexColors.textPrimary, fontSize = 16.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Shows or hides the extra car fields; editOpen is not reset when the dialog
                // closes, so the next opening shows the fields in the same state.
                CarbonButton(
                    text = if (editOpen) "Скрыть данные авто" else "Данные авто",
                    onClick = { editOpen = !editOpen },
                    modifier = Modifier.fillMaxWidth(),
                )
                if (editOpen) {
                    OutlinedTextField(value = vin, onValueChange = { vin = it }, label = { Text("VIN") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = carBrand, onValueChange = { carBrand = it }, label = { Text("Марка") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = carModel, onValueChange = { carModel = it }, label = { Text("Модель") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = carYear, onValueChange = { carYear = it }, label = { Text("Год") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = carEngine, onValueChange = { carEngine = it }, label = { Text("Двигатель") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = carFuel, onValueChange = { carFuel = it }, label = { Text("Топливо") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = carDrivetype, onValueChange = { carDrivetype = it }, label = { Text("Привод") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = carSeries, onValueChange = { carSeries = it }, label = { Text("Серия") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = carGeneration, onValueChange = { carGeneration = it }, label = { Text("Поколение") }, modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(10.dp))
                // Sends the draft gearbox key and the nine car fields to saveCarData in this fixed
                // order and closes the dialog right away, without waiting for the save.
                CarbonButton(
                    text = if (ui.busy) "Сохранение…" else "Сохранить",
                    onClick = {
                        vm.saveCarData(korobkaValue, vin, carBrand, carModel, carYear, carEngine, carFuel, carDrivetype, carSeries, carGeneration)
                        korobkaOpen = false
                    },
                    enabled = !ui.busy,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    // A mandatory manifest cannot be dismissed: outside taps are ignored and there is no Позже
    // button, so the dialog stays for as long as updateInfo is set. An optional update can be
    // closed either way, which clears updateInfo. A failed download leaves updateInfo set, so the
    // dialog remains for another try.
    updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { if (!info.mandatory) updateInfo = null },
            title = { Text("Доступна версия ${info.versionName}") },
            text = { Text(info.releaseNotes) },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // A failed download (HTTP error, no body) is reported, as on the start
                            // screen, instead of ending the app; the dialog stays for another try.
                            runCatching { AppUpdateController.downloadAndInstall(context as ComponentActivity, appState, info) }
                                .onFailure { withContext(Dispatchers.Main) { Toast.makeText(context, "Ошибка обновления: ${it.message}", Toast.LENGTH_LONG).show() } }
                        }
                    },
                ) { Text("Обновить") }
            },
            dismissButton = if (!info.mandatory) {
                { TextButton(onClick = { updateInfo = null }) { Text("Позже") } }
            } else {
                // A null dismissButton leaves the mandatory dialog with Обновить as its only
                // button.
                null
            },
        )
    }
}
