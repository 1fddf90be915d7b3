/*
 * Replaces the stored session-ID list with the given list, encoded as a string with chatJson.
 */
package ru.renlanor.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Action для rememberSessionId(): записывает обновлённый список session IDs.
 */
internal class RememberSessionIdAction(
    private val state: AppState,
    private val updated: List<String>,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        // Writes the list exactly as given, with no deduplication or reordering; an empty list is
        // still encoded and stored instead of removing the key.
        prefs[state.KEY_CHAT_SESSION_IDS] = chatJson.encodeToString(
            ListSerializer(String.serializer()),
            updated,
        )
    }
}
