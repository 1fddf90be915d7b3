/*
 * Parameterless composables that each emit one fixed Russian Text, placed by callers inside their
 * own buttons or field labels; editing a text here changes every caller, including the voice
 * buttons on the diagnostics screen.
 */
package ru.renlanor.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Подписи кнопок и поля ввода экрана чата.

@Composable
internal fun NewDialogButtonContent() = Text("Новый диалог")

@Composable
internal fun InputFieldLabel() = Text("Сообщение")

@Composable
internal fun SendButtonContent() = Text("Отправить")

@Composable
internal fun StartVoiceContent() = Text("Голос")

@Composable
internal fun StopVoiceContent() = Text("Стоп")

@Composable
internal fun SendRequestButtonContent() = Text("Отправить заявку")

@Composable
internal fun ChooseStoButtonContent() = Text("Выбрать СТО")
