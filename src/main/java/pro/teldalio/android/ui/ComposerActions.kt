/*
 * Lays out two 44dp slots whose second slot slides from beside the first to beneath it as `column`
 * toggles. An animated progress value from 0 to 1 drives both offsets, and the measure policy
 * reads it on each pass.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun ComposerActions(column: Boolean, attachments: @Composable () -> Unit, templates: @Composable () -> Unit) {
    // The target is 1 for the column arrangement and 0 for the row arrangement.
    val progress = animateFloatAsState(if (column) 1f else 0f, tween(240, easing = FastOutSlowInEasing), label = "composerActions")
    // The animated value is read during measurement only, so the layout moves without recomposition.
    val measurePolicy = remember(progress) {
        MeasurePolicy { measurables, constraints ->
            val buttonSize = 44.dp.roundToPx()
            val horizontalGap = 52.dp.toPx()
            val verticalGap = 48.dp.toPx()
            // Each child is forced to exactly 44dp square, whatever its content size.
            val placeables = measurables.map { it.measure(Constraints.fixed(buttonSize, buttonSize)) }
            // At progress 0.5 the second slot sits 26dp right and 24dp down.
            val attachmentOffset = ((1f - progress.value) * horizontalGap).roundToInt()
            val templateOffset = (progress.value * verticalGap).roundToInt()
            // The overall size is clamped to the incoming constraints.
            layout(constraints.constrainWidth(buttonSize + attachmentOffset), constraints.constrainHeight(buttonSize + templateOffset)) {
                placeables[0].placeRelative(0, 0)
                placeables[1].placeRelative(attachmentOffset, templateOffset)
            }
        }
    }
    // The order of the Boxes sets the placeable indices: attachments first, templates second.
    Layout({ Box { attachments() }; Box { templates() } }, measurePolicy = measurePolicy)
}
