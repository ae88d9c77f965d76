/*
 * Renders the chat composer's draft field and inserts picked emoji at the cursor.
 * ComposerTextInput keeps a local TextFieldValue so cursor and selection survive, and sends only
 * text changes out through onTextChange. It resyncs whenever the caller's text differs from what
 * it holds. Tapping the emoji button saves a snapshot of the value, drops focus and the keyboard,
 * and opens ComposerEmojiPicker, where each insert goes through insertComposerEmoji. Closing the
 * picker restores the snapshot and, if the field had focus before, refocuses it and shows the
 * keyboard.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SentimentSatisfied
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val ComposerInputStyle = TextStyle(
    fontSize = 16.sp,
    lineHeight = 21.sp,
)

/**
 * The composer row's draft field: the text input with its emoji picker, which shows its own hint
 * in place of [placeholder]. A [compact] row keeps it to one line.
 */
@Composable
fun GlassComposerInput(text: String, onTextChange: (String) -> Unit, placeholder: String, modifier: Modifier, compact: Boolean) {
    // The placeholder becomes focusKey, so a new placeholder resets the saved field value and the
    // picker state; compact caps the height at 48dp, below the Row's own 136dp limit.
    ComposerTextInput(text = text, onTextChange = onTextChange, focusKey = placeholder, modifier = if (compact) modifier.heightIn(max = 48.dp) else modifier)
}

/**
 * Replaces the selection, or inserts at a collapsed cursor, and puts the cursor right after the
 * emoji. Example: text "hi there", selection 3..8 and a two-unit emoji give "hi " plus the emoji,
 * with the cursor at 5.
 */
fun insertComposerEmoji(value: TextFieldValue, emoji: String): TextFieldValue {
    // Clamping keeps a selection saved against a longer earlier text inside bounds, and the end is
    // never below the start, so replaceRange never gets a reversed range.
    val selectionStart = value.selection.min.coerceIn(0, value.text.length)
    val selectionEnd = value.selection.max.coerceIn(selectionStart, value.text.length)
    val inserted = value.text.replaceRange(selectionStart, selectionEnd, emoji)
    return TextFieldValue(
        text = inserted,
        selection = TextRange(selectionStart + emoji.length),
    )
}

@Composable
fun ComposerTextInput(
    text: String,
    onTextChange: (String) -> Unit,
    focusKey: String,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    // Keyed on focusKey, so switching conversations starts fresh. The Saver keeps the
    // cursor across recreation.
    var value by rememberSaveable(focusKey, stateSaver = TextFieldValue.Saver) {
        mutableStateOf(
            TextFieldValue(
                text = text,
                selection = TextRange(text.length),
            ),
        )
    }
    var isComposerFocused by remember { mutableStateOf(false) }
    // Set when the picker opens, then read and cleared by the effect that runs when the picker
    // closes.
    var restoreFocusAfterEmoji by remember { mutableStateOf(false) }
    var showEmojiPicker by remember(focusKey) { mutableStateOf(false) }
    // Snapshot of the field taken when the picker opens and advanced after each insert, so
    // repeated inserts chain from the last cursor while the field has no focus.
    var emojiSelection by remember(focusKey) { mutableStateOf<TextFieldValue?>(null) }

    // Always stores the new value so cursor moves are kept, but calls onTextChange only when the
    // text differs from the caller's, so selection-only changes send no update.
    fun commit(newValue: TextFieldValue) {
        value = newValue
        if (newValue.text != text) onTextChange(newValue.text)
    }

    // When the caller's text changes to something the field doesn't show, such as being cleared
    // after sending, the value is replaced with the cursor at the end; an echo of the field's own
    // edit matches and is left alone.
    LaunchedEffect(text) {
        if (value.text != text) {
            value = TextFieldValue(text = text, selection = TextRange(text.length))
        }
    }
    // Runs each time showEmojiPicker changes; focus and the keyboard come back only on close, and
    // only if the field was focused when the picker opened.
    LaunchedEffect(showEmojiPicker) {
        if (!showEmojiPicker && restoreFocusAfterEmoji) {
            focusRequester.requestFocus()
            keyboard?.show()
            restoreFocusAfterEmoji = false
        }
    }

    // Restores the snapshot only while its text still matches, putting the cursor where the last
    // insert left it; if the text changed some other way, the current value is kept.
    fun closeEmojiPicker() {
        emojiSelection?.let { selected ->
            if (selected.text == value.text) {
                value = selected
            }
        }
        showEmojiPicker = false
    }

    Row(
        modifier = modifier
            .heightIn(min = 44.dp, max = 136.dp)
            .frostedControl(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        BasicTextField(
            value = value,
            onValueChange = ::commit,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, top = 10.dp, bottom = 10.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { isComposerFocused = it.isFocused }
                .testTag("chat.composer"),
            textStyle = ComposerInputStyle.copy(color = p.text),
            cursorBrush = SolidColor(p.accent),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            maxLines = 5,
            decorationBox = { inner ->
                Box {
                    // The hint shows only while the caller's draft is empty, and inner() is drawn
                    // after it so the typed text and cursor sit on top.
                    if (text.isEmpty()) {
                        Text(
                            text = "Сообщение...",
                            fontSize = 16.sp,
                            color = p.secondary.copy(alpha = 0.6f),
                        )
                    }
                    inner()
                }
            },
        )

            // The value is captured before clearFocus, so inserts start at the cursor position at
            // the moment of the tap.
            IconButton(
                onClick = {
                    emojiSelection = value
                    restoreFocusAfterEmoji = isComposerFocused
                    // Keep the current value so the emoji lands at the cursor after focus is cleared.
                    focusManager.clearFocus()
                    keyboard?.hide()
                    showEmojiPicker = true
                },
                modifier = Modifier
                    .size(44.dp)
                    .testTag("chat.composer.emoji"),
            ) {
                Icon(
                    Icons.Outlined.SentimentSatisfied,
                    contentDescription = "Добавить эмодзи",
                    modifier = Modifier.size(23.dp),
                    tint = p.secondary,
                )
            }
    }

    if (showEmojiPicker) {
        ComposerEmojiPicker(
            draft = text,
            onInsert = { emoji ->
                val baseValue = emojiSelection?.takeIf { it.text == value.text } ?: value
                val updated = insertComposerEmoji(baseValue, emoji)
                emojiSelection = updated
                commit(updated)
            },
            onDismiss = ::closeEmojiPicker,
        )
    }
}
