/*
 * Renders the AI chat screen: dialog tabs, the message list, the STO picker and booking journal
 * dialogs, and a text and voice composer, all driven by a ChatViewModel built from AppState. It
 * also cleans assistant replies before display, and builds the booking-submitted notice from the
 * last assistant reply. Voice input runs in a fixed order. requestStartVoice checks the microphone
 * permission and either calls startRecording at once or sets a pending flag that the permission
 * callback consumes. stopRecordingAndTranscribe then stops the recorder, uploads the file as
 * multipart to the transcribe endpoint, and puts the returned text into the input field. The
 * recorder, its output file and the recording flag live in ChatScreen's remembered state and are
 * handed to these top-level helpers as values plus setters.
 */
package ru.renlanor.app.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import ru.renlanor.app.data.AppState
import ru.renlanor.app.ui.KeepScreenOnWhileBusy
import ru.renlanor.app.ui.components.carbonOutlinedFieldColors
import ru.renlanor.app.ui.components.carbonPrimaryButtonColors
import ru.renlanor.app.ui.shell.SimpleTopBar
import ru.renlanor.app.ui.theme.AutoIntellexColors
import ru.renlanor.app.util.LongRequestWake
import ru.renlanor.app.vm.ChatDialogTab
import ru.renlanor.app.vm.ChatUiState
import ru.renlanor.app.vm.ChatViewModel

/**
 * Cuts the action section off an assistant reply. Each pattern runs from its marker to the end of
 * the string, so everything after the first match is dropped. The markers are a ДЕЙСТВИЯ line
 * (plain, bold or a heading) or a bullet with «Записаться». Example: "Итог\n**ДЕЙСТВИЯ**\n-
 * Записаться" becomes "Итог". Every pattern needs a preceding newline, so a marker on the very
 * first line is left alone.
 */
internal fun stripAssistantUiActionsBlock(raw: String): String {
    // Blank input is returned as is, without normalising or trimming.
    if (raw.isBlank()) return raw
    // Normalising CRLF first lets the "\n" anchors in the patterns below match text with Windows
    // line endings.
    var s = raw.replace("\r\n", "\n")
    s = s.replace(
        Regex("""\n\*{0,2}\s*ДЕЙСТВИЯ\*{0,2}[\s\S]*""", RegexOption.IGNORE_CASE),
        ""
    )
    // A separate pattern is needed for heading form, because the first pattern allows only
    // asterisks before the word, not '#'.
    s = s.replace(
        Regex("""\n#{1,3}\s*ДЕЙСТВИЯ\s*[\s\S]*""", RegexOption.IGNORE_CASE),
        ""
    )
    s = s.replace(
        Regex("""\n[•\-\*]\s*«Записаться»[\s\S]*""", RegexOption.IGNORE_CASE),
        ""
    )
    // Trimming before collapsing ensures no trailing blank lines are left where the block was cut.
    s = s.trimEnd()
    s = s.replace(Regex("\n{3,}"), "\n\n")
    return s
}

/**
 * Упрощает текстовый блок ответа ИИ для показа обычным текстом: убирает служебные заголовки
 * о таблицах и заключении, markdown-выделение и маркеры списков.
 */
private fun stripMarkdownForMobileText(raw: String): String {
    if (raw.isBlank()) return raw
    // The whole text is trimmed before splitting, and empty lines are kept as "" so paragraph
    // breaks survive until the final collapse.
    val lines = raw.replace("\r\n", "\n").trim().lines()
    val out = mutableListOf<String>()
    // The pattern is anchored at the start of the trimmed line, so indented headings also count,
    // and because of \s* so does "#tag" with no space.
    val markdownHeaderLine = Regex("^#{1,6}\\s*")
    // The character class also accepts a literal '|', so "1.", "2)" and "3 |" all count as
    // numbered prefixes.
    val numberedHeaderLine = Regex("^\\d+\\s*[\\.|\\)]\\s*")
    var i = 0
    while (i < lines.size) {
        val line = lines[i].trim()
        if (line.isEmpty()) {
            out.add("")
            i++
            continue
        }

        // Heading lines are either dropped, when they contain one of the fixed phrases, or emitted
        // without their '#' prefix. For example, "## Советы" becomes "Советы". The first two
        // checks look at the raw line, and the later ones at the text after the prefix is removed.
        if (markdownHeaderLine.containsMatchIn(line)) {
            if (line.contains("\u0415\u0434\u0438\u043d\u0430\u044f Markdown-\u0442\u0430\u0431\u043b\u0438\u0446\u0430", ignoreCase = true)) {
                i++
                continue
            }
            if (line.contains("\u0422\u0435\u043a\u0441\u0442\u043e\u0432\u043e\u0435 \u0437\u0430\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435", ignoreCase = true)) {
                i++
                continue
            }
            val plainHeader = markdownHeaderLine.replace(line, "").trim()
            if (plainHeader.contains("\u041a\u043e\u0440\u043e\u0442\u043a\u0430\u044f \u0441\u0442\u0440\u043e\u043a\u0430 \u043f\u043e\u0441\u043b\u0435 \u0442\u0430\u0431\u043b\u0438\u0446\u044b", ignoreCase = true)) {
                i++
                continue
            }
            if (plainHeader.contains("\u0415\u0434\u0438\u043d\u0430\u044f Markdown-\u0442\u0430\u0431\u043b\u0438\u0446\u0430", ignoreCase = true)) {
                i++
                continue
            }
            if (plainHeader.contains("\u0422\u0430\u0431\u043b\u0438\u0446\u0430", ignoreCase = true)) {
                i++
                continue
            }
            if (plainHeader.contains("\u0418\u0442\u043e\u0433\u043e", ignoreCase = true)) {
                i++
                continue
            }
            out.add(plainHeader)
            i++
            continue
        }

        // Numbered lines containing these phrases are dropped here. Other numbered lines fall
        // through and are kept with their number, because the bullet stripping below removes only
        // '-', '*' and '•'.
        if (numberedHeaderLine.containsMatchIn(line)) {
            if (
                line.contains("\u0422\u0435\u043a\u0441\u0442\u043e\u0432\u043e\u0435 \u0437\u0430\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435", ignoreCase = true) ||
                line.contains("\u041a\u043e\u0440\u043e\u0442\u043a\u0430\u044f \u0441\u0442\u0440\u043e\u043a\u0430 \u043f\u043e\u0441\u043b\u0435 \u0442\u0430\u0431\u043b\u0438\u0446\u044b", ignoreCase = true) ||
                line.contains("\u0422\u0430\u0431\u043b\u0438\u0446\u0430", ignoreCase = true) ||
                line.contains("\u0418\u0442\u043e\u0433\u043e", ignoreCase = true)
            ) {
                i++
                continue
            }
        }

        // "1) Текстовое заключение ..." в явном виде: не возвращаем в компактный блок.
        if (line.contains("\u0422\u0435\u043a\u0441\u0442\u043e\u0432\u043e\u0435 \u0437\u0430\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435", ignoreCase = true)) {
            i++
            continue
        }
        if (line.contains("\u041a\u043e\u0440\u043e\u0442\u043a\u0430\u044f \u0441\u0442\u0440\u043e\u043a\u0430 \u043f\u043e\u0441\u043b\u0435 \u0442\u0430\u0431\u043b\u0438\u0446\u044b", ignoreCase = true)) {
            i++
            continue
        }
        if (line.contains("\u0415\u0434\u0438\u043d\u0430\u044f Markdown-\u0442\u0430\u0431\u043b\u0438\u0446\u0430", ignoreCase = true)) {
            i++
            continue
        }
        // These checks apply to every remaining line, not only headings, so a phrase anywhere in a
        // sentence drops the whole line.
        if (line.contains("\u0420\u0430\u0437\u0434\u0435\u043b\u0438\u0442\u0435\u043b\u044c:", ignoreCase = true)) {
            i++
            continue
        }
        if (line.contains("\u0417\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a:", ignoreCase = true)) {
            i++
            continue
        }
        if (line.contains("\u0414\u0430\u043b\u0435\u0435 \u0441\u0442\u0440\u043e\u043a\u0438 \u0434\u0430\u043d\u043d\u044b\u0445", ignoreCase = true)) {
            i++
            continue
        }
        if (line.contains("\u0424\u043e\u0440\u043c\u0430\u0442 \u0442\u0430\u0431\u043b\u0438\u0446\u044b", ignoreCase = true)) {
            i++
            continue
        }
        if (line.contains("\u0420\u0430\u0437\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0442\u0430\u0431\u043b\u0438\u0446\u0443", ignoreCase = true)) {
            i++
            continue
        }
        if (line.contains("\u0418\u0442\u043e\u0433\u043e \u043e\u0440\u0438\u0435\u043d\u0442\u0438\u0440", ignoreCase = true)) {
            i++
            continue
        }

        // Strip bold markers, backticks and list bullets from the original line
        val cleaned = lines[i]
            .replace(Regex("\\*\\*(.*?)\\*\\*"), "$1")
            .replace("`", "")
            .replace(Regex("^\\s*[-*•]\\s+"), "")
        // Cleaning starts from the untrimmed line, so indentation stays unless a bullet is
        // removed. Example: "  - **Масло** 5W-30" becomes "Масло 5W-30". Single-asterisk emphasis
        // is not touched.
        out.add(cleaned)
        i++
    }

    // Consecutive empty lines produced above are collapsed to one blank line, and the result is
    // trimmed.
    val joined = out.joinToString("\n")
    return joined.replace("\n{3,}".toRegex(), "\n\n").trim()
}

/**
 * The notice has four parts: a fixed confirmation header with the STO name and planned time, an
 * "Заключение ИИ" section holding the prose of the last assistant reply minus scaffolding lines,
 * and then that reply's tables appended unchanged. partitionMarkdownForTableScroll yields pairs
 * whose second flag marks table blocks, as used here.
 */
internal fun buildBookingSubmittedNotice(stoName: String?, plannedAt: String?, lastAssistantMarkdown: String): String {
    // Only null is replaced by a dash; an empty or blank name is printed as it is.
    val sto = stoName ?: "—"
    // Null and blank both fall back to the "to be clarified by phone" phrase.
    val planned = plannedAt.takeIf { !it.isNullOrBlank() } ?: "время будет уточнено при звонке"
    // The action section is cut first, so action bullets never reach either the prose or the table
    // part of the notice.
    val cleanedLast = stripAssistantUiActionsBlock(lastAssistantMarkdown).trim()
    val tableAndTextBlocks = partitionMarkdownForTableScroll(cleanedLast)
    // Table blocks keep their original order; each is trimmed, and blank ones are dropped.
    val tableBlocks = tableAndTextBlocks
        .filter { it.second }
        .map { it.first.trim() }
        .filter { it.isNotBlank() }
    // Text blocks are rejoined with single newlines; the blank-line collapse below tidies the
    // joins.
    val mdWithoutTables = tableAndTextBlocks
        .filter { !it.second }
        .joinToString("\n") { it.first }
    // Unlike stripMarkdownForMobileText, this filter drops every heading and every numbered line
    // whatever it says, and leaves bold markers and bullets in place. Empty lines are kept so
    // paragraphs stay separated.
    val effectiveMd = mdWithoutTables
        .replace("\r\n", "\n")
        .lines()
        .filter { raw ->
            val t = raw.trim()
            if (t.isEmpty()) return@filter true
            if (t.matches(Regex("^#{1,6}\\s+.*$"))) return@filter false
            // The marker must be followed by whitespace, so "1. Проверить" is dropped but "1.5
            // литра" is kept.
            if (t.matches(Regex("^\\d+\\s*[\\.|\\)]\\s+.*$"))) return@filter false
            if (t.contains("Единая Markdown-таблица", ignoreCase = true)) return@filter false
            if (t.contains("Текстовое заключение", ignoreCase = true)) return@filter false
            if (t.contains("Заключение ИИ", ignoreCase = true)) return@filter false
            // "Таблица" drops a line only together with a colon; "Итого" drops one only when the
            // line ends with a colon. For example, "Итого:" is dropped, while "Итого: 5000 ₽" is
            // kept.
            if (t.contains("Таблица", ignoreCase = true) && t.contains(":", ignoreCase = true)) return@filter false
            if (t.contains("Заголовок", ignoreCase = true)) return@filter false
            if (t.contains("Разделитель", ignoreCase = true)) return@filter false
            if (t.contains("Формат таблицы", ignoreCase = true)) return@filter false
            if (t.contains("Далее строки данных", ignoreCase = true)) return@filter false
            if (t.contains("Развернуть таблицу", ignoreCase = true)) return@filter false
            if (t.contains("Итого", ignoreCase = true) && t.endsWith(":")) return@filter false
            // Removes lines made only of hyphens, such as "---"; a spaced "- - -" is not matched.
            if (t.matches(Regex("^-+$"))) return@filter false
            true
        }
        .joinToString("\n")
        .replace("\n{3,}".toRegex(), "\n\n")
        .trim()
    val tableText = tableBlocks.joinToString("\n\n")
    // An empty prose part is shown as a dash. Tables follow after a blank line only when at least
    // one table block exists.
    return "Заявка передана в выбранный сервис.\n\nСТО: $sto\nЗапланировано: $planned\n\n" +
        "Ожидайте звонок от СТО для подтверждения записи. До подтверждения по телефону время носит предварительный характер.\n\n" +
        "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n\nЗаключение ИИ\n\n${effectiveMd.ifBlank { "—" }}" +
        if (tableText.isNotBlank()) "\n\n$tableText" else ""
}

/**
 * Screen-level state lives here. The view model, the open or closed flags for both dialogs, the
 * composer toggle, and all voice-recording state are held in remember, so they last as long as
 * this composition.
 */
@Composable
fun ChatScreen(appState: AppState, onBack: () -> Unit, onOpenSettings: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The model is created directly and keyed on appState and ctx, so a change in either builds a
    // new ChatViewModel.
    val model = remember(appState, ctx) { ChatViewModel(appState, ctx) }
    val ui by model.ui.collectAsState()
    // The dialog flags are kept as MutableState objects, not just delegates, so child composables
    // can open or close the dialogs through the same state.
    val stoPickerOpen = remember { mutableStateOf(false) }
    var showStoPicker by stoPickerOpen
    val journalOpen = remember { mutableStateOf(false) }
    var showJournal by journalOpen
    var composerExpanded by remember { mutableStateOf(true) }
    var voiceStatus by remember { mutableStateOf("Голос: готов") }
    var isRecording by remember { mutableStateOf(false) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var voiceFile by remember { mutableStateOf<File?>(null) }
    // This flag marks that a permission request came from the voice button, so a grant starts
    // recording only when the user actually asked for it.
    var pendingStartRecording by remember { mutableStateOf(false) }
    // A denial clears the pending flag and reports that there is no microphone access. A grant
    // starts recording only if a start was pending, and clears the flag first.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            pendingStartRecording = false
            voiceStatus = "Голос: нет доступа к микрофону"
        } else if (pendingStartRecording) {
            pendingStartRecording = false
            startRecording(ctx, isRecording, ui, { isRecording = it }, { voiceStatus = it }, recorder, { recorder = it }, { voiceFile = it })
        }
    }
    KeepScreenOnWhileBusy(ui.busy)
    // Passing a lambda makes disposal read the recorder current at that moment, not the one from
    // the first composition.
    ReleaseRecorderOnLeave { recorder }

    Column(modifier = Modifier.fillMaxSize()) {
        SimpleTopBar("Диалог с ИИ", onBack, onOpenSettings)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With no tabs, one placeholder tab with an empty session id is shown. An empty id
                // is never active and never clickable.
                val dialogTabs = if (ui.dialogTabs.isEmpty()) {
                    listOf(ChatDialogTab(sessionId = "", title = "Диалог с ИИ"))
                } else {
                    ui.dialogTabs
                }
                for (t in dialogTabs) {
                    val isActive = t.sessionId.isNotEmpty() && t.sessionId == ui.activeSessionId
                    Box(
                        modifier = Modifier
                            .background(
                                if (isActive) AutoIntellexColors.accentBlue.copy(alpha = 0.25f) else AutoIntellexColors.aiBubble,
                                RoundedCornerShape(18.dp),
                            )
                            .border(
                                1.dp,
                                if (isActive) AutoIntellexColors.borderCyan else AutoIntellexColors.borderCyan.copy(alpha = 0.35f),
                                RoundedCornerShape(18.dp),
                            )
                            .clickable(enabled = t.sessionId.isNotEmpty() && !isActive && !ui.busy) {
                                model.switchDialog(t.sessionId)
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text(
                            t.title,
                            color = AutoIntellexColors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { model.startNewDialog() },
                enabled = !ui.busy,
                shape = RoundedCornerShape(24.dp),
                colors = carbonPrimaryButtonColors(),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                NewDialogButtonContent()
            }
        }
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // toList takes a copy, so the items and indices used in this pass stay consistent even
            // if appState.chatMessages changes meanwhile. No key is given, so items are identified
            // by position.
            val chatMessages = appState.chatMessages.toList()
            itemsIndexed(chatMessages) { index, _ ->
                ChatMessageItem(
                    items = chatMessages,
                    index = index,
                    appState = appState,
                    context = ctx,
                    stoDialogOpen = stoPickerOpen,
                )
            }
        }
        // Opening the journal from the picker clears the picker flag and sets the journal flag in
        // one callback, so the two dialogs are never open at once.
        if (showStoPicker) {
            Dialog(onDismissRequest = { showStoPicker = false }) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = AutoIntellexColors.aiBubble),
                ) {
                    StoDialogContent(
                        appState = appState,
                        onClose = { showStoPicker = false },
                        onOpenJournal = { showStoPicker = false; showJournal = true },
                    )
                }
            }
        }
        // The journal receives its own open flag so it can close itself.
        if (showJournal) {
            Dialog(onDismissRequest = { showJournal = false }) {
                Card(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = AutoIntellexColors.aiBubble),
                ) {
                    JournalBookingContent(
                        appState = appState,
                        context = ctx,
                        journalDialogOpen = journalOpen,
                    )
                }
            }
        }
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    ui.status,
                    modifier = Modifier.weight(1f),
                    color = AutoIntellexColors.textMuted,
                    fontSize = 12.sp,
                )
                TextButton(
                    onClick = { composerExpanded = !composerExpanded },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) {
                    Text(
                        if (composerExpanded) "▼" else "▲",
                        fontSize = 13.sp,
                    )
                }
            }
            if (composerExpanded) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    OutlinedTextField(
                        value = ui.input,
                        onValueChange = { model.setInput(it) },
                        modifier = Modifier.weight(1f),
                        label = { InputFieldLabel() },
                        maxLines = 4,
                        minLines = 1,
                        shape = RoundedCornerShape(40.dp),
                        colors = carbonOutlinedFieldColors(),
                    )
                    // Sending needs input with at least one non-whitespace character, and no
                    // request in progress.
                    Button(
                        onClick = { model.send() },
                        modifier = Modifier.height(56.dp),
                        enabled = ui.input.trim().isNotEmpty() && !ui.busy,
                        shape = RoundedCornerShape(56.dp),
                        colors = carbonPrimaryButtonColors(),
                    ) { SendButtonContent() }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Start is disabled while busy or already recording, and stop is enabled only
                    // while recording. Together they keep the two voice actions mutually
                    // exclusive.
                    Button(
                        onClick = {
                            requestStartVoice(
                                ctx = ctx,
                                launch = launcher,
                                ui = ui,
                                isRecording = isRecording,
                                setRecording = { isRecording = it },
                                setStatus = { voiceStatus = it },
                                setFile = { voiceFile = it },
                                recorder = recorder,
                                setRecorder = { recorder = it },
                                setPending = { pendingStartRecording = it },
                            )
                        },
                        enabled = !ui.busy && !isRecording,
                        shape = RoundedCornerShape(44.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AutoIntellexColors.accentBlue.copy(alpha = 0.35f),
                            contentColor = AutoIntellexColors.textPrimary,
                        ),
                    ) { StartVoiceContent() }
                    Button(
                        onClick = {
                            stopRecordingAndTranscribe(
                                scope = scope,
                                isRecording = isRecording,
                                setRecording = { isRecording = it },
                                setStatus = { voiceStatus = it },
                                recorder = recorder,
                                voiceFile = voiceFile,
                                setRecorder = { recorder = it },
                                ctx = ctx,
                                appState = appState,
                                model = model,
                            )
                        },
                        enabled = isRecording,
                        shape = RoundedCornerShape(44.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = AutoIntellexColors.accentBlue.copy(alpha = 0.35f),
                            contentColor = AutoIntellexColors.textPrimary,
                        ),
                    ) { StopVoiceContent() }
                }
                // Voice status is local screen state, shown separately from the model's ui.status.
                Text(
                    voiceStatus,
                    modifier = Modifier.padding(top = 6.dp),
                    color = AutoIntellexColors.textMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** Первое сообщение пользователя в диалоге ([AppState.chatMessages]), не длиннее 160 символов. */
internal fun firstUserChatSummary(appState: AppState): String {
    // Only messages whose role is exactly "user" qualify; a dash is returned when there are none.
    val u = appState.chatMessages.firstOrNull { it.role == "user" } ?: return "—"
    return u.content.trim().take(160)
}

/** Кнопка под сообщением ИИ: подбор СТО либо отправка заявки. */
@Composable
internal fun ChatBookingActionsRow(
    stoName: String?,
    onChoose: () -> Unit,
    onSend: () -> Unit,
) {
    // A non-null, non-blank STO name selects the send button; otherwise the choose button is
    // shown. Exactly one of the two buttons is ever rendered.
    val selected = !stoName.isNullOrBlank()
    val bookingHint =
        if (selected) {
            "СТО выбрано. При необходимости отправьте заявку."
        } else {
            "Выберите партнёрское СТО. После выбора откроется журнал записи, затем можно отправить заявку."
        }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, AutoIntellexColors.borderCyan.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
            .background(Color(0xFF0A1520), RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Text(
            bookingHint,
            color = AutoIntellexColors.textMuted,
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
        if (stoName != null && stoName.isNotBlank()) {
            Text(
                "Выбрано: $stoName",
                color = AutoIntellexColors.borderCyan,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        if (selected) {
            Button(
                onClick = onSend,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = carbonPrimaryButtonColors(),
            ) { SendRequestButtonContent() }
        } else {
            Button(
                onClick = onChoose,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = carbonPrimaryButtonColors(),
            ) { ChooseStoButtonContent() }
        }
    }
}

/**
 * The text is trimmed before copying, and a short toast confirms the copy on every call.
 */
private fun copyChatMessageToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("ЧатАссистент", text.trim()))
    Toast.makeText(context, "Скопировано в буфер", Toast.LENGTH_SHORT).show()
}

/** Leaving the screen (back, another screen, rotation) ends a running recording and frees the microphone. */
@Composable
internal fun ReleaseRecorderOnLeave(recorder: () -> MediaRecorder?) {
    // With a Unit key the effect is set up once and disposed only when the composable leaves. stop
    // and release are guarded separately, so a failing stop (for example, when not recording)
    // still lets release run.
    DisposableEffect(Unit) {
        onDispose {
            try { recorder()?.stop() } catch (_: Exception) {}
            try { recorder()?.release() } catch (_: Exception) {}
        }
    }
}

/**
 * Splits a reply into table and text blocks, memoised per input string. Table blocks render as
 * Markdown inside a horizontal scroller; other blocks become plain Text after
 * stripMarkdownForMobileText, so Markdown outside tables is not rendered.
 */
@Composable
private fun AiAssistantMarkdown(s: String) {
    val colors = markdownColor(
        text = AutoIntellexColors.textPrimary,
        codeBackground = Color(0xFF0A1520),
        inlineCodeBackground = Color(0xFF152030),
        dividerColor = AutoIntellexColors.borderCyan.copy(alpha = 0.35f),
        tableBackground = Color(0xFF0A1520),
    )
    // Tables are rendered as Markdown with horizontal scroll, the rest as plain text.
    val tableAndTextBlocks = remember(s) { partitionMarkdownForTableScroll(s) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // key(s, index) ties each block's remembered scroll state to its position within this
        // particular reply.
        tableAndTextBlocks.forEachIndexed { index, (block, isTable) ->
            key(s, index) {
                if (isTable) {
                    val tableScroll = rememberScrollState()
                    // The table gets at least 720dp (or the available width plus 260dp)
                    // and is scaled down to 92% (graphicsLayer scale also scales typography and strokes).
                    // The scroll sits on the table, not on the box, so maxWidth is the viewport's width.
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth(),
                    ) {
                        // Example: a viewport 360dp wide gives 720dp; one 800dp wide gives 1060dp.
                        // graphicsLayer scaling applies only at draw time, so the layout width
                        // stays minTableW.
                        val minTableW = when {
                            maxWidth < 720.dp -> 720.dp
                            else -> maxWidth + 260.dp
                        }
                        Markdown(
                            content = block,
                            colors = colors,
                            modifier = Modifier
                                .horizontalScroll(tableScroll)
                                .widthIn(min = minTableW)
                                .graphicsLayer(scaleX = 0.92f, scaleY = 0.92f),
                        )
                    }
                } else {
                    Text(
                        text = stripMarkdownForMobileText(block),
                        modifier = Modifier.fillMaxWidth(),
                        color = AutoIntellexColors.textPrimary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}
/**
 * The deprecation suppression covers the no-argument MediaRecorder constructor used below API 31.
 * State changes are reported back through the setters, and recording is marked as started only
 * after start succeeds.
 */
@Suppress("DEPRECATION")
internal fun startRecording(
    ctx: Context,
    isRecording: Boolean,
    ui: ChatUiState,
    setRecording: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    recorder: MediaRecorder?,
    setRecorder: (MediaRecorder?) -> Unit,
    setFile: (File?) -> Unit,
) {
    // Refuses to start twice, or while a chat request is running.
    if (isRecording || ui.busy) return
    setStatus("Голос: запись...")
    // The same file name in the cache directory is reused, so each recording replaces the previous
    // one, which is deleted first.
    val out = File(ctx.cacheDir, "renlanor_chat_voice.m4a")
    if (out.exists()) out.delete()
    setFile(out)
    // Holding the new instance here lets the catch block release it even though setRecorder has
    // not yet been called.
    var created: MediaRecorder? = null
    try {
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()
        created = r
        try {
            // Falls back to the plain microphone source when the voice-recognition source is
            // rejected.
            r.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
        } catch (_: Exception) { r.setAudioSource(MediaRecorder.AudioSource.MIC) }
        // MediaRecorder requires this order: source, then output format, then encoder and file,
        // then prepare and start.
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // These are preferences of 16 kHz, mono and 32 kbps. A rejected value is ignored and the
        // device default is used.
        try { r.setAudioSamplingRate(16_000) } catch (_: Exception) {}
        try { r.setAudioChannels(1) } catch (_: Exception) {}
        try { r.setAudioEncodingBitRate(32_000) } catch (_: Exception) {}
        r.setOutputFile(out.absolutePath)
        r.prepare()
        r.start()
        setRecorder(r)
        setRecording(true)
    } catch (e: Exception) {
        setStatus("Голос: ошибка записи")
        // Releases the new recorder, or the one passed in if construction itself failed. The state
        // is then reset so the start button is enabled again.
        try { (created ?: recorder)?.release() } catch (_: Exception) {}
        setRecorder(null)
        setRecording(false)
    }
}

/**
 * The recorder is stopped synchronously on the calling thread; the upload runs on the IO
 * dispatcher. Every status update after the upload switches back to Main. On success, the
 * recognised text replaces the input field rather than being sent.
 */
private fun stopRecordingAndTranscribe(
    scope: CoroutineScope,
    isRecording: Boolean,
    setRecording: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    recorder: MediaRecorder?,
    voiceFile: File?,
    setRecorder: (MediaRecorder?) -> Unit,
    ctx: Context,
    appState: AppState,
    model: ChatViewModel,
) {
    if (!isRecording) return
    // State is cleared before stopping, so a second tap returns at the guard and the buttons flip
    // at once.
    setRecording(false)
    setStatus("Голос: распознаём...")
    val r = recorder
    setRecorder(null)
    // stop can throw when no valid audio was captured, for example after an immediate tap. It is
    // guarded separately so release still runs.
    try { r?.stop() } catch (_: Exception) {}
    try { r?.release() } catch (_: Exception) {}
    val f = voiceFile
    // A missing or zero-length file ends here with a status message, and no network call is made.
    if (f == null || !f.exists() || f.length() == 0L) {
        setStatus("Голос: пустая запись")
        return
    }
    scope.launch(Dispatchers.IO) {
        // The wake lock is released in finally, so every early return below also releases it.
        val wake = LongRequestWake.acquire(ctx)
        try {
            val factory = appState.apiFactory
            if (factory == null) {
                withContext(Dispatchers.Main) { setStatus("Сначала укажите адрес API в настройках") }
                return@launch
            }
            // The whole recording is read into memory. The file stays in the cache until the next
            // startRecording deletes it.
            val bytes = try {
                f.readBytes()
            } catch (_: Exception) {
                null
            }
            if (bytes == null) {
                withContext(Dispatchers.Main) { setStatus("Голос: не удалось прочитать запись") }
                return@launch
            }
            // The audio is sent in multipart field "file", named voice.m4a, with type audio/mp4.
            val body = bytes.toRequestBody("audio/mp4".toMediaType())
            val part = MultipartBody.Part.createFormData("file", "voice.m4a", body)
            // Only the first emitted token is used. A blank token sends no Authorization header,
            // because auth is null.
            val token = appState.accessTokenFlow(ctx).first()
            val auth = token.trim().takeIf { it.isNotEmpty() }?.let { "Bearer $it" }
            // Failures map to status texts. HTTP 401 means the session expired; any other HTTP
            // code, for example 500, gives a server error; an IOException means no connection;
            // anything else is a recognition error.
            val res = try {
                factory.api.transcribe(auth, part)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    setStatus(
                        when (e) {
                            is HttpException -> if (e.code() == 401) "Сессия истекла. Войдите снова." else "Голос: ошибка сервера"
                            is IOException -> "Голос: нет связи с сервером"
                            else -> "Голос: ошибка распознавания"
                        }
                    )
                }
                return@launch
            }
            withContext(Dispatchers.Main) {
                // Whitespace-only results count as not recognised, and the input is left
                // unchanged.
                val text = res.text.trim()
                if (text.isNotEmpty()) {
                    model.setInput(text)
                    setStatus("Голос: текст вставлен")
                } else {
                    setStatus("Голос: не удалось распознать")
                }
            }
        } finally {
            LongRequestWake.release(wake)
        }
    }
}

/**
 * The entry point for the voice button. It returns when busy, then checks RECORD_AUDIO. If
 * granted, it starts recording at once, and startRecording also guards against an active
 * recording. Otherwise it sets the pending flag before launching the permission request, because
 * the launcher callback in ChatScreen starts recording only when that flag is set.
 */
internal fun requestStartVoice(
    ctx: Context,
    launch: ManagedActivityResultLauncher<String, Boolean>,
    ui: ChatUiState,
    isRecording: Boolean,
    setRecording: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    setFile: (File?) -> Unit,
    recorder: MediaRecorder?,
    setRecorder: (MediaRecorder?) -> Unit,
    setPending: (Boolean) -> Unit,
) {
    if (ui.busy) return
    val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        startRecording(ctx, isRecording, ui, setRecording, setStatus, recorder, setRecorder, setFile)
    } else {
        setPending(true)
        launch.launch(Manifest.permission.RECORD_AUDIO)
    }
}
