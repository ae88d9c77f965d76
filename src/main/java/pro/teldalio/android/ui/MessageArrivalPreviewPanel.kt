/*
 * Renders a rounded card for choosing a message-arrival animation style and replaying it. A header
 * row pairs a caption with a replay action, and a second row shows one equal-width button per
 * MessageArrivalStyle entry, highlighting the one equal to state.style. Tapping a style calls
 * state.choose and then onReplay, so the new choice is previewed at once.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MessageArrivalPreviewPanel(state: MessageArrivalPreview, onReplay: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // One shape is shared by shadow, background and border so all three follow the same rounded
    // outline.
    val card = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .testTag("debug.arrival.panel")
            .shadow(5.dp, card)
            .background(p.card, card)
            .border(0.5.dp, p.text.copy(alpha = 0.12f), card)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) takes the leftover width, which pushes the replay action to the right
            // edge.
            Text("Анимация · временно", color = p.secondary, fontSize = 11.sp, modifier = Modifier.weight(1f))
            // clickable comes before padding, so the padded area around the text is also tappable.
            Text("↻ Повторить", color = p.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("debug.arrival.replay")
                    .clickable(role = Role.Button, onClick = onReplay).padding(horizontal = 8.dp, vertical = 5.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Buttons follow the enum's declaration order, and each weight(1f) splits the row
            // equally after the 5dp gaps.
            MessageArrivalStyle.entries.forEach { style ->
                val selected = state.style == style
                // Unselected buttons use alpha 0f, which leaves them transparent. The selected
                // flag is also exposed through semantics, so tests and accessibility can read it.
                Box(
                    Modifier.weight(1f).height(36.dp)
                        .testTag("debug.arrival.style.${style.name.lowercase()}")
                        .background(p.text.copy(alpha = if (selected) 0.13f else 0f), RoundedCornerShape(12.dp))
                        .semantics { this.selected = selected }
                        .clickable(role = Role.Button) { state.choose(style); onReplay() },
                    contentAlignment = Alignment.Center,
                ) { Text(style.title, color = p.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
