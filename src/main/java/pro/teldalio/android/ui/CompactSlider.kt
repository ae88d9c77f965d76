/*
 * Renders a seek bar on a canvas and turns taps, drags and accessibility progress actions into
 * fractions from 0 to 1. A tap or accessibility action commits at once through onSeek, while a
 * drag holds a local scrub fraction that overrides progress for display and semantics until the
 * drag ends or is cancelled. Every input fraction passes through quantize, so drawing, semantics
 * and callbacks all see the same snapped value.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.round
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** A thin horizontal seek bar with a tap-or-drag thumb. While dragging, the
 *  previewed fraction is reported through [onPreview]; the seek is committed
 *  through [onSeek] when the drag ends. */
@Composable
fun CompactSlider(
    progress: Float,
    enabled: Boolean,
    onSeek: (Float) -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
    label: String = "",
    height: Dp = 44.dp,
    steps: Int = 0,
    valueDescription: String? = null,
    onPreview: (Float?) -> Unit = {},
) {
    // Keyed on enabled, so toggling enabled drops any scrub in progress and the bar falls back to
    // progress.
    var scrubFraction by remember(enabled) { mutableStateOf<Float?>(null) }
    val displayed = (scrubFraction ?: progress).coerceIn(0f, 1f)
    // The pointerInput blocks restart only when enabled or steps change, so these holders let
    // running gesture detectors call the newest callbacks without restarting.
    val latestOnSeek by rememberUpdatedState(onSeek)
    val latestOnPreview by rememberUpdatedState(onPreview)

    // Clamps, then snaps to steps + 1 equal intervals; with steps = 3 the interval count is 4, so
    // a raw 0.6 becomes round(2.4) / 4 = 0.5. Zero or negative steps leave the fraction
    // continuous.
    fun quantize(raw: Float): Float {
        val clamped = raw.coerceIn(0f, 1f)
        if (steps <= 0) return clamped
        val stepCount = (steps + 1).toFloat()
        return round(clamped * stepCount) / stepCount
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .semantics {
                contentDescription = label
                if (valueDescription != null) stateDescription = valueDescription
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = displayed,
                    range = 0f..1f,
                    steps = steps,
                )
                // Accessibility seeks skip the preview and commit directly, always reporting the
                // action as handled.
                if (enabled) {
                    setProgress { fraction ->
                        latestOnSeek(quantize(fraction))
                        true
                    }
                } else {
                    disabled()
                }
            }
            // Tap-to-seek and drag share the canvas width as the track length.
            .pointerInput(enabled, steps) {
                // Taps commit immediately with no preview. Positions past either edge are clamped
                // by quantize.
                if (enabled) detectTapGestures { offset -> latestOnSeek(quantize(offset.x / size.width)) }
            }
            .pointerInput(enabled, steps) {
                // Each drag update sets a new scrub fraction and previews it. onDragEnd commits
                // the last one and sends a null preview. onDragCancel clears the scrub and the
                // preview without seeking.
                if (enabled) detectDragGestures(
                    onDragStart = {
                        scrubFraction = quantize(it.x / size.width)
                        latestOnPreview(scrubFraction)
                    },
                    onDragEnd = {
                        scrubFraction?.let { latestOnSeek(it) }
                        scrubFraction = null
                        latestOnPreview(null)
                    },
                    onDragCancel = {
                        scrubFraction = null
                        latestOnPreview(null)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        scrubFraction = quantize(change.position.x / size.width)
                        latestOnPreview(scrubFraction)
                    },
                )
            },
    ) {
        // The track is inset on both sides so the round caps and thumb fit inside the canvas.
        val trackPadding = 6.dp.toPx()
        val centerY = size.height / 2
        val start = Offset(trackPadding, centerY)
        // On a canvas narrower than twice the padding, end is held at start, so the track has zero
        // length.
        val end = Offset((size.width - trackPadding).coerceAtLeast(trackPadding), centerY)
        // The thumb is placed by linear interpolation: with start 10 px, end 90 px and displayed
        // 0.25, it sits at 10 + 80 × 0.25 = 30 px.
        val thumb = Offset(start.x + (end.x - start.x) * displayed, centerY)
        drawLine(
            color = color.copy(alpha = 0.22f),
            start = start,
            end = end,
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // At zero the active segment would be zero-length and its round cap would still paint a
        // dot, so it is skipped.
        if (displayed > 0f) {
            drawLine(
                color = color,
                start = start,
                end = thumb,
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // The thumb is drawn last so it sits on top of both track lines.
        drawCircle(color = color, radius = 5.dp.toPx(), center = thumb)
    }
}
