/*
 * Edits preferences so that the stored chat day is today and any stored chat JSON is removed.
 */
package ru.renlanor.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class EnsureChatDayAction(
    private val state: AppState,
    private val today: String,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[state.KEY_CHAT_DAY] = today
        // Runs even when the stored day already equals today, so the chat is always cleared.
        prefs.remove(state.KEY_CHAT_JSON)
    }
}
