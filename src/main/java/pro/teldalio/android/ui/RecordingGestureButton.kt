/*
 * Renders a 44 dp voice or video message button that starts recording when the user presses, drags
 * up at least 64 dp while staying within 70 dp sideways, and releases. A release after moving less
 * than 10 dp counts as a tap, which calls onToggle when allowsVideo is true and onStart otherwise.
 * The gesture handler writes progress, the fraction of the 64 dp threshold dragged upward; it
 * drives a spring-animated lift, a progress ring and a floating hint, and it is reset to zero when
 * each gesture ends. Accessibility actions offer the same start and toggle without a gesture.
 */
package pro.teldalio.android.ui

import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max

/** Gesture rule for starting a recording by swiping up, in dp. Positive Y is downward. */
fun recordingSwipeStarts(x: Float, y: Float): Boolean = -y >= 64f && abs(x) < 70f

/** Voice/video message button with press-and-swipe-up recording. */
@Composable
fun RecordingGestureButton(
    video: Boolean,
    allowsVideo: Boolean,
    onToggle: () -> Unit,
    onStart: () -> Unit,
) {
    val density = LocalDensity.current.density
    val haptic = LocalView.current
    val p = LocalPalette.current
    // Must equal the 64f in recordingSwipeStarts, so progress reaches 1 exactly when the vertical
    // part of the arming rule holds.
    val threshold = 64f
    var progress by remember { mutableFloatStateOf(0f) }
    // lift trails progress through a spring, so the raised, scaled content lags the finger
    // slightly.
    val lift by animateFloatAsState(progress, spring(dampingRatio = 0.78f), label = "recording swipe")
    // Keep the latest callbacks reachable from the long-lived gesture handler
    val start by rememberUpdatedState(onStart)
    val toggle by rememberUpdatedState(onToggle)
    Box(
        Modifier.size(44.dp).testTag("chat.recordVoice").semantics {
            role = Role.Button
            contentDescription = if (video) "Кружочек" else "Голосовое сообщение"
            stateDescription = if (allowsVideo) "Нажмите для смены режима. Смахните вверх для записи" else "Смахните вверх для записи"
            // Screen-reader activation starts recording directly; toggling is offered only as a
            // custom action, and only when video is allowed.
            onClick("Начать запись") { start(); true }
            customActions = if (allowsVideo) listOf(CustomAccessibilityAction("Сменить режим") { toggle(); true }) else emptyList()
        }.pointerInput(allowsVideo, density) {
            // The pointerInput keys restart this handler when allowsVideo or density changes, so
            // the tap branch never uses a stale value; the block runs once per gesture.
            awaitEachGesture {
                // requireUnconsumed = false lets the button react even if the down was already
                // consumed.
                val down = awaitFirstDown(requireUnconsumed = false); down.consume()
                var started = false; var farthest = 0f
                // The finally block clears progress on every exit, including a lost pointer, a
                // second finger or coroutine cancellation.
                try {
                    do {
                        val event = awaitPointerEvent()
                        // If the first pointer disappears from the event, the gesture ends without
                        // any action.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        val drag = change.position - down.position
                        // farthest is the largest distance in dp ever reached, so dragging 30 dp
                        // out and back to 2 dp is not a tap.
                        farthest = max(farthest, (drag / density).getDistance())
                        // Arming follows the current position, so dragging back below the
                        // threshold disarms; the haptic tick fires only on the change into the
                        // armed state.
                        val nextStarted = recordingSwipeStarts(drag.x / density, drag.y / density)
                        if (nextStarted && !started) haptic.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        // Example: density 2 and drag.y = -96 px give 96 / 128 = 0.75; a downward
                        // drag clamps to 0.
                        started = nextStarted; progress = (-drag.y / (threshold * density)).coerceIn(0f, 1f)
                        change.consume()
                        if (!change.pressed) {
                            // A release that is neither armed nor under 10 dp of travel does
                            // nothing.
                            if (started) start() else if (farthest < 10f) { if (allowsVideo) toggle() else start() }
                            break
                        }
                        // A second pressed finger ends the gesture with no action.
                        if (event.changes.count { it.pressed } > 1) break
                    } while (true)
                } finally { progress = 0f }
            }
        },
        contentAlignment = Alignment.Center
    ) {
        // At lift 1 the content rises 28 dp and grows to 1.14 times its size.
        Box(Modifier.fillMaxSize().graphicsLayer { translationY = -lift * 28f * density; scaleX = 1f + lift * 0.14f; scaleY = scaleX }, contentAlignment = Alignment.Center) {
            // The ring uses raw progress rather than lift, so it tracks the finger directly.
            if (progress > 0f) CircularProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxSize(), color = p.accent, strokeWidth = 2.5.dp)
            AnimatedContent(video, label = "recording mode") { Icon(if (it) Icons.Outlined.Videocam else Icons.Outlined.Mic, null, Modifier.size(24.dp), tint = p.text) }
        }
        // Appears after about 5 dp of upward drag (0.08 × 64); the unbounded wrap lets the hint
        // exceed the 44 dp box.
        if (progress > 0.08f) Surface(Modifier.align(Alignment.BottomEnd).offset(y = (-76).dp).wrapContentSize(Alignment.BottomEnd, unbounded = true), CircleShape, p.card, shadowElevation = 3.dp) {
            // The text switches at full progress, which can show before arming if the drag is 70
            // dp or more sideways.
            Text(
                if (progress >= 1f) "Отпустите для записи ↑" else "Вверх для записи ↑",
                Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                color = p.text,
                fontSize = 12.sp,
                maxLines = 1
            )
        }
    }
}
