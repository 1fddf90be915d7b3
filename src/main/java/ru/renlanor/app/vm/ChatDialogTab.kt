/*
 * One chat dialog tab: its session, title and optional creation time.
 */
package ru.renlanor.app.vm

data class ChatDialogTab(
    val sessionId: String,
    val title: String,
    val createdAt: String? = null,
)
