package ru.renlanor.app.vm

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import ru.renlanor.app.util.parseChatIsoInstant

private val dialogTimeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

internal fun dialogTitleFromCreatedAt(createdAt: String?, isCurrent: Boolean): String {
    // A null or unparseable timestamp leaves time empty, so the title falls back to a fixed label.
    val time = createdAt?.let { parseChatIsoInstant(it)?.atZone(ZoneId.systemDefault()) }
        ?.format(dialogTimeFmt)
        ?.trim()
        ?: ""
    return when {
        time.isNotEmpty() && isCurrent -> "Текущий • $time"
        time.isNotEmpty() -> time
        isCurrent -> "Текущий"
        else -> "Диалог"
    }
}
