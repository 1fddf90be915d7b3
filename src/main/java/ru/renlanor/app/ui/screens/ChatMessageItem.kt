/*
 * Renders one message from items as a chat bubble whose look switches on whether the role is
 * "user". The text shown and copied for an assistant reply is the content after
 * stripAssistantUiActionsBlock; user text is used unchanged. The booking row reads and changes
 * shared AppState: booking appends a notice to appState.chatMessages and sets the submitted flag,
 * and the next recomposition hides the row. The station picker is opened only by setting the
 * caller-owned stoDialogOpen state to true, which the caller must watch.
 */
package ru.renlanor.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.renlanor.app.data.AppState
import ru.renlanor.app.data.ChatMsg
import ru.renlanor.app.ui.theme.AutoIntellexColors
import ru.renlanor.app.util.formatChatBubbleTime
import ru.renlanor.app.util.utcIsoNow

/**
 * A single chat bubble in the chat list: header with author and copy button, selectable text,
 * time label and, under the last assistant reply, the booking actions.
 */
@Composable
internal fun LazyItemScope.ChatMessageItem(
    items: List<ChatMsg>,
    index: Int,
    appState: AppState,
    context: Context,
    stoDialogOpen: MutableState<Boolean>
) {
    // index must be a valid position in items, or this throws.
    val msg = items[index]
    val isUser = msg.role == "user"
    // Last is measured against appState.chatMessages, not items, so the booking row follows the
    // final message of the app state's list.
    val isLast = index == appState.chatMessages.lastIndex
    // The placeholder gets an empty label, and the check further down then skips the time text
    // entirely.
    val timeLabel =
        if (msg.content == AppState.THINKING_PLACEHOLDER) "" else formatChatBubbleTime(msg.createdAt)
    val assistantDisplay = if (isUser) msg.content else stripAssistantUiActionsBlock(msg.content)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // User bubbles are capped at 340.dp and pushed to the end by the row arrangement;
        // assistant bubbles take the full row width.
        val bubbleWidthMod = Modifier.then(
            if (isUser) {
                Modifier.widthIn(max = 340.dp)
            } else {
                Modifier.fillMaxWidth()
            }
        )
        // The 6.dp corner sits on the author's side at the bottom: bottom-end for the user,
        // bottom-start for the assistant.
        val bubbleShape = RoundedCornerShape(
            topStart = 24.dp,
            topEnd = 24.dp,
            bottomEnd = if (isUser) 6.dp else 24.dp,
            bottomStart = if (isUser) 24.dp else 6.dp
        )
        val bubbleColors = if (isUser) {
            Brush.horizontalGradient(
                listOf(
                    AutoIntellexColors.userBubbleStart,
                    AutoIntellexColors.userBubbleEnd
                )
            )
        } else {
            // The same colour twice gives a flat fill while both branches still yield a Brush for
            // background.
            Brush.linearGradient(
                listOf(
                    AutoIntellexColors.aiBubble,
                    AutoIntellexColors.aiBubble
                )
            )
        }
        // Only assistant bubbles get a border, so its shape matches the assistant form of
        // bubbleShape and must change with it.
        val borderMod = if (!isUser) {
            Modifier.border(
                1.dp,
                AutoIntellexColors.borderCyan.copy(alpha = 0.45f),
                RoundedCornerShape(
                    topStart = 24.dp,
                    topEnd = 24.dp,
                    bottomEnd = 24.dp,
                    bottomStart = 6.dp
                )
            )
        } else {
            Modifier
        }
        // Background, then border, then padding: the content is inset 16.dp by 12.dp inside both
        // painted layers.
        Box(
            bubbleWidthMod
                .background(bubbleColors, bubbleShape)
                .then(borderMod)
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // Copy is disabled for blank content and for the thinking placeholder, whose text is
            // not a real answer.
            val copyEnabled =
                msg.content.isNotBlank() && msg.content != AppState.THINKING_PLACEHOLDER
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val authorLabel = if (isUser) {
                        "Вы"
                    } else {
                        "ИИ"
                    }
                    Text(
                        text = authorLabel,
                        color = if (isUser) {
                            Color.White.copy(alpha = 0.85f)
                        } else {
                            AutoIntellexColors.textMuted
                        },
                        fontSize = 11.sp
                    )
                    val actionTint = if (isUser) Color.White.copy(alpha = 0.9f) else AutoIntellexColors.borderCyan
                    val actionDisabled = if (isUser) {
                        Color.White.copy(alpha = 0.35f)
                    } else {
                        AutoIntellexColors.textMuted.copy(alpha = 0.45f)
                    }
                    // The keys rebuild the lambda when the message or its stripped text changes,
                    // so the clipboard always gets the text currently on screen.
                    val onCopy = remember(context, isUser, msg, assistantDisplay) {
                        {
                            // This is the same text the SelectionContainer below displays.
                            val text = if (isUser) {
                                msg.content
                            } else {
                                assistantDisplay
                            }
                            (context.applicationContext.getSystemService(
                                Context.CLIPBOARD_SERVICE
                            ) as ClipboardManager?)?.setPrimaryClip(
                                ClipData.newPlainText(
                                    "chat",
                                    text
                                )
                            )
                            // The safe call yields Unit?, so an explicit Unit gives the lambda the
                            // () -> Unit type that onClick needs; a null clipboard service just
                            // copies nothing.
                            Unit
                        }
                    }
                    TextButton(
                        onClick = onCopy,
                        enabled = copyEnabled,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = actionTint,
                            disabledContentColor = actionDisabled
                        ),
                        contentPadding = PaddingValues(
                            horizontal = 4.dp,
                            vertical = 0.dp
                        )
                    ) {
                        Text(
                            "Копировать",
                            fontSize = 11.sp
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Lets the user select part of the message, beside the whole-message copy button.
                SelectionContainer {
                    Text(
                        text = if (isUser) msg.content else assistantDisplay,
                        color = Color.White
                    )
                }
                if (timeLabel.isNotEmpty()) {
                    Text(
                        text = timeLabel,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        color = if (isUser) {
                            Color.White.copy(alpha = 0.55f)
                        } else {
                            AutoIntellexColors.textMuted.copy(alpha = 0.9f)
                        },
                        fontSize = 10.sp,
                        textAlign = TextAlign.End,
                        lineHeight = 12.sp
                    )
                }
                // Booking actions are shown only under the last finished assistant reply.
                if (!isUser && isLast &&
                    msg.content != AppState.THINKING_PLACEHOLDER &&
                    msg.content.isNotBlank() &&
                    !appState.bookingFlowSubmitted
                ) {
                    Spacer(Modifier.height(10.dp))
                    val stoName = appState.bookingStoName
                    // With no keys, the first lambda is kept and it captures the stoDialogOpen
                    // instance passed in that composition.
                    val openStoDialog = remember {
                        {
                            stoDialogOpen.value = true
                        }
                    }
                    // Setting bookingFlowSubmitted fails the condition above, so this row is
                    // dropped on recomposition and booking cannot be sent twice from it. The notice
                    // names the СТО, the picked time and this answer.
                    val onBook = remember(appState, context, msg) {
                        {
                            // The station is read at click time, not taken from the stoName
                            // captured when the row was composed.
                            val sto = appState.bookingStoName
                            // The most recent journal entry for that station supplies the time;
                            // with entries A at t1, B at t2, A at t3 and sto A, plannedAt is t3,
                            // and with no match it is null.
                            val plannedAt = appState.bookingJournal.lastOrNull { it.sto == sto }?.at
                            // The flag is set before the notice is added; the added notice also
                            // becomes the last message, so either change alone would drop this
                            // row.
                            appState.markBookingSubmitted()
                            appState.chatMessages.add(
                                ChatMsg("assistant", buildBookingSubmittedNotice(sto, plannedAt, msg.content), utcIsoNow()),
                            )
                            // The toast uses the context passed in, unlike copying, which uses the
                            // application context.
                            Toast.makeText(context, "Заявка отправлена", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Receives the station name read during composition, plus the two click
                    // handlers built above.
                    ChatBookingActionsRow(
                        stoName,
                        openStoDialog,
                        onBook
                    )
                }
            }
        }
    }
}
