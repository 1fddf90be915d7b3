/*
 * Forwards each Preferences snapshot downstream as a normalized base URL.
 */
package ru.renlanor.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector для [AppState.baseUrlFlow]: извлекает и нормализует BASE_URL.
 */
internal class BaseUrlFlowCollector(
    private val collector: FlowCollector<String>,
    private val state: AppState,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Uses the built-in default when unset, then strips surrounding whitespace and every
        // trailing slash, so " host/api// " becomes "host/api".
        collector.emit((value[state.KEY_BASE_URL] ?: "https://api.example").trim().trimEnd('/'))
    }
}
