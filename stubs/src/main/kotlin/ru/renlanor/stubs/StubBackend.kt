/*
 * The stub backend: a small stand-in for the RenlaNor app's backend server, which cannot be had.
 * It does the real work in memory (accounts, tokens that expire, chat sessions and their owners,
 * repair-history parsing, the update manifest and files) and answers only the endpoints and fields
 * the app calls. Two parts are plain stand-ins: the AI answer is a text computed from the request
 * (it restates the input and numbers the turn), and "speech recognition" returns an upload that is
 * UTF-8 text as the recognised text. Binds 127.0.0.1 only.
 *
 * Start: mvn -q -pl stubs compile exec:java -Dexec.args="--port 8080"
 * Options: --port N (0 = a free port), --async, --async-delay-ms N, --token-ttl-s N,
 *          --update-manifest FILE, --files DIR
 */
package ru.renlanor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

private const val THINKING = "ИИ думает..."

@Serializable
private data class AuthBody(val email: String = "", val password: String = "", val profile: JsonObject? = null)

@Serializable
private data class RefreshBody(val refresh_token: String = "")

@Serializable
private data class MessageBody(val session_id: String = "", val message: String = "")

@Serializable
private data class StartBody(val session_id: String = "", val diagnostics: Diagnostics)

@Serializable
private data class Diagnostics(
    val vin_auto: String = "",
    val probeg: Int = 0,
    val model: String? = null,
    val year: Int? = null,
    val istoriya_remontov: List<JsonObject> = emptyList(),
    val problem_klienta: String = "",
    val zametki: String? = null,
    val korobka: String? = null,
)

@Serializable
internal class Turn(val role: String, var content: String, var created_at: String)

@Serializable
internal data class HistoryItem(val data: String? = null, val probeg: Int? = null, val raboty: String, val servis: String? = null)

private class User(val id: String, val email: String, val password: String, var profile: JsonObject?)

private class Access(val userId: String, var expiresAt: Long)

private class ChatSession(val id: String, var owner: String?, val createdAt: Instant, val seq: Long) {
    val turns = mutableListOf<Turn>()
}

/** An HTTP error answer: status code and the `detail` text. */
private class Fail(val code: Int, val detail: String) : Exception(detail)

class StubBackend(
    private val port: Int = 0,
    @Volatile var asyncMode: Boolean = false,
    @Volatile var asyncDelayMs: Long = 300,
    @Volatile var tokenTtlSeconds: Long = 3600,
    @Volatile var updateManifest: File? = null,
    @Volatile var filesDir: File? = null,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val lock = Any()
    private val users = HashMap<String, User>() // by lower-cased e-mail
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, String>() // refresh token -> user id
    private val sessions = HashMap<String, ChatSession>()
    private var sessionSeq = 0L

    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    private lateinit var timer: ScheduledExecutorService

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StubBackend {
        pool = Executors.newCachedThreadPool()
        timer = Executors.newSingleThreadScheduledExecutor()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        server.executor = pool
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        timer.shutdownNow()
        pool.shutdownNow()
    }

    /** Every access token issued so far becomes expired; refresh tokens stay valid. */
    fun expireAccessTokens() {
        synchronized(lock) { accessTokens.values.forEach { it.expiresAt = 0 } }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val route = "${ex.requestMethod} $path"
            when {
                route == "GET /health" -> sendJson(ex, 200, obj("status" to "ok", "backend" to "stub", "model" to "stub"))
                route == "POST /auth/register" -> register(ex)
                route == "POST /auth/login" -> login(ex)
                route == "POST /auth/refresh" -> refresh(ex)
                route == "GET /auth/me" -> sendJson(ex, 200, synchronized(lock) { me(requireUser(ex)) })
                route == "POST /auth/profile" -> updateProfile(ex)
                route == "POST /chat/start" -> chatStart(ex)
                route == "POST /chat/message" -> chatMessage(ex)
                route == "GET /chat/session" -> chatSession(ex)
                route == "POST /chat/reset" -> chatReset(ex)
                route == "GET /conversations" -> conversations(ex)
                route == "POST /history/parse" -> parseHistory(ex)
                route == "POST /audio/transcribe" -> transcribe(ex)
                route == "GET /app/update" -> sendFile(ex, updateManifest, "application/json; charset=utf-8")
                ex.requestMethod == "GET" && path.startsWith("/app/files/") -> appFile(ex, path.removePrefix("/app/files/"))
                else -> throw Fail(404, "Not Found")
            }
        } catch (f: Fail) {
            sendJson(ex, f.code, obj("detail" to f.detail))
        } catch (e: Exception) {
            sendJson(ex, if (e is IllegalArgumentException) 400 else 500, obj("detail" to (e.message ?: e.toString())))
        }
    }

    // ---- accounts and tokens ----

    private fun register(ex: HttpExchange) {
        val body = readJson<AuthBody>(ex)
        val email = body.email.trim()
        if (email.isEmpty() || body.password.isEmpty()) throw Fail(400, "E-mail и пароль обязательны")
        val tokens = synchronized(lock) {
            if (users.containsKey(email.lowercase())) throw Fail(409, "Пользователь с таким e-mail уже есть")
            val user = User(UUID.randomUUID().toString(), email, body.password, body.profile)
            users[email.lowercase()] = user
            issueTokens(user.id)
        }
        sendJson(ex, 200, tokens)
    }

    private fun login(ex: HttpExchange) {
        val body = readJson<AuthBody>(ex)
        val tokens = synchronized(lock) {
            val user = users[body.email.trim().lowercase()]
            if (user == null || user.password != body.password) throw Fail(401, "Неверный e-mail или пароль")
            issueTokens(user.id)
        }
        sendJson(ex, 200, tokens)
    }

    private fun refresh(ex: HttpExchange) {
        val body = readJson<RefreshBody>(ex)
        val tokens = synchronized(lock) {
            val userId = refreshTokens.remove(body.refresh_token)
                ?: throw Fail(401, "Неизвестный refresh-токен")
            issueTokens(userId)
        }
        sendJson(ex, 200, tokens)
    }

    private fun updateProfile(ex: HttpExchange) {
        val profile = json.parseToJsonElement(readText(ex)) as? JsonObject
            ?: throw Fail(400, "Профиль должен быть объектом JSON")
        val answer = synchronized(lock) {
            val user = requireUser(ex)
            user.profile = profile
            me(user)
        }
        sendJson(ex, 200, answer)
    }

    private fun me(user: User) = obj("id" to user.id, "email" to user.email, "profile" to user.profile)

    private fun issueTokens(userId: String): JsonObject {
        val access = "acc-" + UUID.randomUUID()
        val refresh = "ref-" + UUID.randomUUID()
        accessTokens[access] = Access(userId, System.currentTimeMillis() + tokenTtlSeconds * 1000)
        refreshTokens[refresh] = userId
        return obj("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer")
    }

    /** The user of the Bearer token, null when there is no Authorization header; 401 when it is bad. */
    private fun optionalUser(ex: HttpExchange): User? {
        val header = ex.requestHeaders.getFirst("Authorization")?.trim()
        if (header.isNullOrEmpty()) return null
        if (!header.startsWith("Bearer ", ignoreCase = true)) throw Fail(401, "Нужен заголовок Authorization: Bearer")
        val access = accessTokens[header.substring(7).trim()] ?: throw Fail(401, "Неизвестный токен")
        if (access.expiresAt <= System.currentTimeMillis()) throw Fail(401, "Токен истёк")
        return users.values.first { it.id == access.userId }
    }

    private fun requireUser(ex: HttpExchange): User = optionalUser(ex) ?: throw Fail(401, "Требуется авторизация")

    // ---- chat ----

    /**
     * The session for this caller: 409 when it belongs to another user (or the caller is a guest).
     * Writing to a session (create = true) with a valid token makes it that user's if nobody owns it.
     */
    private fun sessionFor(ex: HttpExchange, sessionId: String, create: Boolean): ChatSession? {
        val user = optionalUser(ex)
        if (sessionId.isBlank()) throw Fail(400, "session_id пуст")
        var session = sessions[sessionId]
        if (session == null) {
            if (!create) return null
            session = ChatSession(sessionId, user?.id, Instant.now().truncatedTo(ChronoUnit.MILLIS), ++sessionSeq)
            sessions[sessionId] = session
        }
        if (session.owner != null && session.owner != user?.id) {
            throw Fail(409, "Нет доступа к авторизованной сессии: войдите под её владельцем или начните новую сессию")
        }
        if (create && session.owner == null && user != null) session.owner = user.id
        return session
    }

    private fun chatStart(ex: HttpExchange) {
        val body = readJson<StartBody>(ex)
        val d = body.diagnostics
        val car = listOfNotNull(d.model?.takeIf { it.isNotBlank() }, d.year?.toString()).joinToString(" ").ifEmpty { "не указан" }
        val gearbox = d.korobka?.takeIf { it.isNotBlank() } ?: "не указана"
        val userText = buildString {
            append("Диагностика. Автомобиль: $car, VIN ${d.vin_auto}. Пробег: ${d.probeg} км. Коробка: $gearbox. ")
            append("Проблема: ${d.problem_klienta}.")
            d.zametki?.takeIf { it.isNotBlank() }?.let { append(" Заметки: $it.") }
            append(" Записей в истории ремонтов: ${d.istoriya_remontov.size}.")
        }
        converse(ex, body.session_id, userText) { n ->
            "Ответ №$n (заглушка ИИ). Автомобиль: $car, VIN ${d.vin_auto}; пробег ${d.probeg} км; " +
                "коробка: $gearbox. Жалоба клиента: «${d.problem_klienta}». " +
                "Учтено записей истории ремонтов: ${d.istoriya_remontov.size}."
        }
    }

    private fun chatMessage(ex: HttpExchange) {
        val body = readJson<MessageBody>(ex)
        converse(ex, body.session_id, body.message) { n -> "Ответ №$n (заглушка ИИ) на ваше сообщение: «${body.message}»." }
    }

    /** Appends the user turn and the assistant turn (or the placeholder that a timer fills in). */
    private fun converse(ex: HttpExchange, sessionId: String, userText: String, answerFor: (Int) -> String) {
        val async = asyncMode
        val (answer, turn) = synchronized(lock) {
            val session = sessionFor(ex, sessionId, create = true)!!
            session.turns += Turn("user", userText, now())
            val answer = answerFor(session.turns.count { it.role == "assistant" } + 1)
            val turn = Turn("assistant", if (async) THINKING else answer, now())
            session.turns += turn
            answer to turn
        }
        if (!async) {
            sendJson(ex, 200, obj("answer" to answer, "async_accepted" to false))
            return
        }
        timer.schedule({
            synchronized(lock) {
                turn.content = answer
                turn.created_at = now()
            }
        }, asyncDelayMs, TimeUnit.MILLISECONDS)
        sendJson(ex, 200, obj("answer" to "", "async_accepted" to true))
    }

    private fun chatSession(ex: HttpExchange) {
        val sessionId = query(ex)["session_id"].orEmpty()
        val turns = synchronized(lock) {
            val session = sessionFor(ex, sessionId, create = false)
            json.encodeToJsonElement(session?.turns?.toList() ?: emptyList())
        }
        sendJson(ex, 200, turns)
    }

    private fun chatReset(ex: HttpExchange) {
        val body = readJson<MessageBody>(ex)
        synchronized(lock) { sessionFor(ex, body.session_id, create = false)?.turns?.clear() }
        sendJson(ex, 200, obj("status" to "ok"))
    }

    private fun conversations(ex: HttpExchange) {
        val list = synchronized(lock) {
            val user = requireUser(ex)
            sessions.values.filter { it.owner == user.id }
                .sortedWith(compareByDescending<ChatSession> { it.createdAt }.thenByDescending { it.seq })
                .map { obj("id" to it.id, "created_at" to it.createdAt.toString()) }
        }
        sendJson(ex, 200, JsonArray(list))
    }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    // ---- files: repair history, "speech recognition", updates ----

    private fun parseHistory(ex: HttpExchange) {
        val text = utf8Text(uploadedFile(ex))
        if (text == null) {
            sendJson(ex, 200, obj("status" to "error", "error" to "Файл не является текстом в UTF-8"))
            return
        }
        val items = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { parseHistoryLine(it) }
        sendJson(ex, 200, obj("status" to "ok", "items" to json.encodeToJsonElement(items)))
    }

    private fun transcribe(ex: HttpExchange) {
        val text = utf8Text(uploadedFile(ex))?.trim()
        val answer = if (text.isNullOrEmpty()) {
            obj("status" to "error", "error" to "Речь не распознана (заглушка распознаёт только текст в UTF-8)")
        } else {
            obj("status" to "ok", "text" to text)
        }
        sendJson(ex, 200, answer)
    }

    private fun uploadedFile(ex: HttpExchange): ByteArray =
        multipartParts(ex.requestHeaders.getFirst("Content-Type"), ex.requestBody.readBytes())["file"]
            ?: throw Fail(400, "Нужна часть multipart/form-data с именем file")

    private fun appFile(ex: HttpExchange, relative: String) {
        val dir = filesDir ?: throw Fail(404, "Not Found")
        val file = File(dir, relative).canonicalFile
        if (!file.path.startsWith(dir.canonicalPath + File.separator)) throw Fail(404, "Not Found")
        sendFile(ex, file, "application/vnd.android.package-archive")
    }

    private fun sendFile(ex: HttpExchange, file: File?, contentType: String) {
        if (file == null || !file.isFile) throw Fail(404, "Not Found")
        send(ex, 200, contentType, file.readBytes())
    }

    // ---- HTTP plumbing ----

    private inline fun <reified T> readJson(ex: HttpExchange): T = try {
        json.decodeFromString<T>(readText(ex))
    } catch (e: kotlinx.serialization.SerializationException) {
        throw Fail(400, "Неверный JSON: ${e.message}")
    }

    private fun readText(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }

    private fun sendJson(ex: HttpExchange, code: Int, body: JsonElement) =
        send(ex, code, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** A JSON object from pairs of a key and a String, Number, Boolean, JsonElement or null. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
    k to when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v as Boolean)
    }
})

/** `дата; пробег; работы; сервис`, or a line without ';' that is the works alone. */
internal fun parseHistoryLine(line: String): HistoryItem {
    if (';' !in line) return HistoryItem(raboty = line)
    val parts = line.split(';').map { it.trim() }
    return HistoryItem(
        data = parts[0].ifEmpty { null },
        probeg = parts.getOrNull(1)?.filter { it.isDigit() }?.toIntOrNull(),
        raboty = parts.getOrNull(2).orEmpty(),
        servis = parts.drop(3).joinToString("; ").ifEmpty { null },
    )
}

/** The bytes as text when they are strict UTF-8 without control characters (other than tabs and line ends). */
internal fun utf8Text(bytes: ByteArray): String? {
    val text = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: java.nio.charset.CharacterCodingException) {
        return null
    }
    if (text.any { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' }) return null
    return text.removePrefix("\uFEFF")
}

/** The parts of a multipart/form-data body by their name; only what the app sends (boundary, name, bytes). */
internal fun multipartParts(contentType: String?, body: ByteArray): Map<String, ByteArray> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType.orEmpty())?.groupValues?.get(1)
        ?: return emptyMap()
    val delimiter = "\r\n--$boundary".toByteArray()
    val parts = HashMap<String, ByteArray>()
    // The first delimiter may open the body without the leading CRLF.
    var pos = body.indexOf("--$boundary".toByteArray(), 0)
    while (pos >= 0) {
        pos += if (body.startsWithAt(delimiter, pos)) delimiter.size else delimiter.size - 2
        if (body.startsWithAt("--".toByteArray(), pos)) break
        pos += 2 // the CRLF after the delimiter
        val headersEnd = body.indexOf("\r\n\r\n".toByteArray(), pos)
        if (headersEnd < 0) break
        val headers = String(body, pos, headersEnd - pos, Charsets.UTF_8)
        val end = body.indexOf(delimiter, headersEnd + 4)
        if (end < 0) break
        Regex("[;\\s]name=\"([^\"]*)\"").find(headers)?.let {
            parts[it.groupValues[1]] = body.copyOfRange(headersEnd + 4, end)
        }
        pos = end
    }
    return parts
}

private fun ByteArray.startsWithAt(prefix: ByteArray, at: Int): Boolean =
    at >= 0 && at + prefix.size <= size && prefix.indices.all { this[at + it] == prefix[it] }

private fun ByteArray.indexOf(sub: ByteArray, from: Int): Int {
    for (i in from..size - sub.size) if (startsWithAt(sub, i)) return i
    return -1
}

fun main(args: Array<String>) {
    val backend = StubBackend(port = option(args, "--port")?.toInt() ?: 8080)
    backend.asyncMode = "--async" in args
    option(args, "--async-delay-ms")?.let { backend.asyncDelayMs = it.toLong() }
    option(args, "--token-ttl-s")?.let { backend.tokenTtlSeconds = it.toLong() }
    option(args, "--update-manifest")?.let { backend.updateManifest = File(it) }
    option(args, "--files")?.let { backend.filesDir = File(it) }
    backend.start()
    println(backend.baseUrl)
    Thread.currentThread().join()
}

private fun option(args: Array<String>, name: String): String? {
    val i = args.indexOf(name)
    return if (i >= 0 && i + 1 < args.size) args[i + 1] else null
}
