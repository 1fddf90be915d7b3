/*
 * Runs the chat screen: ChatViewModel keeps UI state in a StateFlow and the transcript in
 * appState.chatMessages, sends user input to the chat API and fills in the assistant reply. Dialog
 * tabs merge the active session id, the server's conversations and locally remembered ids, titled
 * by local creation time. A send puts the user turn and a thinking placeholder into the
 * transcript, retries network failures up to three times, and polls the session when the server
 * queues the answer. On a 401 the refresh token is exchanged once and the call repeated; a guest
 * session conflict without auth rotates the session id and retries. The busy flag makes send,
 * switchDialog and startNewDialog return early while one of them runs.
 */
package ru.renlanor.app.vm

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.UnknownHostException
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.net.ApiFactory
import ru.renlanor.app.net.ChatMessageRequest
import ru.renlanor.app.net.ChatResponse
import ru.renlanor.app.net.ConversationItem
import ru.renlanor.app.net.RefreshRequest
import ru.renlanor.app.net.isGuestSessionAuthConflict
import ru.renlanor.app.util.LongRequestWake
import ru.renlanor.app.util.parseChatIsoInstant
import ru.renlanor.app.util.utcIsoNow
import ru.renlanor.app.vm.switchDialog as loadDialog

/**
 * A 24-hour hours:minutes pattern, used only for tab titles.
 */
private val dialogTimeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Builds a tab title from a creation timestamp: an instant that falls at 14:05 local time gives
 * "Текущий • 14:05" for the active dialog and "14:05" otherwise. A null or unparsable timestamp
 * leaves the time empty, giving "Текущий" or "Диалог".
 */
internal fun dialogTitleFromCreatedAt(createdAt: String?, isCurrent: Boolean): String {
    val time = createdAt?.let { parseChatIsoInstant(it)?.atZone(ZoneId.systemDefault()) }
        ?.format(dialogTimeFmt)
        ?.trim()
        ?: ""
    return when {
        time.isNotEmpty() && isCurrent -> "Текущий • $time"
        time.isNotEmpty() -> time
        isCurrent -> "Текущий"
        else -> "Диалог"
    }
}

/**
 * The switchDialog extension in this package relies on the internal members _ui, appState,
 * context, authHeader, refreshIfNeeded and preserveTabsOnly.
 */
class ChatViewModel(
    internal val appState: AppState,
    internal val context: Context
) : ViewModel() {

    /**
     * Every update replaces the whole state with a copy, so observers of ui see each change as a
     * new value.
     */
    internal val _ui = MutableStateFlow(ChatUiState())
    val ui: StateFlow<ChatUiState> = _ui.asStateFlow()

    init {
        viewModelScope.launch {
            // refreshDialogTabs returns without building tabs when the session id is empty, so an
            // id is ensured first.
            appState.ensureSessionIdSync(context)
            // The client must exist before the tabs ask the server for its dialogs.
            appState.ensureApi(context).join()
            refreshDialogTabs()
        }
    }

    fun setInput(v: String) { _ui.value = _ui.value.copy(input = v) }

    /**
     * Blank text is ignored; otherwise it goes on a new line after the trimmed input, so "hello "
     * plus " world" gives "hello\nworld".
     */
    fun appendTranscribedText(text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val current = _ui.value.input.trim()
        _ui.value = _ui.value.copy(
            input = if (current.isNotEmpty()) "$current\n$clean" else clean
        )
    }

    /**
     * Reads the current access token once; a blank token yields null, which callers treat as a
     * guest request.
     */
    internal suspend fun authHeader(): String? =
        appState.accessTokenFlow(context).first().trim().takeIf { it.isNotEmpty() }
            ?.let { "Bearer $it" }

    /**
     * Without a token the server is not asked. A 401 triggers one refresh and retry, and a failure
     * of that retry propagates from inside the catch block. Any other error yields an empty list.
     */
    private suspend fun loadConversations(api: ApiFactory): List<ConversationItem> {
        val authHeader = authHeader() ?: return emptyList()
        return try {
            api.api.conversations(authHeader)
        } catch (e: HttpException) {
            if (e.code() == 401 && refreshIfNeeded(api)) {
                val retryAuthHeader = authHeader() ?: return emptyList()
                api.api.conversations(retryAuthHeader)
            } else {
                emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Tab order is the active id, then server conversations in server order, then cached ids, and
     * distinct keeps first occurrences. With active "a", server ["b","a"] and cached ["c","b"],
     * the tabs are a, b, c. Only server ids carry createdAt, so cached-only tabs are titled
     * "Диалог".
     */
    fun refreshDialogTabs() {
        viewModelScope.launch(Dispatchers.IO) {
            appState.ensureSessionIdSync(context)
            val activeSessionId = appState.sessionIdFlow(context).first().trim()
            if (activeSessionId.isEmpty()) return@launch

            appState.rememberSessionId(context, activeSessionId)
            val cachedSessionIds = appState.knownSessionIds(context)
            val api = appState.apiFactory
            val conversations = if (api != null) loadConversations(api) else emptyList()
            val titlesById = conversations.associateBy { it.id }
            val orderedSessionIds = buildList {
                add(activeSessionId)
                addAll(conversations.map { it.id })
                addAll(cachedSessionIds)
            }.distinct()

            val tabs = orderedSessionIds.map { sessionId ->
                val createdAt = titlesById[sessionId]?.created_at
                ChatDialogTab(
                    sessionId = sessionId,
                    title = dialogTitleFromCreatedAt(createdAt, isCurrent = sessionId == activeSessionId),
                    createdAt = createdAt
                )
            }

            // The state is written on the main dispatcher, as the other writers of _ui do.
            withContext(Dispatchers.Main) {
                _ui.value = _ui.value.copy(dialogTabs = tabs, activeSessionId = activeSessionId)
            }
        }
    }

    /** Tabs keep their order while a dialog loads; only the "current" mark moves to [sid]. */
    internal fun preserveTabsOnly(sid: String): List<ChatDialogTab> =
        _ui.value.dialogTabs.map { it.copy(title = dialogTitleFromCreatedAt(it.createdAt, isCurrent = it.sessionId == sid)) }

    /**
     * Inside the class the call must use the loadDialog alias, because a member named switchDialog
     * would be picked over the extension.
     */
    fun switchDialog(sessionId: String) {
        if (_ui.value.busy) return
        viewModelScope.launch(Dispatchers.IO) { loadDialog(sessionId) }
    }

    /**
     * Returns false when no refresh token is stored or the refresh call throws. On success it
     * stores both returned tokens, and callers then call authHeader again to get the new access
     * token.
     */
    internal suspend fun refreshIfNeeded(api: ApiFactory): Boolean {
        val rt = appState.refreshTokenFlow(context).first().trim()
        if (rt.isEmpty()) return false
        return try {
            val resp = api.api.refresh(RefreshRequest(rt))
            appState.setTokensSync(context, resp.access_token, resp.refresh_token)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun send() {
        val text = _ui.value.input.trim()
        if (text.isEmpty() || _ui.value.busy) return
        val api = appState.apiFactory
        if (api == null) {
            _ui.value = _ui.value.copy(
                status = "API не готово. Откройте Настройки."
            )
            return
        }
        // Input is cleared and busy set synchronously, before the coroutine starts, so a second
        // tap sees busy.
        _ui.value = _ui.value.copy(input = "", status = "", busy = true)
        appState.chatMessages.add(ChatMsg("user", text, utcIsoNow()))
        // The placeholder's index is taken before it is added: with 4 earlier messages the user
        // turn lands at 4 and the placeholder at 5. That slot is later overwritten in place.
        val thinkingIdx = appState.chatMessages.size
        appState.chatMessages.add(ChatMsg("assistant", AppState.THINKING_PLACEHOLDER, null))
        viewModelScope.launch(Dispatchers.IO) {
            // The wake lock covers retries and any async polling, and finally releases it on every
            // path.
            val wake = LongRequestWake.acquire(context)
            try {
                appState.ensureSessionIdSync(context)
                var lastErr: Exception? = null
                var result: Pair<String, Boolean>? = null
                // Later attempts rebuild the API client from the stored base URL.
                for (attempt in 1..3) {
                    try {
                        val api = if (attempt == 1) api else {
                            val baseUrl = appState.baseUrlFlow(context).first()
                            ApiFactory(baseUrl.trim().trimEnd('/'))
                        }
                        result = chatOnce(text, api)
                        break
                    } catch (e: Exception) {
                        lastErr = e
                        if (attempt < 3 && shouldRetry(e)) {
                            // Waits 2500 ms after the first failure and 5000 ms after the second.
                            // A third failure, or any error shouldRetry rejects, is rethrown to
                            // the outer catch.
                            delay(2500L * attempt)
                        } else {
                            throw e
                        }
                    }
                }
                // result is null only if the loop ended without a successful break.
                val (answer, wasAsync) = result ?: throw (lastErr ?: IllegalStateException("Unknown error"))
                withContext(Dispatchers.Main) {
                    // For an async answer, chatOnce has already replaced the whole transcript with
                    // server turns, so the placeholder slot is not written.
                    if (!wasAsync) {
                        val safeAnswer = answer.ifBlank { "ИИ прислал пустой ответ." }
                        appState.chatMessages[thinkingIdx] =
                            ChatMsg("assistant", safeAnswer, utcIsoNow())
                    }
                    _ui.value = _ui.value.copy(busy = false)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    val msg = e.message ?: e.toString()
                    // A message that contains both "read tokens" and "permissions",
                    // case-insensitively, gets a fixed explanation. Other errors show "Ошибка: "
                    // plus the message, and both paths put the error in status.
                    if (msg.contains("read tokens", true) && msg.contains("permissions", true)) {
                        appState.chatMessages[thinkingIdx] =
                            ChatMsg("assistant", "Ошибка токена ИИ (permissions). Подождите немного и отправьте запрос ещё раз или ежедневно — проверьте ключ и лимиты Workers AI.", utcIsoNow())
                    } else {
                        appState.chatMessages[thinkingIdx] =
                            ChatMsg("assistant", "Ошибка: $msg", null)
                    }
                    _ui.value = _ui.value.copy(busy = false, status = "Ошибка: $msg")
                }
            } finally {
                LongRequestWake.release(wake)
            }
        }
    }

    /**
     * Retrofit's HttpException is not an IOException, so HTTP error codes are retried only when
     * the message matches one of these connection phrases.
     */
    private fun shouldRetry(e: Exception): Boolean =
        e is UnknownHostException ||
            e is IOException ||
            e.message?.let { msg ->
                msg.contains("Unable to resolve host", true) ||
                    msg.contains("Failed to connect", true) ||
                    msg.contains("connect timed out", true) ||
                    msg.contains("Software caused connection abort", true) ||
                    msg.contains("connection abort", true)
            } == true

    /**
     * A null header sends the request as a guest. After a successful refresh that still leaves no
     * header, the tokens are cleared and the 401 is rethrown.
     */
    private suspend fun fetchSessionTurns(api: ApiFactory, sessionId: String): List<ChatMsg> {
        val hdr = authHeader()
        return try {
            api.api.chatSession(hdr, sessionId)
        } catch (e: HttpException) {
            if (e.code() == 401) {
                if (refreshIfNeeded(api)) {
                    val authRetry = authHeader()
                    when {
                        authRetry != null -> api.api.chatSession(authRetry, sessionId)
                        else -> {
                            appState.clearTokensSync(context)
                            throw e
                        }
                    }
                } else {
                    throw e
                }
            } else {
                throw e
            }
        }
    }

    /** Poll session until assistant content is no longer the placeholder. */
    private suspend fun pollSessionAfterAsync(api: ApiFactory): List<ChatMsg> {
        // Polls every 2000 ms for at most 3600 rounds, about two hours, before failing with a
        // timeout error.
        var sessionId = appState.sessionIdFlow(context).first().trim()
        for (i in 0 until 3600) {
            if (i > 0) delay(2000)
            val turns = try {
                fetchSessionTurns(api, sessionId)
            } catch (e: HttpException) {
                // A guest conflict is handled only when no access token exists: the session id is
                // rotated and the fetch repeated under the new id.
                if (e.isGuestSessionAuthConflict() && authHeader() == null) {
                    appState.rotateSessionIdAfterGuestConflict(context)
                    sessionId = appState.sessionIdFlow(context).first().trim()
                    fetchSessionTurns(api, sessionId)
                } else {
                    throw e
                }
            }
            // Returns only when the last turn is an assistant message with real content; a
            // trailing user turn keeps polling.
            val lastAssistant = turns.lastOrNull()
            // The same placeholder text that send puts in locally marks an answer still pending.
            if (lastAssistant?.role == "assistant" && lastAssistant.content != AppState.THINKING_PLACEHOLDER) {
                return turns
            }
        }
        error("Превышено время ожидания ответа ИИ.")
    }

    /**
     * Returns the answer text paired with whether it arrived through the async path.
     */
    private suspend fun chatOnce(text: String, api: ApiFactory): Pair<String, Boolean> {
        suspend fun postMessage(sessionId: String): ChatResponse {
            val hdr = authHeader()
            return try {
                api.api.chatMessage(hdr, ChatMessageRequest(session_id = sessionId, message = text))
            } catch (e: HttpException) {
                if (e.code() == 401) {
                    if (refreshIfNeeded(api)) {
                        val authRetry = authHeader()
                        when {
                            authRetry != null -> api.api.chatMessage(
                                authRetry,
                                ChatMessageRequest(session_id = sessionId, message = text)
                            )
                            else -> {
                                appState.clearTokensSync(context)
                                throw e
                            }
                        }
                    } else {
                        throw e
                    }
                } else {
                    throw e
                }
            }
        }

        // The session id is read fresh on each attempt, so a rotation from an earlier attempt is
        // used.
        var sessionId = appState.sessionIdFlow(context).first().trim()
        val r = try {
            postMessage(sessionId)
        } catch (e: HttpException) {
            if (e.isGuestSessionAuthConflict() && authHeader() == null) {
                appState.rotateSessionIdAfterGuestConflict(context)
                sessionId = appState.sessionIdFlow(context).first().trim()
                postMessage(sessionId)
            } else {
                throw e
            }
        }
        // A queued chat is answered later through the session API.
        if (r.async_accepted) {
            val turns = pollSessionAfterAsync(api)
            // The local user turn and placeholder are replaced by the server's turns, which
            // include the finished answer.
            withContext(Dispatchers.Main) {
                appState.chatMessages.clear()
                appState.chatMessages.addAll(turns)
            }
            val lastMsg = turns.lastOrNull()
            val answer = lastMsg?.content ?: ""
            // The answer is returned for the async case too, but send ignores it there.
            return answer to true
        }
        return r.answer to false
    }

    /**
     * A random UUID becomes the current session. The booking flow and transcript are cleared on
     * the main dispatcher, and finally refreshes the tabs on every path.
     */
    fun startNewDialog() {
        if (_ui.value.busy) return
        _ui.value = _ui.value.copy(
            busy = true,
            status = "Создаём новый диалог..."
        )
        viewModelScope.launch(Dispatchers.IO) {
            val wake = LongRequestWake.acquire(context)
            try {
                val newSessionId = UUID.randomUUID().toString()
                appState.setCurrentSessionIdSync(context, newSessionId)
                withContext(Dispatchers.Main) {
                    appState.resetBookingFlow()
                    appState.chatMessages.clear()
                    _ui.value = _ui.value.copy(
                        status = "",
                        busy = false,
                        activeSessionId = newSessionId
                    )
                }
            } finally {
                LongRequestWake.release(wake)
                refreshDialogTabs()
            }
        }
    }

    /**
     * Same as starting a new dialog, including the early return while busy.
     */
    fun reset() {
        startNewDialog()
    }
}
