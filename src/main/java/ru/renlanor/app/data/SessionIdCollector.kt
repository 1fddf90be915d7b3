/*
 * Adapts a preferences stream into a string stream: each emitted Preferences snapshot is reduced
 * to its session id and passed downstream.
 */
package ru.renlanor.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SessionIdCollector(
    private val downstream: FlowCollector<String>,
    private val state: AppState,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing session id becomes "".
        downstream.emit(value[state.KEY_SESSION_ID] ?: "")
    }
}
