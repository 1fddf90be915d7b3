/*
 * Holds the app's shared state: settings and session data persisted in one preferences DataStore,
 * plus in-memory Compose state for the chat and the booking flow. Token and session_id changes
 * made by login, logout and guest-conflict rotation are serialized by tokenMutex. A new session or
 * a logout also clears the chat and resets the booking state. The API client is rebuilt on a
 * background IO scope from the stored base URL. Chat history is saved together with the
 * device-local date and is restored only on that same day. Top-level extensions normalize chat
 * message timestamps.
 */
package ru.renlanor.app.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.renlanor.app.net.ApiFactory
import ru.renlanor.app.util.parseChatIsoInstant
import ru.renlanor.app.util.utcIsoNow
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/** Центральное состояние: DataStore + фабрика API. */
class AppState {
    /**
     * SupervisorJob keeps the scope alive when one launched coroutine fails, so later background
     * writes and API rebuilds still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    var apiFactory: ApiFactory? = null
        internal set
    /**
     * Used by setTokensSync, clearTokensSync and rotateSessionIdAfterGuestConflict, so that their
     * token and session_id writes do not interleave.
     */
    private val tokenMutex = Mutex()

    internal val KEY_BASE_URL = stringPreferencesKey("base_url")
    internal val KEY_SESSION_ID = stringPreferencesKey("session_id")
    internal val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")
    internal val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")

    /** История чата на текущий календарный день (по часовому поясу устройства). */
    internal val KEY_CHAT_DAY = stringPreferencesKey("chat_history_day")
    internal val KEY_CHAT_JSON = stringPreferencesKey("chat_messages_json")
    internal val KEY_CHAT_SESSION_IDS = stringPreferencesKey("chat_session_ids_json")

    /**
     * A missing key maps to an empty string, so callers test emptiness rather than null.
     */
    fun baseUrlFlow(context: Context): Flow<String> = context.dataStore.data.map { it[KEY_BASE_URL].orEmpty() }
    fun sessionIdFlow(context: Context): Flow<String> = context.dataStore.data.map { it[KEY_SESSION_ID].orEmpty() }
    fun accessTokenFlow(context: Context): Flow<String> = context.dataStore.data.map { it[KEY_ACCESS_TOKEN].orEmpty() }
    fun refreshTokenFlow(context: Context): Flow<String> = context.dataStore.data.map { it[KEY_REFRESH_TOKEN].orEmpty() }

    /** Записывает токены в DataStore в фоне, без смены `session_id`. */
    fun setTokens(context: Context, accessToken: String, refreshToken: String) {
        // Fire-and-forget: the function returns before the write happens. Callers that must read
        // the new tokens right away should call setTokensSync instead.
        scope.launch {
            setTokensSync(context, accessToken, refreshToken, newSessionAfterLogin = false)
        }
    }

    /**
     * Записывает токены под [tokenMutex]; при [newSessionAfterLogin] также задаёт новый `session_id`
     * и сбрасывает чат и запись.
     */
    suspend fun setTokensSync(
        context: Context,
        accessToken: String,
        refreshToken: String,
        newSessionAfterLogin: Boolean = false,
    ) {
        tokenMutex.withLock {
            if (newSessionAfterLogin) {
                // The new session id is written in the same edit as the tokens, so all three
                // values are stored in one transaction.
                val fresh = UUID.randomUUID().toString()
                context.dataStore.edit { prefs ->
                    prefs[KEY_ACCESS_TOKEN] = accessToken
                    prefs[KEY_REFRESH_TOKEN] = refreshToken
                    prefs[KEY_SESSION_ID] = fresh
                }
                // The in-memory reset runs inside the lock, after the edit has completed.
                chatMessages.clear()
                resetBookingFlow()
            } else {
                context.dataStore.edit { prefs ->
                    prefs[KEY_ACCESS_TOKEN] = accessToken
                    prefs[KEY_REFRESH_TOKEN] = refreshToken
                }
            }
        }
    }

    fun clearTokens(context: Context) {
        scope.launch {
            clearTokensSync(context)
        }
    }

    /**
     * Выход: удаляет токены и задаёт новый `session_id`, затем очищает чат и запись.
     */
    suspend fun clearTokensSync(context: Context) {
        // The session id is replaced, not just cleared, so a logged-out user continues under a
        // fresh id.
        tokenMutex.withLock {
            val fresh = UUID.randomUUID().toString()
            context.dataStore.edit { prefs ->
                prefs.remove(KEY_ACCESS_TOKEN)
                prefs.remove(KEY_REFRESH_TOKEN)
                prefs[KEY_SESSION_ID] = fresh
            }
        }
        // Unlike setTokensSync, this resets the chat and booking state after the lock has been
        // released.
        chatMessages.clear()
        resetBookingFlow()
    }

    /** Задаёт новый `session_id` после конфликта гостевой сессии. */
    suspend fun rotateSessionIdAfterGuestConflict(context: Context) {
        tokenMutex.withLock {
            val fresh = UUID.randomUUID().toString()
            context.dataStore.edit { prefs ->
                prefs[KEY_SESSION_ID] = fresh
            }
            // Unlike login and logout, this rotation also records the new id in the known-ids list
            // while still holding the lock.
            rememberSessionId(context, fresh)
        }
    }

    suspend fun ensureSessionIdSync(context: Context) {
        // The stored value is trimmed, so a blank value is treated as missing and gets replaced by
        // a new UUID.
        val current = sessionIdFlow(context).first().trim()
        if (current.isNotEmpty()) {
            rememberSessionId(context, current)
            return
        }
        val fresh = UUID.randomUUID().toString()
        context.dataStore.edit { prefs ->
            prefs[KEY_SESSION_ID] = fresh
        }
        rememberSessionId(context, fresh)
    }

    suspend fun setCurrentSessionIdSync(context: Context, sid: String) {
        val clean = sid.trim()
        if (clean.isEmpty()) return
        context.dataStore.edit { prefs ->
            prefs[KEY_SESSION_ID] = clean
        }
        rememberSessionId(context, clean)
    }

    suspend fun knownSessionIds(context: Context): List<String> {
        // Stored as a JSON array of strings; this reads a single snapshot of the preferences.
        val raw = context.dataStore.data.first()[KEY_CHAT_SESSION_IDS]
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON yields an empty list instead of an exception. Entries are trimmed, and
        // blank entries are dropped.
        return runCatching {
            chatJson.decodeFromString(ListSerializer(String.serializer()), raw)
        }.getOrDefault(emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    suspend fun rememberSessionId(context: Context, sid: String, maxItems: Int = 20) {
        val clean = sid.trim()
        if (clean.isEmpty()) return
        val known = knownSessionIds(context)
        // The newest id goes first and duplicates are removed, keeping the first occurrence.
        // Example: known [b, a] with sid a gives [a, b, a], then [a, b]. The oldest ids beyond
        // maxItems are dropped.
        val next = (listOf(clean) + known)
            .distinct()
            .take(maxItems)
        context.dataStore.edit { prefs ->
            prefs[KEY_CHAT_SESSION_IDS] = chatJson.encodeToString(ListSerializer(String.serializer()), next)
        }
    }

    /**
     * Создаёт [ApiFactory] по сохранённому базовому URL. Пустой или неверный адрес (Retrofit его не
     * принимает) оставляет API неготовым (null), и экраны просят сохранить Base URL в Настройках.
     */
    fun ensureApi(context: Context): Job =
        scope.launch {
            // Reads only the current stored value, not later changes.
            val url = baseUrlFlow(context).first().trim().trimEnd()
            // Any exception from the constructor leaves apiFactory null. Callers can join the
            // returned Job before reading apiFactory.
            apiFactory = runCatching { ApiFactory(url) }.getOrNull()
        }

    fun setBaseUrl(context: Context, url: String) {
        val trimmed = url.trim().trimEnd()
        scope.launch {
            context.dataStore.edit { prefs ->
                prefs[KEY_BASE_URL] = trimmed
            }
            // The URL is stored even when ApiFactory rejects it; in that case apiFactory becomes
            // null.
            apiFactory = runCatching { ApiFactory(trimmed) }.getOrNull()
        }
    }

    fun ensureSessionId(context: Context) {
        scope.launch { ensureSessionIdSync(context) }
    }

    // ------------------- In-memory UI state ---------

    val chatMessages = mutableStateListOf<ChatMsg>()
    /**
     * Changed only through setBusy.
     */
    var chatBusy by mutableStateOf(false)
        private set

    /** Выбранная СТО; null, пока СТО не выбрана. */
    var bookingStoName by mutableStateOf<String?>(null)

    /** Отправлена ли заявка в текущей сессии. */
    var bookingFlowSubmitted by mutableStateOf(false)

    /**
     * recordBookingStoChoice appends rows, pickBookingSlotForCurrentSto updates them, and
     * resetBookingFlow clears them.
     */
    val bookingJournal = mutableStateListOf<BookingJournalRow>()

    /** Ход загрузки обновления (текст и доля 0..1); null, пока загрузки нет. */
    var updateStatus by mutableStateOf<UpdateStatus?>(null)

    /**
     * Called on login with a new session and on logout.
     */
    fun resetBookingFlow() {
        bookingStoName = null
        bookingFlowSubmitted = false
        bookingJournal.clear()
    }

    fun recordBookingStoChoice(sto: String, summary: String) {
        bookingStoName = sto
        // Each call appends a row, so choosing the same СТО twice creates two rows. The row starts
        // with an empty time, which is filled in later when a slot is picked. The summary is cut
        // to at most 160 characters.
        bookingJournal.add(
            BookingJournalRow(
                at = "",
                sto = sto,
                summary = summary.trim().take(160),
                status = "В журнале",
            ),
        )
    }

    /** Записывает выбранный слот в последнюю строку того же СТО со статусом «В журнале». */
    fun pickBookingSlotForCurrentSto(
        weekStartISO: String,
        dayIndex: Int,
        startMin: Int,
        endMin: Int,
        humanAt: String,
    ) {
        // Does nothing if no СТО is selected or if no row matches. Example: rows [A, B, A], all
        // with status «В журнале», and the selected СТО A give idx 2.
        val sto = bookingStoName ?: return
        val idx = bookingJournal.indexOfLast { it.sto == sto && it.status == "В журнале" }
        if (idx < 0) return
        val row = bookingJournal[idx]
        // Assigning a copy through the index makes the snapshot list register the change, so
        // observers recompose.
        bookingJournal[idx] =
            row.copy(
                at = humanAt,
                weekStartISO = weekStartISO,
                dayIndex = dayIndex,
                startMin = startMin,
                endMin = endMin,
            )
    }

    fun markBookingSubmitted() {
        bookingFlowSubmitted = true
    }

    fun setBusy(v: Boolean) {
        chatBusy = v
    }

    /**
     * Подгружает историю, только если сохранённая дата совпадает с сегодняшней; иначе очищает UI и хранилище (новый день).
     * Если [ChatMsg] с [THINKING_PLACEHOLDER] остался последним — помечаем обрывом.
     */
    suspend fun loadTodayChatOrClear(context: Context) {
        // Uses the device's default zone and ISO format (yyyy-MM-dd), so crossing local midnight
        // counts as a new day.
        val day = todayString()
        val prefs = context.dataStore.data.first()
        val savedDay = prefs[KEY_CHAT_DAY]
        val json = prefs[KEY_CHAT_JSON]

        if (savedDay == day) {
            // On the same day with no saved JSON, the in-memory chat is left untouched.
            if (json.isNullOrBlank()) return
            // If decoding fails, the result is an empty list, which still clears the visible chat.
            val list = runCatching {
                chatJson.decodeFromString(ListSerializer(ChatMsg.serializer()), json)
            }.getOrDefault(emptyList())
            chatMessages.clear()
            chatMessages.addAll(sanitizeStalledThinking(list))
        } else {
            // This branch also covers the case where no day was ever saved. It stamps today's
            // date, so later calls on the same day take the restore path.
            chatMessages.clear()
            context.dataStore.edit { p ->
                p.remove(KEY_CHAT_JSON)
                p[KEY_CHAT_DAY] = day
            }
        }
    }

    /**
     * Always stamps today's date, so persisting after midnight moves the saved history to the new
     * day.
     */
    suspend fun persistChatMessages(context: Context, messages: List<ChatMsg>) {
        val day = todayString()
        context.dataStore.edit { p ->
            p[KEY_CHAT_DAY] = day
            p[KEY_CHAT_JSON] = chatJson.encodeToString(ListSerializer(ChatMsg.serializer()), messages)
        }
    }

    suspend fun ensureChatDayAndClearIfNeeded(context: Context) {
        val day = todayString()
        val prefs = context.dataStore.data.first()
        // If no day was ever saved, this returns without stamping one, unlike
        // loadTodayChatOrClear.
        val savedDay = prefs[KEY_CHAT_DAY] ?: return
        if (savedDay == day) return
        chatMessages.clear()
        context.dataStore.edit { p -> p.remove(KEY_CHAT_JSON); p[KEY_CHAT_DAY] = day }
    }

    private fun todayString(): String {
        val zone = ZoneId.systemDefault()
        return LocalDate.now(zone).toString()
    }

    private fun sanitizeStalledThinking(messages: List<ChatMsg>): List<ChatMsg> {
        if (messages.isEmpty()) return messages
        val last = messages.last()
        // Only a trailing assistant placeholder is replaced; placeholders earlier in the list are
        // left as they are.
        if (last.role != "assistant" || last.content != THINKING_PLACEHOLDER) return messages
        // The placeholder is swapped for a notice stamped with the current time, so it sorts after
        // earlier messages.
        return messages.dropLast(1) + ChatMsg(
            role = "assistant",
            content =
                "Ожидание ответа прервалось (например, экран был выключен). Отправьте сообщение ещё раз.",
            createdAt = utcIsoNow(),
        )
    }

    companion object {
        /** Текст-заглушка, пока ассистент готовит ответ. */
        const val THINKING_PLACEHOLDER: String = "ИИ думает..."
    }
}

data class UpdateStatus(val text: String, val progress: Float?)

/**
 * The preferencesDataStore delegate keeps a single DataStore per process for the file name
 * "renlanor".
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "renlanor")

/** Общий [Json] для сериализации чата в DataStore. */
internal val chatJson = Json {
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode. encodeDefaults writes
     * default-valued fields too, so the stored history contains every field.
     */
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Когда сервер не прислал дату — проставляем время на клиенте в UTC, ISO8601. */
fun ChatMsg.withFallbackTimestampFromServer(): ChatMsg {
    // A non-blank server timestamp is always kept. Only real assistant replies get a client-side
    // time.
    if (!createdAt.isNullOrBlank()) return this
    if (role != "assistant" || content == AppState.THINKING_PLACEHOLDER) return this
    return copy(createdAt = utcIsoNow())
}

/**
 * Время ответа ИИ должно быть строго позже сообщения пользователя.
 * У заглушки «ИИ думает...» время сбрасывается.
 */
fun ChatMsg.ensureAssistantTimestampAfterUser(previousUser: ChatMsg?): ChatMsg {
    if (role != "assistant") return this
    // The placeholder always loses its timestamp, whatever previousUser holds.
    if (content == AppState.THINKING_PLACEHOLDER) return copy(createdAt = null)
    // The message is returned unchanged when there is no preceding user message, when its time is
    // blank, or when it cannot be parsed.
    val uTs = previousUser?.takeIf { it.role == "user" }?.createdAt?.takeIf { it.isNotBlank() } ?: return this
    val uInst = parseChatIsoInstant(uTs) ?: return this
    val aInst = createdAt?.let { parseChatIsoInstant(it) }
    if (aInst != null && aInst.isAfter(uInst)) return this
    var out = Instant.now()
    // Example: user at 10:00:00Z and assistant time missing or 09:59Z. If the current time is not
    // after 10:00:00Z, the result is 10:00:00.001Z. Instant.toString writes ISO-8601 in UTC.
    if (!out.isAfter(uInst)) {
        out = uInst.plusMillis(1)
    }
    return copy(createdAt = out.toString())
}
