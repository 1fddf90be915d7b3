package ru.renlanor.app.vm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

import retrofit2.HttpException

import ru.renlanor.app.net.ApiFactory

internal suspend fun ChatViewModel.switchDialog(sessionId: String) {
    val sid = sessionId.trim()
    if (sid.isEmpty()) return
    withContext(Dispatchers.Main) {
        // The new id is shown at once; busy stays true until the success or error branch below
        // clears it.
        _ui.update { it.copy(activeSessionId = sid, busy = true, dialogTabs = preserveTabsOnly(sid)) }
    }
    try {
        appState.setCurrentSessionIdSync(context, sid)
        val base = appState.apiFactory ?: appState.baseUrlFlow(context).first().trim().trimEnd('/').let { ApiFactory(it) }
        val access = try {
            val header = authHeader()
            base.api.chatSession(header, sid)
        } catch (e: HttpException) {
            // On 401 the tokens are refreshed once and the request retried; without a header the tokens are cleared
            if (e.code() == 401 && refreshIfNeeded(base)) {
                val h = authHeader()
                if (h == null) {
                    appState.clearTokensSync(context)
                    // The messages come back empty instead of an error, so the dialog still opens.
                    emptyList()
                } else {
                    base.api.chatSession(h, sid)
                }
            } else {
                throw e
            }
        }
        withContext(Dispatchers.Main) { SwitchDialogTurnsUpdate(this@switchDialog, access, sid).execute() }
    } catch (e: Exception) {
        // On failure, activeSessionId keeps the new id set above; only the status and the busy
        // flag change.
        withContext(Dispatchers.Main) {
            _ui.update {
                it.copy(
                    status = e.message ?: "Не удалось переключить диалог",
                    busy = false,
                )
            }
        }
    } finally {
        // This runs after both success and failure.
        refreshDialogTabs()
    }
}
