package pro.teldalio.android.ui

import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.exp
import kotlin.math.roundToInt

// Draws the part of the recorded backdrop that lies behind this node, blurred.
// From Android 12 on the pane gets a platform blur effect; before that the blur is
// built by hand from two separable passes of weighted, offset copies of the backdrop.
private fun CacheDrawScope.blurredBackdropCache(
    backdrop: LiveBackdrop,
    pane: GraphicsLayer,
    horizontalPane: GraphicsLayer,
    originState: MutableState<Offset>,
): DrawResult {
    val origin by originState
    val radius = 24.dp.toPx()
    val modern = Build.VERSION.SDK_INT >= 31
    // The hand-made blur renders into a downscaled pane to keep the sample passes cheap.
    val renderScale = if (modern) 1f else 0.125f
    // Extra room around the node so the blur has pixels to sample at the edges.
    val support = radius * (if (modern) 2f else 1f)
    val paddingX = support
    val paddingY = support
    val region = Rect(Offset.Zero, size)
    val relative = origin - backdrop.origin
    // Example: a 200x100px node with 48px padding and scale 0.125 gives a 37x25 pane. The size is
    // coerced to at least 1 so an empty node still gets a valid layer.
    val paneSize = IntSize(
        ((size.width + paddingX * 2) * renderScale).roundToInt().coerceAtLeast(1),
        ((size.height + 2 * paddingY) * renderScale).roundToInt().coerceAtLeast(1),
    )
    val accumulation = Paint().apply { blendMode = BlendMode.Plus }
    // Gaussian kernel weights for the taps on either side of the center sample.
    val center = 6
    // exp(-d²/18) is a Gaussian with sigma 3 over d = -6..6. The outer taps weigh exp(-2), about
    // 0.135.
    val weights = FloatArray(center * 2 + 1) { i ->
        exp(-((i - center) * (i - center)).toDouble() / 18.0).toFloat()
    }
    val weightSum = weights.sum()
    val sampleStep = radius / center
    val maskLayer = Paint()
    pane.renderEffect = if (modern) BlurEffect(radius, radius, TileMode.Clamp) else null
    pane.compositingStrategy = CompositingStrategy.Offscreen
    horizontalPane.compositingStrategy = CompositingStrategy.Offscreen
    pane.alpha = 1f
    return onDrawBehind {
        if (backdrop.recorded) {
            if (!modern) {
                // Horizontal pass: additive, weighted copies of the backdrop shifted along x.
                horizontalPane.record(paneSize) {
                    scale(renderScale, renderScale, Offset.Zero) {
                        weights.forEachIndexed { i, weight ->
                            accumulation.alpha = weight / weightSum
                            val canvas = drawContext.canvas
                            // The layer bounds are divided by renderScale so that under the scale
                            // they cover the whole pane.
                            canvas.saveLayer(
                                Rect(0f, 0f, size.width / renderScale, size.height / renderScale),
                                accumulation,
                            )
                            // Places the node's top-left at (paddingX, paddingY) in unscaled
                            // coordinates, then shifts each tap along x; the outer taps sit at
                            // plus or minus radius.
                            translate(paddingX - relative.x + (i - center) * sampleStep, paddingY - relative.y) {
                                drawLayer(backdrop.layer)
                            }
                            canvas.restore()
                        }
                    }
                }
            }
            pane.record(paneSize) {
                if (modern) {
                    translate(paddingX - relative.x, paddingY - relative.y) {
                        drawLayer(backdrop.layer)
                    }
                } else {
                    // Vertical pass over the horizontally blurred pane.
                    weights.forEachIndexed { i, weight ->
                        accumulation.alpha = weight / weightSum
                        val canvas = drawContext.canvas
                        canvas.saveLayer(Rect(0f, 0f, size.width, size.height), accumulation)
                        // This pass has no scale, so the step is converted to pane pixels. With
                        // renderScale 0.125 a 6px step becomes 0.75px.
                        translate(0f, (i - center) * sampleStep * renderScale) {
                            drawLayer(horizontalPane)
                        }
                        canvas.restore()
                    }
                }
            }
            // Clips to the node bounds so the blurred padding margin is not drawn.
            clipRect(region.left, region.top, region.right, region.bottom) {
                val canvas = drawContext.canvas
                canvas.saveLayer(region, maskLayer)
                // Undoes the padding offset and scales the pane back up, 8x in the hand-made path.
                translate(-paddingX, -paddingY) {
                    scale(1f / renderScale, 1f / renderScale, Offset.Zero) {
                        drawLayer(pane)
                    }
                }
                canvas.restore()
            }
        }
    }
}
