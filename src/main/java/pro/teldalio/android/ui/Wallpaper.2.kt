package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.frostedControl(radius: Dp = 24.dp, lightContrast: Boolean = false): Modifier {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(radius)
    // The dark stroke applies only to a light palette; in a dark palette lightContrast has no
    // effect.
    val liquidStroke = if (lightContrast && !p.dark) {
        listOf(
            Color.Black.copy(alpha = 0.04f),
            Color.Black.copy(alpha = 0.07f),
        )
    } else {
        listOf(
            Color.White.copy(alpha = if (p.dark) 0.14f else 0.32f),
            Color.White.copy(alpha = 0.025f),
        )
    }
    // The shadow comes before the clip and uses clip = false, so it falls outside the shape;
    // background and border after the clip stay inside it.
    return this
        .shadow(
            if (lightContrast && !p.dark) 4.dp else 2.dp,
            shape,
            clip = false,
            ambientColor = if (lightContrast && !p.dark) Color.Black.copy(alpha = 0.09f) else Color.White.copy(alpha = 0.025f),
            spotColor = Color.Black.copy(alpha = if (lightContrast && !p.dark) 0.12f else 0.06f),
        )
        .clip(shape)
        .background(p.control)
        .border(0.75.dp, Brush.verticalGradient(liquidStroke), shape)
}

@Composable
fun Modifier.frostedBar(edge: FrostedBarEdge = FrostedBarEdge.TOP, transitionWidth: Dp = 50.dp): Modifier {
    return chromeBarBackdrop(edge, transitionWidth)
}

@Composable
fun Modifier.sharedFilterBackdrop(
    canvas: Color,
    foregroundWindow: () -> Pair<Int, Int>,
): Modifier {
    return chromeBarBackdrop(
        edge = FrostedBarEdge.TOP,
        transitionWidth = 28.dp,
        tint = canvas.copy(alpha = 0.985f),
        dissolve = 0.dp,
        foregroundWindow = foregroundWindow,
        false,
    )
}

/**
 * The live backdrop recorded for this subtree, or null when nothing recorded one.
 */
private val LocalContextBackdrop = staticCompositionLocalOf<LiveBackdrop?> { null }

private fun Modifier.recordBackdrop(backdrop: LiveBackdrop): Modifier =
    onGloballyPositioned {
        val next = it.positionInWindow()
        // Same change-only write as in blurredBackdrop, so an unmoved recorder leaves the origin
        // untouched.
        if (backdrop.origin != next) backdrop.origin = next
    }
        .drawWithContent {
            // `record` replays `drawContent` into the backdrop's layer, but the
            // on-screen pass has to draw that layer explicitly — a recording is
            // not itself drawn.
            backdrop.layer.record { drawContent() }
            // Set only after the layer holds content, so readers never draw an unrecorded layer.
            backdrop.recorded = true
            drawLayer(backdrop.layer)
        }

@Composable
fun Modifier.contextBackdrop(): Modifier = blurredBackdrop(LocalContextBackdrop.current)

/**
 * The live recording behind the current element.
 *
 * Unchanged when no backdrop is in context: nothing recorded one, so there is
 * nothing real to show and the caller keeps its own surface.
 */
@Composable
private fun Modifier.blurredBackdrop(backdrop: LiveBackdrop?): Modifier {
    if (backdrop == null) return this
    val pane = rememberGraphicsLayer()
    val horizontalPane = rememberGraphicsLayer()
    var origin by remember { mutableStateOf(Offset.Zero) }
    return this
        .onGloballyPositioned { coordinates ->
            val next = coordinates.positionInWindow()
            // Writes only when the position changes, so a layout pass that leaves the element in
            // place writes no state.
            if (origin != next) origin = next
        }
        .drawWithCache {
            onDrawBehind {
                // The recording layer is only filled once recordBackdrop has drawn, so until then
                // nothing is drawn behind rather than an empty layer.
                if (!backdrop.recorded) return@onDrawBehind
                // Lift this element's window of the backdrop, offset by its position.
                horizontalPane.record {
                    // Shifting by minus this element's window position brings its own window of
                    // the recording to its top-left. An element at (40, 300) draws the recording's
                    // point (40, 300) at its (0, 0).
                    translate(-origin.x, -origin.y) { drawLayer(backdrop.layer) }
                }
                pane.record { drawLayer(horizontalPane) }
                drawLayer(pane)
            }
        }
}
