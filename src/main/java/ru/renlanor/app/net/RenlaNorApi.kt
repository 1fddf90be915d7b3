/*
 * Declares the backend endpoints as suspending Retrofit calls, instantiated by ApiFactory. Health
 * and the three auth calls send no Authorization header, and every later call takes the raw header
 * value. Each path begins with '/', so Retrofit resolves it from the host root and drops any path
 * prefix in the base URL. Failed HTTP statuses surface as exceptions from the suspending call.
 */
package ru.renlanor.app.net

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import ru.renlanor.app.data.ChatMsg

interface RenlaNorApi {
    @GET("/health")
    suspend fun health(): HealthResponse

    @POST("/auth/register")
    suspend fun register(@Body req: RegisterRequest): TokenResponse

    @POST("/auth/login")
    suspend fun login(@Body req: LoginRequest): TokenResponse

    @POST("/auth/refresh")
    suspend fun refresh(@Body req: RefreshRequest): TokenResponse

    /**
     * authHeader is sent verbatim as the header value, so callers include the scheme prefix; null
     * sends no header.
     */
    @GET("/auth/me")
    suspend fun me(@Header("Authorization") authHeader: String?): MeResponse

    @POST("/auth/profile")
    suspend fun updateProfile(
        @Header("Authorization") authHeader: String?,
        @Body body: UserProfile,
    ): MeResponse

    @POST("/chat/message")
    suspend fun chatMessage(
        @Header("Authorization") authHeader: String?,
        @Body req: ChatMessageRequest,
    ): ChatResponse

    @POST("/chat/start")
    suspend fun chatStart(
        @Header("Authorization") authHeader: String?,
        @Body body: ChatStartRequest,
    ): ChatResponse

    /**
     * Reset reuses the chat message request body and returns a plain string map rather than a
     * typed response.
     */
    @POST("/chat/reset")
    suspend fun chatReset(
        @Header("Authorization") authHeader: String?,
        @Body req: ChatMessageRequest,
    ): Map<String, String>

    /**
     * The session id travels as a query parameter, and the reply is the session's message list.
     */
    @GET("/chat/session")
    suspend fun chatSession(
        @Header("Authorization") authHeader: String?,
        @Query("session_id") sessionId: String,
    ): List<ChatMsg>

    @GET("/conversations")
    suspend fun conversations(
        @Header("Authorization") authHeader: String?,
    ): List<ConversationItem>

    /**
     * Callers build the Part themselves, including its form field name and file name.
     */
    @Multipart
    @POST("/history/parse")
    suspend fun parseHistory(
        @Header("Authorization") authHeader: String?,
        @Part file: MultipartBody.Part,
    ): HistoryParseResponse

    @Multipart
    @POST("/audio/transcribe")
    suspend fun transcribe(
        @Header("Authorization") authHeader: String?,
        @Part file: MultipartBody.Part,
    ): AudioTranscribeResponse
}
