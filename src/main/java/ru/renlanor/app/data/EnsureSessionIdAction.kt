package ru.renlanor.app.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Action для ensureSessionIdSync(): записывает новый session ID.
 */
internal class EnsureSessionIdAction(
    private val state: AppState,
    private val newSid: String,
) {
    /**
     * Unconditionally replaces any existing session ID with newSid.
     */
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[state.KEY_SESSION_ID] = newSid
    }
}
