/*
 * Checks the pure functions behind the chat screen without launching an activity: markdown is
 * split into text and table blocks, the assistant's actions block is cut, the booking notice is
 * built from an answer, and dialog tabs get their titles. Each test feeds literal strings and
 * compares the exact output, covering cases the stub's plain answers never produce.
 */
package ru.renlanor.app

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.renlanor.app.ui.screens.buildBookingSubmittedNotice
import ru.renlanor.app.ui.screens.partitionMarkdownForTableScroll
import ru.renlanor.app.ui.screens.stripAssistantUiActionsBlock
import ru.renlanor.app.vm.dialogTitleFromCreatedAt

/** The rules under the chat jobs that the screen tests do not reach with the stub's plain answers. */
class ChatRulesTest {
    /** A GFM table is its own block (its "Итого:" row kept inside); a separator without dashes is no table. */
    @Test
    fun markdownIsSplitIntoTextAndTables() {
        // The "Итого:" row has no leading pipe yet stays in the table and returns as "| **Итого:**
        // |"; the blank line ends the table, and the later pipe rows have no dash separator so
        // they stay text.
        val md = "Вывод\n| Узел | Цена |\n|:---|---:|\n| Масло | 5 |\nИтого: | 5 |\n\nДалее текст\n|не таблица|\n|abc|"
        assertEquals(
            listOf(
                "Вывод" to false,
                "| Узел | Цена |\n|:---|---:|\n| Масло | 5 |\n| **Итого:** | 5 |" to true,
                "Далее текст\n|не таблица|\n|abc|" to false,
            ),
            partitionMarkdownForTableScroll(md),
        )
    }

    /** The actions block is cut from its line to the end (not on the first line); blank runs collapse. */
    @Test
    fun assistantActionsBlockIsStripped() {
        // A heading on the very first line is kept, not treated as the block's start.
        assertEquals("**ДЕЙСТВИЯ** в начале\nтекст", stripAssistantUiActionsBlock("**ДЕЙСТВИЯ** в начале\nтекст"))
        // CRLF becomes LF, four breaks collapse to one blank line, and "### Действия" cuts
        // everything from its line on.
        assertEquals("Ответ\n\nДалее", stripAssistantUiActionsBlock("Ответ\r\n\r\n\r\n\r\nДалее\r\n### Действия\r\n- шаг"))
        // A bullet with «Записаться» also starts the cut, taking the following line with it.
        assertEquals("Текст", stripAssistantUiActionsBlock("Текст\n• «Записаться» на СТО\nещё"))
    }

    /** The notice keeps the answer's prose, drops headings, numbered steps and labels, and puts tables last. */
    @Test
    fun bookingNoticeFiltersTheAnswer() {
        val answer = "## Диагноз\nИзношен сайлентблок.\n1. Снять колесо\nТаблица: расходы\n" +
            "| Работа | Цена |\n|---|---|\n| Замена | 3000 |\nИтого: | 3000 |\n\n---\nИтого:\nЗапишитесь заранее.\n" +
            "**ДЕЙСТВИЯ**\n- «Записаться»"
        // A null СТО and a blank time give the dash and the call-back phrase.
        val notice = buildBookingSubmittedNotice(null, " ", answer)
        assertTrue(notice, notice.contains("\n\nСТО: —\nЗапланировано: время будет уточнено при звонке\n\n"))
        assertTrue(
            notice,
            notice.endsWith(
                "\n\nЗаключение ИИ\n\nИзношен сайлентблок.\nЗапишитесь заранее.\n\n" +
                    "| Работа | Цена |\n|---|---|\n| Замена | 3000 |\n| **Итого:** | 3000 |",
            ),
        )
        // When only a heading is left after filtering, the conclusion reads as a dash.
        assertTrue(buildBookingSubmittedNotice("СТО", "завтра", "## Только заголовок").endsWith("Заключение ИИ\n\n—"))
    }

    /** A tab is titled by its local creation time, "Текущий" marks the active one, and without a time "Диалог". */
    @Test
    fun dialogTitles() {
        // Built in the system zone, so the expected 09:05 holds whatever zone the machine runs in.
        val createdAt = ZonedDateTime.of(2025, 3, 1, 9, 5, 0, 0, ZoneId.systemDefault()).toOffsetDateTime().toString()
        assertEquals("Текущий • 09:05", dialogTitleFromCreatedAt(createdAt, isCurrent = true))
        assertEquals("09:05", dialogTitleFromCreatedAt(createdAt, isCurrent = false))
        // An unparseable time gives just "Текущий" for the active tab.
        assertEquals("Текущий", dialogTitleFromCreatedAt("вчера", isCurrent = true))
        assertEquals("Диалог", dialogTitleFromCreatedAt(null, isCurrent = false))
    }
}
