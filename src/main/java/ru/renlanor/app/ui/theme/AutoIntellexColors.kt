package ru.renlanor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Carbon + cyan палитра.
 */
object AutoIntellexColors {
    // Фоны
    val background = Color(0xFF0A0C12)
    val backgroundGradientTop = Color(0xFF0A1628)
    val surfaceCarbon = Color(0xFF080C14)
    val surfaceCard = Color(0xFF050A14)
    val surfaceCardAlt = Color(0xFF0A1018)

    // Границы и акценты
    val borderCyan = Color(0xFF00A6FF)
    /**
     * Same cyan as borderCyan, at alpha 0x40 (64/255, about 25%).
     */
    val borderCyanDim = Color(0x4000A6FF)
    val accentBlue = Color(0xFF0066CC)
    val accentBlueDark = Color(0xFF004C99)
    val accentMint = Color(0xFF2AFF9E)
    val accent = borderCyan
    val cardBorder = borderCyanDim

    // Текст
    val textPrimary = Color(0xFFEEF5FF)
    val textMuted = Color(0xFF8AB3E6)
    val textDim = Color(0xFF5F7A9E)

    // Градиенты для экранов
    val headerGradientStart = Color(0xFF001428)
    val headerGradientEnd = Color(0xFF050A14)

    /**
     * Same values as accentBlue and accentBlueDark.
     */
    val userBubbleStart = Color(0xFF0066CC)
    val userBubbleEnd = Color(0xFF004C99)
    val aiBubble = Color(0xFF0A192D)

    /**
     * borderCyan hue at alpha 0x26 (38/255, about 15%), a fainter fill than borderCyanDim.
     */
    val statusPillBg = Color(0x2600A6FF)
}
