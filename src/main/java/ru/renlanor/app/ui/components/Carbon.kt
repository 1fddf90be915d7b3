/*
 * Shared Compose pieces that apply one colour palette from AutoIntellexColors: a full-screen
 * gradient backdrop, colour sets for outlined fields and primary buttons, a section title, a
 * pill-shaped button and a bordered card. None of them hold state; callers pass content and
 * callbacks in. CarbonButton takes its normal colours from carbonPrimaryButtonColors, so changing
 * that function restyles every non-danger CarbonButton as well as the buttons that use it
 * directly.
 */
package ru.renlanor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.renlanor.app.ui.theme.AutoIntellexColors

/** Фон экранов: вертикальный градиент карбоновой палитры. */
@Composable
fun CarbonScreenBackground(content: @Composable () -> Unit) {
    // fillMaxSize makes the gradient cover the whole screen whatever the content's size, from
    // backgroundGradientTop at the top to background at the bottom; content sits at the Box's
    // top-start and does its own layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(AutoIntellexColors.backgroundGradientTop, AutoIntellexColors.background))),
    ) {
        content()
    }
}

/**
 * Only the listed roles are set; container, error and disabled colours stay as
 * OutlinedTextFieldDefaults gives them. Focus moves border, label and cursor to borderCyan, while
 * unfocused fields get the dimmer border and a muted label.
 */
@Composable
fun carbonOutlinedFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AutoIntellexColors.textPrimary,
    unfocusedTextColor = AutoIntellexColors.textPrimary,
    focusedBorderColor = AutoIntellexColors.borderCyan,
    unfocusedBorderColor = AutoIntellexColors.borderCyanDim,
    focusedLabelColor = AutoIntellexColors.borderCyan,
    unfocusedLabelColor = AutoIntellexColors.textMuted,
    cursorColor = AutoIntellexColors.borderCyan,
)

/**
 * A disabled button keeps a darkened blue at 40% alpha with textDim content, instead of the
 * Material grey.
 */
@Composable
fun carbonPrimaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = AutoIntellexColors.accentBlue,
    contentColor = AutoIntellexColors.textPrimary,
    disabledContainerColor = AutoIntellexColors.accentBlueDark.copy(alpha = 0.4f),
    disabledContentColor = AutoIntellexColors.textDim,
)

@Composable
fun CarbonSectionTitle(text: String) {
    Text(text, color = AutoIntellexColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
}

/** Кнопка карбоновой темы; [danger] — красная, для необратимых действий. */
@Composable
fun CarbonButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    // A 40dp corner radius is more than half the height of any button shorter than 80dp, so the
    // corners meet into fully round ends.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(40.dp),
        colors = if (danger) {
            // The danger pair is fixed rather than taken from the palette, and its disabled
            // colours are ButtonDefaults' own, not the carbon ones.
            ButtonDefaults.buttonColors(containerColor = Color(0xFFB3261E), contentColor = Color.White)
        } else {
            carbonPrimaryButtonColors()
        },
    ) { Text(text) }
}

@Composable
fun CarbonCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so any outer padding it adds lies outside the card;
    // background and border are drawn before the 16dp padding, which therefore sits inside the
    // border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AutoIntellexColors.surfaceCard, RoundedCornerShape(16.dp))
            .border(1.dp, AutoIntellexColors.cardBorder, RoundedCornerShape(16.dp))
            .padding(16.dp),
        content = content,
    )
}
