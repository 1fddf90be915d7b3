/*
 * Each collect call subscribes to the upstream preferences flow through a SessionIdCollector, so
 * every preferences snapshot yields one session id string.
 */
package ru.renlanor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SessionIdFlow(
    private val upstream: Flow<androidx.datastore.preferences.core.Preferences>,
    private val state: AppState,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SessionIdCollector(collector, state))
    }
}
