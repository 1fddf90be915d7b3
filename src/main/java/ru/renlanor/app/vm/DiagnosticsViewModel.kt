/*
 * Holds the diagnostics form and runs two network flows against the API factory kept in AppState:
 * uploading a repair-history file for parsing, and starting a diagnostics chat. The form setters
 * and the result handlers in the extension functions all change state through set, which replaces
 * the whole DiagnosticsUiState published on ui. sessionId starts empty and is filled by the init
 * coroutine. Both flows run on the IO dispatcher while holding a LongRequestWake, and they switch
 * to Main to report results. The chat flow builds a DiagnosticsRequest and tries the start call up
 * to three times. If the server accepts the request asynchronously, it polls the session, then
 * hands the answer to startChatSuccess.
 */
package ru.renlanor.app.vm

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.io.InputStream
import java.net.UnknownHostException
import java.time.Year
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.net.ApiFactory
import ru.renlanor.app.net.ChatResponse
import ru.renlanor.app.net.ChatStartRequest
import ru.renlanor.app.net.DiagnosticsRequest
import ru.renlanor.app.net.RefreshRequest
import ru.renlanor.app.net.RepairHistoryItem
import ru.renlanor.app.util.LongRequestWake
import ru.renlanor.app.util.utcIsoNow

// Rough mileage guess: 12 500 km per year of age, counting at most 20 years.
internal fun estimateProbegKmFromYear(year: Int): Int {
    val currentYear = Year.now().value
    // A future year gives age 0, so 0 * 12 500 = 0, which the clamp raises to 1. A car 8 years old
    // gives 100 000. The 20-year cap keeps the product at or below 250 000, so the upper clamp
    // bound is never exceeded.
    val age = (currentYear - year).coerceAtLeast(0)
    val cappedAge = minOf(age, 20)
    return (cappedAge * 12_500).coerceIn(1, 250_000)
}

/**
 * Reads the whole stream and closes it via use. It returns null only when the stream itself is
 * null, and read exceptions propagate to the caller.
 */
internal fun readAllBytes(input: InputStream?): ByteArray? = input?.use { it.readBytes() }

class DiagnosticsViewModel(
    internal val appState: AppState,
    private val context: Context,
) : ViewModel() {
    /**
     * The only mutable copy of the state; every change goes through set.
     */
    private val _ui = MutableStateFlow(DiagnosticsUiState())
    val ui: StateFlow<DiagnosticsUiState> = _ui.asStateFlow()

    /**
     * Used as the session id in chat start and session polling.
     */
    private var sessionId: String = ""

    /**
     * The session id is read only after ensureSessionId and ensureApi have returned.
     */
    init {
        viewModelScope.launch {
            appState.ensureSessionId(context)
            appState.ensureApi(context)
            sessionId = appState.sessionIdFlow(context).first()
        }
    }

    /**
     * Setters store the raw text; trimming, parsing and validation happen later in startChat.
     */
    fun setVin(v: String) = set { it.copy(vin = v) }
    fun setMarkaModel(v: String) = set { it.copy(markaModel = v) }
    fun setYear(v: String) = set { it.copy(year = v) }
    fun setMileage(v: String) = set { it.copy(mileage = v) }
    fun setProblem(v: String) = set { it.copy(problem = v) }
    fun setNotes(v: String) = set { it.copy(notes = v) }
    fun setHistoryText(v: String) = set { it.copy(historyText = v) }

    /**
     * A saved token "  abc " becomes "Bearer abc". With no token saved, callers pass null as the
     * auth header.
     */
    private suspend fun authHeader(): String? {
        val t = appState.accessTokenFlow(context).first().trim()
        if (t.isEmpty()) return null
        return "Bearer $t"
    }

    /**
     * Returns true only if a refresh token exists, the refresh call succeeds and the new pair is
     * stored. Any exception on the way yields false.
     */
    private suspend fun refreshIfNeeded(factory: ApiFactory): Boolean {
        val refresh = appState.refreshTokenFlow(context).first().trim()
        if (refresh.isEmpty()) return false
        return try {
            val r = factory.api.refresh(RefreshRequest(refresh))
            appState.setTokensSync(context, r.access_token, r.refresh_token)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun parseHistoryFile(uri: Uri, contentResolver: ContentResolver) {
        // Without an API factory nothing is launched and only historyStatus changes.
        val factory = appState.apiFactory
        if (factory == null) {
            set { it.copy(historyStatus = "API не готово. Откройте Настройки.") }
            return
        }
        set { it.copy(historyStatus = "Распознаём файл...") }

        viewModelScope.launch(Dispatchers.IO) {
            // Released in finally, so every early return@launch below still releases it.
            val wl = LongRequestWake.acquire(context)
            try {
                val bytes =
                    readAllBytes(contentResolver.openInputStream(uri)) ?: run {
                        withContext(Dispatchers.Main) { parseHistoryFileReadError() }
                        return@launch
                    }
                // The file is sent as opaque bytes under the fixed name history.bin, whatever its
                // real type.
                val reqBody = bytes.toRequestBody("application/octet-stream".toMediaType())
                val part = MultipartBody.Part.createFormData("file", "history.bin", reqBody)

                val resp =
                    try {
                        // Any exception here, including HTTP errors, is shown via
                        // parseRecognitionError, which also clears the item list.
                        factory.api.parseHistory(authHeader = authHeader(), file = part)
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) { parseRecognitionError(e) }
                        return@launch
                    }

                withContext(Dispatchers.Main) { applyHistoryParseResult(resp) }
            } finally {
                LongRequestWake.release(wl)
            }
        }
    }

    /**
     * Validation runs synchronously. The request then runs in the background, and onSuccess is
     * called by startChatSuccess only after the transcript is stored.
     */
    fun startChat(onSuccess: () -> Unit) {
        val factory = appState.apiFactory
        if (factory == null) {
            set { it.copy(status = "API не готово. Откройте Настройки и сохраните Base URL.") }
            return
        }

        // The form is snapshotted once, so edits made while the request runs are not sent.
        val s = _ui.value
        if (s.problem.isBlank()) {
            set { it.copy(status = "Заполните «Описание проблемы».") }
            return
        }

        // busy stays true until startChatSuccess or startChatError clears it.
        set { it.copy(status = "Отправляем...", busy = true) }

        viewModelScope.launch(Dispatchers.IO) {
            val wl = LongRequestWake.acquire(context)
            try {
                val vin =
                    s.vin.trim().takeIf { it.length == 17 && Regex("""^[A-HJ-NPR-Z0-9]{17}$""", RegexOption.IGNORE_CASE).matches(it) }
                        ?: "Не указан"
                val mm = s.markaModel.trim().takeIf { it.isNotEmpty() }
                val year = s.year.trim().toIntOrNull()
                val probegInput = s.mileage.trim()
                // Blank or non-numeric mileage is sent to the server as 0. The transcript label is
                // computed separately below.
                val probegKm = probegInput.toIntOrNull() ?: 0
                // Blank mileage with a positive year uses the estimate: a year four before the
                // current one gives "50000". Non-blank text such as "abc" gives "0".
                val probegForDb =
                    if (probegInput.isBlank()) {
                        if (year != null && year > 0) {
                            estimateProbegKmFromYear(year).toString()
                        } else {
                            "не указан"
                        }
                    } else {
                        probegKm.toString()
                    }

                // Each non-empty form ends with a newline, so the VIN that follows in the
                // transcript starts on its own line.
                val carInfo =
                    when {
                        mm == null && year == null -> ""
                        mm != null && year != null -> "Модель/год: $mm $year\n"
                        mm != null -> "Модель: $mm\n"
                        year != null -> "Год: $year\n"
                        else -> ""
                    }

                // Parsed items take priority. The free text is used only when no items were
                // parsed, and it is wrapped as a single item with only raboty set.
                val history = when {
                    s.historyItems.isNotEmpty() -> s.historyItems
                    s.historyText.trim().isNotEmpty() ->
                        listOf(
                            RepairHistoryItem(
                                raboty = s.historyText.trim(),
                            ),
                        )
                    else -> emptyList()
                }

                // Captured before the first attempt and used as the user message time when the
                // server supplies none.
                val startTimeUtcForDb = utcIsoNow()

                // Blank gearbox text is sent as null and left out of the transcript.
                val korobka = s.korobka.trim().ifEmpty { null }

                val req =
                    DiagnosticsRequest(
                        vin_auto = vin,
                        probeg = probegKm,
                        model = mm,
                        year = year,
                        istoriya_remontov = history,
                        problem_klienta = s.problem.trim(),
                        zametki = s.notes.trim(),
                        korobka = korobka,
                    )

                // Up to 3 attempts; later attempts rebuild the API client from the saved base URL.
                val chatPair =
                    run {
                        // Holds the last failure for the throw after the loop.
                        var lastErr: Exception? = null
                        for (attempt in 1..3) {
                            try {
                                val f =
                                    if (attempt == 1) {
                                        factory
                                    } else {
                                        // Trailing slashes are stripped, so a stored URL ending in
                                        // "//" loses both.
                                        ApiFactory(appState.baseUrlFlow(context).first().trim().trimEnd('/'))
                                    }
                                return@run chatStartOnce(req, f)
                            } catch (e: Exception) {
                                lastErr = e
                                // Backoff grows linearly: 2500 ms after attempt 1 and 5000 ms
                                // after attempt 2. A failure on attempt 3, or any non-retryable
                                // error, reports through startChatError and ends the coroutine.
                                if (attempt < 3 && shouldRetry(e)) {
                                    delay(2500L * attempt)
                                } else {
                                    withContext(Dispatchers.Main) { startChatError(e) }
                                    return@launch
                                }
                            }
                        }
                        throw lastErr ?: IllegalStateException("Unknown error")
                    }

                // The second value is null when the server answered synchronously; otherwise it is
                // the polled message list.
                val answerText = chatPair.first
                val asyncMessages = chatPair.second
                withContext(Dispatchers.Main) {
                    startChatSuccess(
                        korobka = korobka,
                        polledTurns = asyncMessages,
                        requestStartIso = startTimeUtcForDb,
                        modelYearLine = carInfo,
                        vinAuto = vin,
                        probegLabel = probegForDb,
                        uiState = s,
                        answer = answerText,
                        onSuccess = onSuccess,
                    )
                }
            } finally {
                LongRequestWake.release(wl)
            }
        }
    }

    /**
     * UnknownHostException is an IOException, and IOException also covers socket timeouts. The
     * message checks therefore matter only for other types: an HttpException for status 500 is
     * retried only if its message contains one of these phrases.
     */
    private fun shouldRetry(e: Exception): Boolean {
        if (e is UnknownHostException || e is IOException) return true
        val msg = e.message ?: return false
        return listOf(
            "Unable to resolve host",
            "Failed to connect",
            "connect timed out",
            "Software caused connection abort",
            "connection abort",
        ).any { msg.contains(it, ignoreCase = true) }
    }

    /**
     * Handles a 401 with one refresh and one retry. If the refresh fails, the original exception
     * is rethrown. If no access token remains after the refresh, the tokens are cleared before
     * rethrowing.
     */
    private suspend fun fetchChatSession(factory: ApiFactory): List<ChatMsg> {
        val h = authHeader()
        return try {
            factory.api.chatSession(authHeader = h, sessionId = sessionId)
        } catch (he: HttpException) {
            if (he.code() != 401) throw he
            if (!refreshIfNeeded(factory)) throw he
            val h2 = authHeader()
            if (h2 == null) {
                appState.clearTokensSync(context)
                throw he
            }
            factory.api.chatSession(authHeader = h2, sessionId = sessionId)
        }
    }

    // Polls the session every 2 s until the assistant's final answer appears.
    private suspend fun pollSessionAfterAsync(factory: ApiFactory): List<ChatMsg> {
        val maxPolls = 3600
        // Each pass after the first waits 2000 ms, so 3600 polls take about 7200 s (roughly two
        // hours) plus request time before giving up.
        for (i in 0 until maxPolls) {
            if (i > 0) delay(2000L)
            // A network exception here escapes to the retry loop in startChat, which then repeats
            // the whole start request, not just the poll.
            val list = fetchChatSession(factory)
            val last = list.lastOrNull()
            // A trailing user message or the thinking placeholder keeps polling going.
            if (last != null &&
                "assistant" == last.role &&
                AppState.THINKING_PLACEHOLDER != last.content
            ) {
                return list
            }
        }
        // Its message matches no phrase in shouldRetry, so it ends in startChatError without a
        // retry.
        throw IllegalStateException("Превышено время ожидания ответа ИИ.")
    }

    /**
     * Returns the answer with null for a synchronous reply, or the last assistant text with the
     * full polled list after asynchronous acceptance.
     */
    private suspend fun chatStartOnce(
        req: DiagnosticsRequest,
        factory: ApiFactory,
    ): Pair<String, List<ChatMsg>?> {
        // Sends with whatever access token is current; the 401 path below retries once with the
        // refreshed one.
        suspend fun postOnce(): ChatResponse {
            val h = authHeader()
            return factory.api.chatStart(authHeader = h, body = ChatStartRequest(session_id = sessionId, diagnostics = req))
        }
        val resp =
            try {
                postOnce()
            } catch (he: HttpException) {
                if (he.code() != 401) throw he
                if (!refreshIfNeeded(factory)) throw he
                val h2 = authHeader()
                if (h2 == null) {
                    appState.clearTokensSync(context)
                    throw he
                }
                factory.api.chatStart(authHeader = h2, body = ChatStartRequest(session_id = sessionId, diagnostics = req))
            }
        // When async_accepted is false, resp.answer already holds the reply and no polling
        // happens.
        if (!resp.async_accepted) {
            return Pair(resp.answer, null)
        }
        val msgs = pollSessionAfterAsync(factory)
        // The text is empty if the last message is not from the assistant.
        val lastAssistant = msgs.lastOrNull()?.takeIf { "assistant" == it.role }
        val txt = lastAssistant?.content ?: ""
        return Pair(txt, msgs)
    }

    /**
     * Background results reach this only through withContext(Dispatchers.Main), because the read
     * and the write of _ui.value are separate steps.
     */
    internal fun set(block: (DiagnosticsUiState) -> DiagnosticsUiState) {
        _ui.value = block(_ui.value)
    }
}
