/*
 * Diagnostics request screen: form fields, voice dictation into the problem text, repair history
 * from text or a picked file, and submission through DiagnosticsSubmitAction. Form values live in
 * MutableStates that are passed by reference to helpers, which write results such as status,
 * history items and transcription back into them. File and network work runs on Dispatchers.IO in
 * lifecycleScope, and transcribeIntoProblem switches to Main before touching state. Voice follows
 * a fixed order: a permission request, start, then Stop, which releases the recorder and sends
 * voiceFile for transcription.
 */
package ru.renlanor.app.ui.screens

import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.Korobka
import ru.renlanor.app.net.RepairHistoryItem
import ru.renlanor.app.ui.components.carbonOutlinedFieldColors
import ru.renlanor.app.ui.components.carbonPrimaryButtonColors
import ru.renlanor.app.ui.shell.SimpleTopBar
import ru.renlanor.app.ui.theme.AutoIntellexColors
import ru.renlanor.app.vm.ChatUiState

/**
 * Заявка на диагностику: данные авто, коробка, описание проблемы (можно надиктовать), история
 * ремонтов (текстом или файлом) и заметки. Отправка открывает чат с заявкой и ответом ИИ.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsScreen(appState: AppState, onChat: () -> Unit, onSettings: () -> Unit) {
    val ctx = LocalContext.current
    // The screen's back-stack entry outlives the composition while the chat is open, so a request
    // started here keeps running after the chat opens.
    val scope = LocalLifecycleOwner.current.lifecycleScope
    // rememberSaveable keeps the text fields, statuses and session id across configuration
    // changes; the menu flag, parsed history items and all voice state use plain remember and
    // start again after recreation.
    val vin = rememberSaveable { mutableStateOf("") }
    val markaModel = rememberSaveable { mutableStateOf("") }
    val year = rememberSaveable { mutableStateOf("") }
    val mileage = rememberSaveable { mutableStateOf("") }
    val korobka = rememberSaveable { mutableStateOf("") }
    val korobkaMenuExpanded = remember { mutableStateOf(false) }
    val problem = rememberSaveable { mutableStateOf("") }
    val notes = rememberSaveable { mutableStateOf("") }
    val historyText = rememberSaveable { mutableStateOf("") }
    val historyStatus = rememberSaveable { mutableStateOf("Файл истории не загружен.") }
    val historyItems = remember { mutableStateOf<List<RepairHistoryItem>>(emptyList()) }
    val status = rememberSaveable { mutableStateOf("") }
    val sessionId = rememberSaveable { mutableStateOf("") }
    val voiceStatus = remember { mutableStateOf("Голос: готов") }
    var isRecording by remember { mutableStateOf(false) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var voiceFile by remember { mutableStateOf<File?>(null) }
    var pendingStartRecording by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition from appState.chatBusy, so helpers receive the busy flag as
    // of the latest recomposition.
    val voiceUi = ChatUiState(busy = appState.chatBusy)

    // As the view models do when they start: a session id and the API client from the saved base URL.
    LaunchedEffect(Unit) {
        appState.ensureSessionId(ctx)
        appState.ensureApi(ctx)
    }

    // GetContent delivers null when the picker is cancelled, so only a chosen uri starts parsing
    // on the IO dispatcher.
    val pickHistoryFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) { parseHistoryFile(appState, ctx, uri, historyStatus, historyItems) }
        }
    }
    // Recording starts here only if requestStartVoice set pendingStartRecording before asking; the
    // flag is cleared on every result, so a later grant starts nothing by itself. Delegated locals
    // can't be assigned from another function, hence the setter lambdas.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            voiceStatus.value = "Голос: нет доступа к микрофону"
        } else if (pendingStartRecording) {
            startRecording(ctx, isRecording, voiceUi, { isRecording = it }, { voiceStatus.value = it }, recorder, { recorder = it }, { voiceFile = it })
        }
        pendingStartRecording = false
    }
    // The lambda reads recorder each time it is called, so it yields the recorder current at that
    // moment, not the one seen in this composition.
    ReleaseRecorderOnLeave { recorder }

    Column(modifier = Modifier.fillMaxSize()) {
        // No onBack is passed, so the bar shows no Back button.
        SimpleTopBar("Диагностика", onOpenSettings = onSettings)
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DiagnosticsField(vin, "VIN")
            DiagnosticsField(markaModel, "Марка/модель")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DiagnosticsField(year, "Год", Modifier.weight(0.65f))
                DiagnosticsField(mileage, "Пробег, км", Modifier.weight(1f))
            }
            // Options come from Korobka.VALUES; the expanded flag uses plain remember, so the menu
            // is closed again after recreation.
            ExposedDropdownMenuBox(
                expanded = korobkaMenuExpanded.value,
                onExpandedChange = { korobkaMenuExpanded.value = it },
            ) {
                DropdownMenuBoxContent(korobka, korobkaMenuExpanded, Korobka.VALUES)
            }
            DiagnosticsField(problem, "Описание проблемы", singleLine = false)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Without an API factory only a status is shown and no microphone permission is
                // asked; otherwise requestStartVoice gets setters for every piece of voice state
                // it may change.
                Button(
                    onClick = {
                        if (appState.apiFactory == null) {
                            scope.launch { showVoiceUnavailableStatus(voiceStatus) }
                        } else {
                            requestStartVoice(
                                ctx, micPermission, voiceUi, isRecording, { isRecording = it }, { voiceStatus.value = it },
                                { voiceFile = it }, recorder, { recorder = it }, { pendingStartRecording = it },
                            )
                        }
                    },
                    enabled = !isRecording,
                    colors = carbonPrimaryButtonColors(),
                ) { StartVoiceContent() }
                // Recorder and flag are cleared before stop, so the two buttons swap at once; stop
                // and release sit in separate try blocks so a throwing stop still lets release
                // run, and MediaRecorder.stop throws when nothing valid was recorded. voiceFile is
                // read at click time for the IO job.
                Button(
                    onClick = {
                        val r = recorder
                        recorder = null
                        isRecording = false
                        voiceStatus.value = "Голос: распознаём..."
                        try { r?.stop() } catch (_: Exception) {}
                        try { r?.release() } catch (_: Exception) {}
                        scope.launch(Dispatchers.IO) { transcribeIntoProblem(appState, ctx, voiceFile, problem, voiceStatus) }
                    },
                    enabled = isRecording,
                    colors = carbonPrimaryButtonColors(),
                ) { StopVoiceContent() }
            }
            Text(voiceStatus.value, color = AutoIntellexColors.textMuted, fontSize = 12.sp)
            HistorySection(historyText, pickHistoryFile, historyStatus)
            NotesSection(notes)
            // The states themselves, not their values, are passed, so the action reads current
            // input and can write status and sessionId back; the button needs a non-blank problem
            // and a chat that isn't busy.
            Button(
                onClick = {
                    scope.launch(Dispatchers.IO) {
                        DiagnosticsSubmitAction(
                            ctx, appState, status, vin, markaModel, year, mileage, historyItems, historyText,
                            problem, notes, korobka, onChat, sessionId,
                        ).submit()
                    }
                },
                enabled = problem.value.isNotBlank() && !appState.chatBusy,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(40.dp),
                colors = carbonPrimaryButtonColors(),
            ) { Text("Отправить заявку") }
            // An empty status takes no space at all.
            if (status.value.isNotEmpty()) {
                Text(status.value, color = AutoIntellexColors.textMuted, fontSize = 13.sp)
            }
            Button(
                onClick = onChat,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(40.dp),
                colors = carbonPrimaryButtonColors(),
            ) { Text("Открыть чат") }
        }
    }
}

/**
 * The default modifier is fillMaxWidth; a caller's weight modifier replaces it. Multi-line fields
 * open at three lines.
 */
@Composable
private fun DiagnosticsField(
    state: MutableState<String>,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = modifier,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        shape = RoundedCornerShape(28.dp),
        colors = carbonOutlinedFieldColors(),
    )
}

/** Отправляет запись голоса на распознавание; текст дописывается к описанию проблемы. */
private suspend fun transcribeIntoProblem(
    appState: AppState,
    ctx: android.content.Context,
    file: File?,
    problem: MutableState<String>,
    voiceStatus: MutableState<String>,
) {
    // withContext returns the block's Unit, which the early return passes on; without a factory
    // the user sees a status and no request is built.
    val factory = appState.apiFactory ?: return withContext(Dispatchers.Main) { stopRecordingNoApiStatus(voiceStatus) }
    // A null file, a read that throws and an empty file all end the same way, with the unreadable
    // status.
    val bytes = runCatching { file?.readBytes() }.getOrNull()?.takeIf { it.isNotEmpty() }
        ?: return withContext(Dispatchers.Main) { stopRecordingUnreadableStatus(voiceStatus) }
    // Sent as multipart field "file" named voice.m4a with type audio/mp4.
    val part = MultipartBody.Part.createFormData("file", "voice.m4a", bytes.toRequestBody("audio/mp4".toMediaType()))
    // Takes the first token value and trims it, so " abc " becomes "Bearer abc", while a blank
    // token gives a null auth.
    val auth = appState.accessTokenFlow(ctx).first().trim().takeIf { it.isNotEmpty() }?.let { "Bearer $it" }
    try {
        // Any Exception from the call, or from writing its result on Main, ends in the error
        // status.
        val resp = factory.api.transcribe(auth, part)
        withContext(Dispatchers.Main) { transcribeResultStatus(resp, problem, voiceStatus) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { stopRecordingErrorStatus(e, voiceStatus) }
    }
}
