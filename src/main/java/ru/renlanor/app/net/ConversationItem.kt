/*
 * Serializable conversation record with a required id and optional created_at string.
 */
package ru.renlanor.app.net

import kotlinx.serialization.Serializable

/**
 * The null default lets decoded input omit created_at.
 */
@Serializable
data class ConversationItem(val id: String, val created_at: String? = null)
