/*
 * Stores the given session id in the shared Compose state holder.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun setSessionId(sid: String, sessionId: MutableState<String>) {
    sessionId.value = sid
}
