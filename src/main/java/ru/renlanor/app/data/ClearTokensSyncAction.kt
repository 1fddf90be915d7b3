package ru.renlanor.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Action для clearTokensSync(): удаляет токены и историю чата,
 * задаёт новый session ID и делает его единственным в списке session IDs.
 */
internal class ClearTokensSyncAction(
    private val state: AppState,
    private val newSid: String,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.remove(state.KEY_ACCESS_TOKEN)
        prefs.remove(state.KEY_REFRESH_TOKEN)
        prefs.set(state.KEY_SESSION_ID, newSid)
        prefs.remove(state.KEY_CHAT_JSON)
        // Overwrites any stored ID list with a JSON array holding only newSid. Earlier session IDs
        // are dropped, not merged, together with the chat history.
        prefs.set(
            state.KEY_CHAT_SESSION_IDS,
            chatJson.encodeToString(ListSerializer(String.serializer()), listOf(newSid)),
        )
    }
}
