/*
 * Rebuilds the view model's chat list from server turns: missing timestamps are filled first, then
 * each assistant turn is checked against the nearest earlier user turn.
 */
package ru.renlanor.app.vm

import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.data.ensureAssistantTimestampAfterUser
import ru.renlanor.app.data.withFallbackTimestampFromServer

/**
 * Replaces the chat messages with [turns], keeping each assistant timestamp after the preceding user turn.
 */
private class ChatOnceTurnsMerge(
    private val viewModel: ChatViewModel,
    private val turns: List<ChatMsg>,
) {
    fun execute(): Boolean {
        viewModel.appState.chatMessages.clear()
        val merged =
            turns.map { m ->
                m.withFallbackTimestampFromServer()
            }
        val out =
            merged.mapIndexed { idx, m ->
                if (m.role == "assistant") {
                    // The search runs over the filled but unadjusted list, so for [user,
                    // assistant, assistant] both assistants compare with index 0, and lastUser is
                    // null when no user turn comes before.
                    val prefix = merged.take(idx)
                    val lastUser = prefix.lastOrNull { m2 -> m2.role == "user" }
                    m.ensureAssistantTimestampAfterUser(lastUser)
                } else {
                    m
                }
            }
        // The Boolean is whatever addAll reports for the cleared list.
        return viewModel.appState.chatMessages.addAll(out)
    }
}
