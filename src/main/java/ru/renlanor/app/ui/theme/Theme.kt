/*
 * Builds one Material 3 dark color scheme from the AutoIntellexColors palette and wraps composable
 * content in MaterialTheme with it.
 */
package ru.renlanor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary is borderCyan and outline is borderCyanDim; outlineVariant reuses borderCyan at alpha
 * 0.2f (about 51/255), which sits between statusPillBg (0x26) and borderCyanDim (0x40).
 */
private val DarkScheme = darkColorScheme(
    primary = AutoIntellexColors.borderCyan,
    onPrimary = Color(0xFF0B1120),
    primaryContainer = AutoIntellexColors.accentBlue,
    onPrimaryContainer = Color.White,
    secondary = AutoIntellexColors.accentBlue,
    onSecondary = Color.White,
    tertiary = AutoIntellexColors.accentMint,
    background = AutoIntellexColors.background,
    onBackground = AutoIntellexColors.textPrimary,
    surface = AutoIntellexColors.surfaceCardAlt,
    onSurface = AutoIntellexColors.textPrimary,
    surfaceVariant = AutoIntellexColors.surfaceCarbon,
    onSurfaceVariant = AutoIntellexColors.textMuted,
    outline = AutoIntellexColors.borderCyanDim,
    outlineVariant = AutoIntellexColors.borderCyan.copy(alpha = 0.2f),
)

@Composable
fun AutoIntellexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Всегда используется тёмная схема, независимо от darkTheme
    val colorScheme = DarkScheme
    // Typography() takes Material 3's default text styles, so this theme changes only the colors.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(),
        content = content,
    )
}
