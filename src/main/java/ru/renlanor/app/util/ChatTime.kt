/*
 * Builds and parses UTC ISO-8601 instant strings for chat messages and shows them as local HH:mm
 * bubble times; formatChatBubbleTime depends on parseChatIsoInstant, so any value it cannot read
 * shows as an empty string.
 */
package ru.renlanor.app.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

fun utcIsoNow(): String = Instant.now().toString()

/**
 * Tries the strict instant form first, then an offset form, then a local form read as UTC, and
 * returns null when every attempt fails.
 */
fun parseChatIsoInstant(iso: String): Instant? {
    val t = iso.trim()
    if (t.isEmpty()) return null
    return runCatching {
        try {
            Instant.parse(t)
        } catch (_: Exception) {
            // Accept "yyyy-MM-dd HH:mm:ss" style values; without an offset they are treated as UTC
            val normalized = t.replace(' ', 'T')
            try {
                OffsetDateTime.parse(normalized).toInstant()
            } catch (_: Exception) {
                LocalDateTime.parse(normalized).atZone(ZoneOffset.UTC).toInstant()
            }
        }
    }.getOrNull()
}

/**
 * The zone is the device default, captured once when this formatter is created.
 */
private val chatBubbleTimeFmt = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

fun formatChatBubbleTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return runCatching {
        val inst = parseChatIsoInstant(iso) ?: error("parse")
        chatBubbleTimeFmt.format(inst)
    }.getOrDefault("")
}
