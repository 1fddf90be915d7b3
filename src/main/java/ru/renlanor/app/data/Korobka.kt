package ru.renlanor.app.data

/**
 * Справочник «Коробка передач»: значения и подписи.
 * Пустая строка = не указана.
 */
object Korobka {

    /** Пара «значение → подпись в меню». */
    val OPTIONS: List<Pair<String, String>> = listOf(
        ""          to "— не указано —",
        "Механика"  to "Механика (МКПП)",
        "Автомат"   to "Автомат (АКПП)",
        "Вариатор"  to "Вариатор (CVT)",
        "Робот"     to "Робот (DSG / роботизированная)",
    )

    /**
     * Values in menu order, starting with the empty string for "not specified"; derived from
     * OPTIONS so values and labels stay aligned.
     */
    val VALUES: List<String> = OPTIONS.map { it.first }

    /** Подпись для значения; неизвестное значение — как есть, пустое — заглушка. */
    fun labelFor(value: String): String =
        OPTIONS.firstOrNull { it.first == value }?.second
            ?: value.ifEmpty { "— не указано —" }
}
