/*
 * Turns a Flow of Preferences into a Flow of refresh-token strings by collecting the upstream
 * through a RefreshTokenFlowCollector.
 */
package ru.renlanor.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Реализация [AppState.refreshTokenFlow] как отдельного класса.
 */
internal class RefreshTokenFlow(
    private val upstream: Flow<Preferences>,
    private val state: AppState,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts a separate upstream collection for that collector.
        upstream.collect(RefreshTokenFlowCollector(collector, state))
    }
}
