package ru.renlanor.app.data

import kotlinx.coroutines.flow.FlowCollector

internal class SessionIdCollector<T>(
    private val downstream: FlowCollector<String>,
    private val state: AppState,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast requires upstream to emit Preferences; a missing session id becomes "".
        val p = value as androidx.datastore.preferences.core.Preferences
        downstream.emit(p[state.KEY_SESSION_ID] ?: "")
    }
}
