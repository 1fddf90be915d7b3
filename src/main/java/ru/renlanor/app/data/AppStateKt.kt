package ru.renlanor.app.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import java.time.Instant

import kotlinx.serialization.json.Json

import ru.renlanor.app.util.parseChatIsoInstant
import ru.renlanor.app.util.utcIsoNow

/**
 * The preferencesDataStore delegate keeps a single DataStore per process for the file name
 * "renlanor".
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "renlanor")

/** Общий [Json] для сериализации чата в DataStore. */
internal val chatJson = Json {
    // Stored chat JSON that has extra fields still decodes; defaults are written explicitly.
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Когда сервер не прислал дату — проставляем время на клиенте в UTC, ISO8601. */
fun ChatMsg.withFallbackTimestampFromServer(): ChatMsg {
    if (!createdAt.isNullOrBlank()) return this
    // Only finished assistant replies get a client time; user messages and the "ИИ думает..."
    // placeholder stay as they are.
    if (role != "assistant" || content == "ИИ думает...") return this
    return copy(createdAt = utcIsoNow())
}

/**
 * Время ответа ИИ должно быть строго позже сообщения пользователя.
 * У заглушки «ИИ думает...» время сбрасывается.
 */
fun ChatMsg.ensureAssistantTimestampAfterUser(previousUser: ChatMsg?): ChatMsg {
    if (role != "assistant") return this
    if (content == "ИИ думает...") return copy(createdAt = null)
    // A real user message with a non-blank time is required as the anchor; otherwise the reply is
    // returned unchanged.
    val uTs = previousUser?.takeIf { it.role == "user" }?.createdAt?.takeIf { it.isNotBlank() } ?: return this
    val uInst = parseChatIsoInstant(uTs) ?: return this
    val aInst = createdAt?.let { parseChatIsoInstant(it) }
    if (aInst != null && aInst.isAfter(uInst)) return this
    var out = Instant.now()
    // If the clock is not past the user time, use the user time plus 1 ms, e.g. 12:00:00.000Z
    // gives 12:00:00.001Z.
    if (!out.isAfter(uInst)) {
        out = uInst.plusMillis(1)
    }
    return copy(createdAt = out.toString())
}
