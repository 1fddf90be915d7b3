/*
 * Preference-edit callback that overwrites the stored session id with a given value and leaves
 * every other key untouched.
 */
package ru.renlanor.app.data

private class RotateSessionIdEdit(
    private val state: AppState,
    private val newSid: String,
) : suspend (androidx.datastore.preferences.core.MutablePreferences) -> Unit {
    override suspend fun invoke(p: androidx.datastore.preferences.core.MutablePreferences) {
        p[state.KEY_SESSION_ID] = newSid
    }
}
