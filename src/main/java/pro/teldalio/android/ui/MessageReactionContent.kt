/*
 * Lays out a reaction picker as a row of emoji tap targets followed by a plus or minus toggle. The
 * caller owns the expanded state, so the toggle swaps between the short and long emoji lists on
 * recomposition. Tapping an emoji hands the room, message and emoji to react and then calls
 * onDismiss.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.react

@Composable
internal fun FlowRowScope.MessageReactionContent(
    p: Palette,
    expanded: MutableState<Boolean>,
    vm: TeldalioViewModel,
    room: Room,
    message: Message,
    onDismiss: () -> Unit
) {
    // Both lists start with the same seven emojis in the same order, so expanding adds 17 more
    // after them without moving the ones already shown.
    val emojis = if (expanded.value) listOf(
        "❤️",
        "🔥",
        "😁",
        "👍",
        "✌️",
        "🥰",
        "👆",
        "😊",
        "😂",
        "🎉",
        "👏",
        "💯",
        "🤔",
        "😢",
        "🙏",
        "👎",
        "😍",
        "👌",
        "🤝",
        "😎",
        "😮",
        "😭",
        "💪",
        "✅"
    ) else listOf("❤️", "🔥", "😁", "👍", "✌️", "🥰", "👆")
    // The tap handler captures this row's own emoji, so each cell reacts with its own glyph.
    emojis.forEach { e ->
        Text(
            e,
            fontSize = 24.sp,
            modifier = Modifier
                .clickable {
                    // react runs before onDismiss, so the picker closes only after the reaction
                    // has been handed off, and one tap gives one reaction.
                    vm.react(
                        room,
                        message,
                        e
                    ); onDismiss()
                }
                .padding(3.dp)
        )
    }
    // This toggle only flips the shared state and does not dismiss, so the picker stays open while
    // it switches between 7 and 24 emojis.
    Text(
        if (expanded.value) "−" else "+",
        fontSize = 24.sp,
        color = p.text,
        modifier = Modifier
            .clickable { expanded.value = !expanded.value }
            .padding(3.dp)
    )
}
