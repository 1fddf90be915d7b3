/*
 * Turns a Flow of Preferences into a Flow of base-URL strings by collecting the upstream through a
 * BaseUrlFlowCollector.
 */
package ru.renlanor.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Реализация [AppState.baseUrlFlow] как отдельного класса.
 */
internal class BaseUrlFlow(
    private val upstream: Flow<Preferences>,
    private val state: AppState,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts a separate upstream collection for that collector.
        upstream.collect(BaseUrlFlowCollector(collector, state))
    }
}
