/*
 * Preference-edit callback that stores new tokens and a new session id, discards the saved chat
 * JSON and resets the chat session id list.
 */
package ru.renlanor.app.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

private class SetTokensSyncEdit(
    private val state: AppState,
    private val accessToken: String,
    private val refreshToken: String,
    private val newSid: String,
) : suspend (androidx.datastore.preferences.core.MutablePreferences) -> Unit {
    override suspend fun invoke(p: androidx.datastore.preferences.core.MutablePreferences) {
        p[state.KEY_ACCESS_TOKEN] = accessToken
        p[state.KEY_REFRESH_TOKEN] = refreshToken
        p[state.KEY_SESSION_ID] = newSid
        p.remove(state.KEY_CHAT_JSON)
        // Stores the list serialized through chatJson with newSid as its only entry, replacing any
        // earlier ids.
        p[state.KEY_CHAT_SESSION_IDS] =
            chatJson.encodeToString(ListSerializer(String.serializer()), listOf(newSid))
    }
}
