/*
 * Animates a message row's entrance by driving one progress value from 0 to 1, which a graphics
 * layer maps to alpha, vertical offset and scale according to the style. A launched effect runs
 * the animation, restarts it when the preview replays this row, and passes the row id to the
 * tracker when it ends.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import pro.teldalio.android.BuildConfig

/**
 * Enter animation for a message row. Only rows with [animateArrival] set (or a matching preview
 * replay) animate; other rows start fully visible.
 */
@Composable
internal fun MessageArrivalAnimation(
    id: String,
    outgoing: Boolean,
    tracker: MessageArrivalTracker,
    preview: MessageArrivalPreview,
    animateArrival: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Keyed on id, so a slot reused for another message gets fresh progress; starting at 1 makes
    // the effect below skip animating.
    val progress = remember(id) { Animatable(if (animateArrival) 0f else 1f) }
    val density = LocalDensity.current
    // Debug builds take the style from the preview; release builds always use LIFT.
    val style = if (BuildConfig.DEBUG) preview.style else MessageArrivalStyle.LIFT
    // Only the row named in the preview sees the token; every other row gets 0 and never replays.
    val replay = if (preview.replayRow == id) preview.replayToken else 0
    LaunchedEffect(progress, replay) {
        try {
            if (replay > 0 && preview.takeReplay(id, replay)) progress.snapTo(0f)
            // A zero motion duration scale means animations are switched off, so the row jumps
            // straight to its end state.
            if (coroutineContext[MotionDurationScale]?.scaleFactor == 0f) {
                progress.snapTo(1f)
            } else if (progress.value < 1f) {
                val curve = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)
                val spec: DurationBasedAnimationSpec<Float> = when (style) {
                    MessageArrivalStyle.LIFT -> tween(durationMillis = 220, easing = curve)
                    MessageArrivalStyle.FADE -> tween(durationMillis = 240, easing = curve)
                    // Progress overshoots to 1.035 at 230 ms and dips to 0.995 at 310 ms before
                    // settling at 1, which the layer below turns into a slight scale bounce.
                    MessageArrivalStyle.SPRING -> keyframes {
                        durationMillis = 380
                        0f at 0 using curve
                        1.035f at 230 using curve
                        0.995f at 310 using curve
                        1f at 380
                    }
                }
                progress.animateTo(1f, spec)
            }
        } finally {
            // Runs whether the animation finishes, snaps or is cancelled, passing the current
            // monotonic time in milliseconds.
            tracker.take(id, System.nanoTime() / 1_000_000L)
        }
    }
    Box(
        Modifier.graphicsLayer {
            // Example for LIFT at progress 0: remaining is 1, so alpha is 0.9 and the row sits 8
            // dp lower.
            val remaining = 1f - progress.value
            alpha = when (style) {
                MessageArrivalStyle.FADE -> progress.value
                MessageArrivalStyle.LIFT -> 1f - remaining * 0.10f
                MessageArrivalStyle.SPRING -> 1f
            }
            translationY = if (style == MessageArrivalStyle.FADE) 0f else with(density) { 8.dp.toPx() } * remaining
            transformOrigin = if (style == MessageArrivalStyle.SPRING) {
                TransformOrigin(if (outgoing) 1f else 0f, 1f)
            } else {
                TransformOrigin.Center
            }
            val scale = if (style == MessageArrivalStyle.SPRING) 1f - remaining * 0.08f else 1f
            scaleX = scale
            scaleY = scale
        },
    ) { content() }
}
