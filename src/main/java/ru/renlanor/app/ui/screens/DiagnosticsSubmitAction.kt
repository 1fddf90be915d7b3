/*
 * Builds a diagnostics request from the screen's Compose states, posts it to the chat-start
 * endpoint and hands the AI answer or an error back to the UI. submit wraps submitInner in
 * LongRequestWake acquire and release. submitInner checks and formats the inputs, shows the
 * request text through sendChatStart, then calls callStart, which retries once after a 401 token
 * refresh. When the server accepts the job asynchronously, pollStartSession reads the session
 * turns every two seconds through fetchSessionTurnsForStart until an assistant turn appears. The
 * session id sits in a shared Ref, so a rotation after a guest conflict reaches every later
 * request and is copied into sessionIdState.
 */
package ru.renlanor.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import retrofit2.HttpException
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.net.ApiFactory
import ru.renlanor.app.net.ChatStartRequest
import ru.renlanor.app.net.DiagnosticsRequest
import ru.renlanor.app.net.RefreshRequest
import ru.renlanor.app.net.RepairHistoryItem
import ru.renlanor.app.net.isGuestSessionAuthConflict
import ru.renlanor.app.util.LongRequestWake
import ru.renlanor.app.vm.estimateProbegKmFromYear

/**
 * Отправка заявки на диагностику и ожидание ответа ИИ.
 */
internal class DiagnosticsSubmitAction(
    private val context: Context,
    private val appState: AppState,
    private val statusState: MutableState<String>,
    private val vinState: MutableState<String>,
    private val markaModelState: MutableState<String>,
    private val yearState: MutableState<String>,
    private val mileageState: MutableState<String>,
    private val historyItemsState: MutableState<List<RepairHistoryItem>>,
    private val historyTextState: MutableState<String>,
    private val problemState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val korobkaState: MutableState<String>,
    private val onOpenChat: () -> Unit,
    private val sessionIdState: MutableState<String>,
) {
    suspend fun submit() {
        // The release sits in finally, so it runs even if submitInner throws or the coroutine is
        // cancelled.
        val wake = LongRequestWake.acquire(context)
        try {
            submitInner()
        } finally {
            LongRequestWake.release(wake)
        }
    }

    private suspend fun submitInner() {
        val api = appState.apiFactory
        // Without an API factory, nothing is sent and the status is set on the main dispatcher.
        if (api == null) {
            withContext(Dispatchers.Main) { setApiNotReadyStatus(statusState) }
            return
        }
        val vin = vinState.value.trim()
        // The character class leaves out I, O and Q, and IGNORE_CASE also admits lower case; a
        // 16-character or otherwise invalid VIN is sent as "Не указан".
        val vinPattern = Regex("^[A-HJ-NPR-Z0-9]{17}$", RegexOption.IGNORE_CASE)
        val vinValue = if (vin.length == 17 && vinPattern.matches(vin)) vin else "Не указан"
        val modelValue = markaModelState.value.trim().ifEmpty { null }
        val yearValue = yearState.value.trim().toIntOrNull()
        val probegInput = mileageState.value.trim()
        // Blank or non-numeric mileage is sent to the server as 0, while probegLine below handles
        // blank input separately.
        val probegValue = probegInput.toIntOrNull() ?: 0
        val historyItems = historyItemsState.value
        val historySingle = historyTextState.value.trim()
        // The itemized history list wins; the free-text field is used, as a single item's raboty,
        // only when the list is empty.
        val historyList = when {
            historyItems.isNotEmpty() -> historyItems
            historySingle.isNotEmpty() -> listOf(RepairHistoryItem(raboty = historySingle))
            else -> emptyList()
        }
        val problemValue = problemState.value.trim()
        val notesValue = notesState.value.trim()
        val korobkaValue = korobkaState.value.trim().ifEmpty { null }
        val req = DiagnosticsRequest(
            vin_auto = vinValue,
            probeg = probegValue,
            model = modelValue,
            year = yearValue,
            istoriya_remontov = historyList,
            problem_klienta = problemValue,
            zametki = notesValue,
            korobka = korobkaValue
        )
        val yearTxt = yearValue?.toString() ?: ""
        val korobkaLine = if (korobkaValue != null) "\nТрансмиссия: $korobkaValue" else ""
        // Example: model "Lada Vesta" and year 2015 give "Модель/год: Lada Vesta 2015\n"; with
        // only the year the header is "Год: 2015\n".
        val carHeaderLine = if (modelValue != null && yearTxt.isNotEmpty()) {
            "Модель/год: $modelValue $yearTxt\n"
        } else if (modelValue != null) {
            "Модель: $modelValue\n"
        } else if (yearTxt.isNotEmpty()) {
            "Год: $yearTxt\n"
        } else {
            ""
        }
        // Blank input with a positive year shows estimateProbegKmFromYear(year); blank input with
        // no year or year 0 shows "не указан"; non-numeric input shows "0", matching probegValue.
        val probegLine = if (probegInput.isBlank()) {
            if (yearValue != null && yearValue > 0) estimateProbegKmFromYear(yearValue).toString() else "не указан"
        } else {
            probegValue.toString()
        }
        // This is only the text shown in the chat; the server receives the structured req.
        val requestText = "Заявка клиента:\n${carHeaderLine}${vinValue}\nПробег: $probegLine$korobkaLine\nОписание: $problemValue"
        withContext(Dispatchers.Main) {
            sendChatStart(appState, requestText, onOpenChat, statusState)
        }
        var authHeader = appState.accessTokenFlow(context).first().trim().takeIf { it.isNotEmpty() }?.let { "Bearer $it" }
        // A mutable holder, so that callStart and the polling helpers read the session id even
        // after a rotation replaces it.
        val sessionRef = Ref.ObjectRef<String>().apply {
            element = appState.sessionIdFlow(context).first().trim()
        }
        val answer = try {
            val resp = try {
                callStart(api, authHeader, sessionRef, req, appState, context)
            } catch (first: HttpException) {
                // Rotation and a single retry happen only for a guest request, one without a
                // token; any other HTTP error, or a second failure, goes to the outer catch.
                if (!first.isGuestSessionAuthConflict() || authHeader != null) throw first
                appState.rotateSessionIdAfterGuestConflict(context)
                sessionRef.element = appState.sessionIdFlow(context).first().trim()
                withContext(Dispatchers.Main) {
                    setSessionId(sessionRef.element, sessionIdState)
                }
                callStart(api, authHeader, sessionRef, req, appState, context)
            }
            // A synchronous reply carries the answer directly; otherwise the answer must be polled
            // from the session.
            if (!resp.async_accepted) {
                resp.answer
            } else {
                pollStartSession(
                    appState = appState,
                    context = context,
                    api = api,
                    sessionRef = sessionRef,
                    sessionIdState = sessionIdState
                )
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                applyChatError(e, appState, statusState)
            }
            return
        }
        withContext(Dispatchers.Main) {
            applyChatAnswer(appState, answer, statusState)
        }
    }

    /** При 401 обновляем access-токен по refresh-токену. */
    private suspend fun refreshIfNeededForFactory(
        appState: AppState,
        context: Context,
        api: ApiFactory
    ): Boolean {
        // Returns false without a network call when no refresh token is stored.
        val refresh = appState.refreshTokenFlow(context).first().trim()
        if (refresh.isEmpty()) return false
        return try {
            // Any failure of the refresh call, not only an HTTP one, yields false, so callers
            // rethrow their original 401.
            val tokens = api.api.refresh(RefreshRequest(refresh))
            appState.setTokensSync(context, tokens.access_token, tokens.refresh_token)
            true
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun fetchSessionTurnsForStart(
        api: ApiFactory,
        sessionRef: Ref.ObjectRef<String>,
        appState: AppState,
        context: Context,
        sessionIdState: MutableState<String>,
        authHeader: String?
    ): List<ChatMsg> {
        try {
            return api.api.chatSession(authHeader, sessionRef.element)
        } catch (e: HttpException) {
            // After a successful refresh the session is read once more with the new token; an
            // error on that retry propagates unchanged.
            if (e.code() == 401 && refreshIfNeededForFactory(appState, context, api)) {
                val auth2 = appState.accessTokenFlow(context).first().trim().takeIf { it.isNotEmpty() }?.let { "Bearer $it" }
                return api.api.chatSession(auth2, sessionRef.element)
            }
            if (e.isGuestSessionAuthConflict() && authHeader == null) {
                appState.rotateSessionIdAfterGuestConflict(context)
                sessionRef.element = appState.sessionIdFlow(context).first().trim()
                withContext(Dispatchers.Main) {
                    sessionIdState.value = sessionRef.element
                }
                // The accepted job stays in the old session, which the fresh one lacks: polling ends
                // with the conflict below instead of waiting out its two hours.
            }
            throw e
        }
    }

    /** Опрос сессии до ответа ИИ (до ~2 часов). */
    private suspend fun pollStartSession(
        appState: AppState,
        context: Context,
        api: ApiFactory,
        sessionRef: Ref.ObjectRef<String>,
        sessionIdState: MutableState<String>
    ): String {
        // The first poll runs at once and the other 3599 each wait 2 s, so about 7198 s, close to
        // two hours, not counting request time.
        val maxPolls = 3600
        repeat(maxPolls) { idx ->
            if (idx > 0) delay(2000)
            // The token is re-read on each poll, so a refresh made by an earlier poll carries
            // over.
            val authHeader = appState.accessTokenFlow(context).first().trim().takeIf { it.isNotEmpty() }?.let { "Bearer $it" }
            val list = fetchSessionTurnsForStart(
                api = api,
                sessionRef = sessionRef,
                appState = appState,
                context = context,
                sessionIdState = sessionIdState,
                authHeader = authHeader
            )
            val last = list.lastOrNull()
            // A trailing assistant turn that still holds the placeholder means the reply is
            // pending, so polling goes on.
            if (last?.role == "assistant" && last.content != AppState.THINKING_PLACEHOLDER) {
                return last.content
            }
        }
        // The timeout text is returned as an ordinary answer, so applyChatAnswer shows it rather
        // than applyChatError.
        return "Превышено время ожидания ответа ИИ."
    }

    private suspend fun callStart(
        api: ApiFactory,
        authHeader: String?,
        sessionRef: Ref.ObjectRef<String>,
        req: DiagnosticsRequest,
        appState: AppState,
        context: Context
    ) = try {
        api.api.chatStart(authHeader, ChatStartRequest(session_id = sessionRef.element, diagnostics = req))
    } catch (e: HttpException) {
        // Only a 401 leads to a refresh attempt; if the refresh fails, the original exception is
        // rethrown.
        if (e.code() != 401) throw e
        if (!refreshIfNeededForFactory(appState, context, api)) throw e
        // The retry uses the newly stored access token, not the header passed in.
        val nextAuth = appState.accessTokenFlow(context).first().trim().takeIf { it.isNotEmpty() }?.let { "Bearer $it" }
        api.api.chatStart(nextAuth, ChatStartRequest(session_id = sessionRef.element, diagnostics = req))
    }
}
