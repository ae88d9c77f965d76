/*
 * Draws a message's reactions as a wrapping row of rounded chips, each showing an emoji and its
 * sender count, and passes a tapped chip's reaction to the view model's react call. Reactions are
 * grouped first, and each group gets its own keyed slot so its animation state stays with that
 * reaction. The view model's state supplies an arrival token per message row and shortcode. When
 * that token changes, reactionArrivalEffect pops the chip in by snapping its scale and alpha down
 * and animating both back to 1.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.presentationReactions
import pro.teldalio.android.data.react
import pro.teldalio.android.data.reactionIdentity
import pro.teldalio.android.data.reactionTransportEmoji

@Composable
internal fun MessageReactionChips(
    message: Message,
    room: Room,
    vm: TeldalioViewModel,
    modifier: Modifier = Modifier,
    onMedia: Boolean = false,
    interactive: Boolean = true,
) {
    val reactions = message.reactions
    // The grouping is recomputed only when the reactions map changes, not on every recomposition.
    val grouped = remember(reactions) { presentationReactions(reactions) }
    // With no groups, nothing is emitted at all, not even an empty FlowRow.
    if (grouped.isEmpty()) return
    val p = LocalPalette.current
    // Collecting the state here makes any change to the arrival tokens recompose the chips.
    val state by vm.state.collectAsState()
    // Фон плашки: на медиа — цвет карточки; на тёмной теме у своих сообщений — полупрозрачный белый,
    // у чужих — смесь входящего цвета с акцентом; на светлой теме — лёгкий акцент.
    val chipBg = when {
        onMedia -> p.card
        message.own && p.dark -> Color.White.copy(alpha = 0.18f)
        p.dark -> lerp(p.incoming, p.accent, 0.18f)
        else -> p.accent.copy(alpha = 0.10f)
    }
    val chipAccent = p.accent
    // White ink matches the translucent white background used for own messages on the dark theme.
    val chipInk = if (message.own && p.dark) Color.White else p.text
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keying on row id and shortcode ties each chip's remembered animation state to that
        // reaction, so a reordered list doesn't hand one chip's pop to another.
        grouped.forEach { (shortcode, senders) ->
            key(message.rowId, shortcode) {
            // The label uses the first raw reaction key whose identity equals the group's
            // shortcode, and falls back to the shortcode itself when no key matches.
            val emoji = message.reactions.keys
                .firstOrNull { reactionIdentity(it) == shortcode }
                ?: shortcode
            // Анимация плашки запускается заново при новом токене прихода этой реакции.
            val entryScale = remember { Animatable(1f) }
            val entryAlpha = remember { Animatable(1f) }
            // Goes false while a pop runs and back to true once it ends.
            val arrivalHandled = remember { mutableStateOf(true) }
            // A missing row or shortcode yields 0L, which the effect treats as "no arrival", so
            // chips already present when the row appears don't animate.
            val arrivalToken = state.reactionArrivalTokens[message.rowId]?.get(shortcode) ?: 0L
            // A new token or interactive value cancels any running pop and starts the effect
            // again.
            LaunchedEffect(arrivalToken, interactive) {
                reactionArrivalEffect(interactive, vm, arrivalToken, entryScale, entryAlpha, arrivalHandled)
            }
            Text(
                modifier = Modifier
                    .testTag("reaction.${message.rowId}.$shortcode")
                    .graphicsLayer {
                        // Reading the animated values inside graphicsLayer lets each frame update
                        // only the layer instead of recomposing the Text.
                        scaleX = entryScale.value
                        scaleY = entryScale.value
                        alpha = entryAlpha.value
                    }
                    .background(chipBg, RoundedCornerShape(12.dp))
                    // Тонкая каёмка акцентом.
                    .border(
                        0.5.dp,
                        chipAccent.copy(alpha = if (p.dark) 0.18f else 0.12f),
                        RoundedCornerShape(12.dp),
                    )
                    .clickable(enabled = interactive) {
                        // По тапу реакция передаётся в транспортном виде эмодзи.
                        val transportShortcode = vm.reactionTransportEmoji(room, message, shortcode)
                        vm.react(room, message, transportShortcode)
                    }
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                text = "${emoji} ${senders.size}",
                color = chipInk,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
            }
        }
    }
}

/** A reaction chip that arrived just now pops in; chips already there when the row appears stay still. */
internal suspend fun reactionArrivalEffect(
    interactive: Boolean,
    vm: TeldalioViewModel,
    token: Long,
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
    handled: MutableState<Boolean>,
) {
    // With token 0 or a non-interactive chip, scale and alpha keep their starting value of 1, so
    // the chip shows at full size at once.
    if (!interactive || token == 0L) return
    handled.value = false
    // Snapping first makes every pop start from 0.4 scale and fully transparent, even if a
    // previous pop was cut off partway.
    scale.snapTo(0.4f)
    alpha.snapTo(0f)
    // The scope returns only after both the 160 ms fade and the spring finish; the 0.45 damping
    // ratio lets the scale overshoot past 1 before settling.
    coroutineScope {
        launch { alpha.animateTo(1f, tween(160)) }
        scale.animateTo(1f, spring(dampingRatio = 0.45f))
    }
    // If a new token cancels the effect first, this line is skipped, and the restarted effect sets
    // the flag again.
    handled.value = true
}
