package ru.renlanor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Carbon + cyan палитра.
 */
object AutoIntellexColors {
    // Фоны
    val Background = Color(0xFF0A0C12)
    val BackgroundGradientTop = Color(0xFF0A1628)
    val SurfaceCarbon = Color(0xFF080C14)
    val SurfaceCard = Color(0xFF050A14)
    val SurfaceCardAlt = Color(0xFF0A1018)

    // Границы и акценты
    val BorderCyan = Color(0xFF00A6FF)
    /**
     * Same cyan as BorderCyan, at alpha 0x40 (64/255, about 25%).
     */
    val BorderCyanDim = Color(0x4000A6FF)
    val AccentBlue = Color(0xFF0066CC)
    val AccentBlueDark = Color(0xFF004C99)
    val AccentMint = Color(0xFF2AFF9E)

    // Текст
    val TextPrimary = Color(0xFFEEF5FF)
    val TextMuted = Color(0xFF8AB3E6)
    val TextDim = Color(0xFF5F7A9E)

    // Градиенты для экранов
    val HeaderGradientStart = Color(0xFF001428)
    val HeaderGradientEnd = Color(0xFF050A14)

    /**
     * Same values as AccentBlue and AccentBlueDark.
     */
    val UserBubbleStart = Color(0xFF0066CC)
    val UserBubbleEnd = Color(0xFF004C99)
    val AiBubble = Color(0xFF0A192D)

    /**
     * BorderCyan hue at alpha 0x26 (38/255, about 15%), a fainter fill than BorderCyanDim.
     */
    val StatusPillBg = Color(0x2600A6FF)
}
