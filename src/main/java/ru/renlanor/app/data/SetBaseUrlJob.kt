/*
 * Persists a base URL, then swaps the shared ApiFactory for one built from it.
 */
package ru.renlanor.app.data

import android.content.Context

import androidx.datastore.preferences.core.edit

import ru.renlanor.app.net.ApiFactory

private class SetBaseUrlJob(
    private val context: Context,
    private val state: AppState,
    private val cleaned: String,
) {
    suspend fun run() {
        context.dataStore.edit { it[state.KEY_BASE_URL] = cleaned }
        // Skipped if the edit throws.
        state.apiFactory = ApiFactory(cleaned)
    }
}
