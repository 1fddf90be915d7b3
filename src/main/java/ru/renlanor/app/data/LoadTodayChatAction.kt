/*
 * Edits preferences so that stored chat JSON is removed and the chat day is set to today.
 */
package ru.renlanor.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class LoadTodayChatAction(
    private val state: AppState,
    private val today: String,
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.remove(state.KEY_CHAT_JSON)
        // Overwrites any previous day, and a repeated call with the same day still clears the
        // chat.
        prefs[state.KEY_CHAT_DAY] = today
    }
}
