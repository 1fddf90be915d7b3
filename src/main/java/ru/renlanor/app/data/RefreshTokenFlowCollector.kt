/*
 * Forwards each Preferences snapshot downstream as its stored refresh token.
 */
package ru.renlanor.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector для [AppState.refreshTokenFlow]: извлекает REFRESH_TOKEN.
 */
internal class RefreshTokenFlowCollector(
    private val collector: FlowCollector<String>,
    private val state: AppState,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is emitted as an empty string, so no snapshot is skipped.
        collector.emit(value[state.KEY_REFRESH_TOKEN] ?: "")
    }
}
