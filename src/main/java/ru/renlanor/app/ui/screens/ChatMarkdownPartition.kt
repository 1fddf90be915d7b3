/*
 * Splits markdown into plain-text and table fragments. A table starts at a pipe-led header with at
 * least two pipes, followed by a separator row of dashes and colons. It lasts until a blank or
 * non-pipe line.
 */
package ru.renlanor.app.ui.screens

private fun isGfmTableStart(lines: List<String>, i: Int): Boolean {
    if (i + 1 >= lines.size) return false
    val header = lines[i].trim()
    val sep = lines[i + 1].trim()
    if (!header.startsWith("|")) return false
    if (header.count { it == '|' } < 2) return false
    if (!sep.startsWith("|")) return false
    if (!sep.contains("-")) return false
    val cells = sep.split("|").map { it.trim() }.filter { it.isNotEmpty() }
    if (cells.isEmpty()) return false
    // Example: "|---|:-:|" gives cells "---" and ":-:", so it passes, while "| a |" fails.
    return cells.all { it.all { ch -> ch == '-' || ch == ':' } }
}

private fun findTableEndExclusive(lines: List<String>, start: Int): Int {
    var i = start
    while (i < lines.size) {
        val trimmed = lines[i].trim()
        if (trimmed.isEmpty()) return i
        if (!trimmed.startsWith("|")) return i
        i++
    }
    return i
}

/**
 * Делит текст на фрагменты: каждая непрерывная GFM-таблица — отдельный фрагмент со вторым значением true,
 * остальной текст — фрагменты со вторым значением false.
 */
fun partitionMarkdownForTableScroll(content: String): List<Pair<String, Boolean>> {
    if (content.isBlank()) return listOf(content to false)
    // Turns a line that begins with Итого: followed by a pipe into one whose first table cell is
    // bold.
    val nd = content.replace(
        Regex("(?m)^\\s*Итого\\s*:\\s*\\|"),
        "| **Итого:** |"
    )
    val lines = nd.lines()
    val out = mutableListOf<Pair<String, Boolean>>()
    var i = 0
    while (i < lines.size) {
        if (isGfmTableStart(lines, i)) {
            val end = findTableEndExclusive(lines, i)
            out.add(lines.subList(i, end).joinToString("\n") to true)
            i = end
            // Skips one blank line after a table so that the next text fragment does not start
            // with it.
            if (i < lines.size && lines[i].isBlank()) i++
            continue
        }
        var j = i + 1
        while (j < lines.size && !isGfmTableStart(lines, j)) j++
        val segment = lines.subList(i, j).joinToString("\n")
        if (segment.isNotEmpty()) out.add(segment to false)
        i = j
    }
    // Falls back to the whole original content when no fragment was added.
    return out.ifEmpty { listOf(content to false) }
}
