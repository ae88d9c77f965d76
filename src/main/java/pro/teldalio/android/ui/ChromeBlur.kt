/*
 * Renders frosted bars over a shared backdrop. A host provides one offscreen graphics layer
 * through a composition local, a source modifier records its content into that layer and notes its
 * window position, and each bar modifier samples the region behind itself from that layer. Each
 * bar copies its strip of the backdrop, extended inward by a margin, into a pane layer offset by
 * the two window positions, blurs it natively or with two weighted tap passes, and masks it with a
 * black profile under DstIn so the blur fades out across a transition band. The matte is drawn
 * over it, as an image ramp or a plateau gradient, and then the bar's own content. A bar draws
 * only its matte until the source has drawn at least once.
 */
package pro.teldalio.android.ui

import android.os.Build
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import pro.teldalio.android.R
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Null outside a ChromeBackdropHost, which is how the source and bar modifiers detect that there
 * is no shared backdrop to read.
 */
private val LocalChromeScene =
    staticCompositionLocalOf<ChromeScene?> { null }

/** Hosts the shared backdrop layer that the bars sample. */
@Composable
fun ChromeBackdropHost(
    modifier: Modifier = Modifier,
    background: Color = LocalPalette.current.background,
    content: @Composable BoxScope.() -> Unit,
) {
    val layer = rememberGraphicsLayer()
    // Keyed on the layer, so the scene is rebuilt only if a different layer is remembered; it
    // carries that layer with the background, origin and recorded flag the other modifiers read
    // and write.
    val scene = remember(layer) { ChromeScene(layer) }
    // Copies the latest background into the scene after each successful composition, so bars read
    // the current color without the scene being recreated.
    SideEffect {
        scene.background = background
        layer.compositingStrategy = CompositingStrategy.Offscreen
    }
    CompositionLocalProvider(LocalChromeScene provides scene) {
        Box(modifier.fillMaxSize(), content = content)
    }
}

/** Records this content into the host's backdrop layer. Outside a host the
 * modifier is returned unchanged. */
@Composable
fun Modifier.chromeBackdropSource(): Modifier {
    val scene = LocalChromeScene.current ?: return this
    return onGloballyPositioned {
        // The source's window position is later subtracted from each bar's position, turning a bar
        // location into coordinates inside the recorded layer.
        scene.origin = it.positionInWindow()
    }.drawWithContent {
        // Every draw re-records the content into the shared layer and then draws that layer, so
        // the source still shows on screen while bars replay the same picture.
        scene.layer.record { this@drawWithContent.drawContent() }
        // While this is false, bars skip the blur and draw only their matte.
        scene.recorded = true
        drawLayer(scene.layer)
    }
}

/**
 * Frosted bar backdrop: the host's recorded backdrop is blurred and masked
 * with an alpha ramp so the blur fades into the matte plateau drawn from
 * the `chrome_matte_ramp` image (or from [plateauColor] as a gradient).
 *
 * On Android 12+ the pane is blurred at full resolution with a native blur
 * effect. Older versions render the pane at half resolution, blur it with
 * nine-tap separable Gaussian passes and scale it back up before applying
 * the mask ramp.
 */
@Composable
fun Modifier.chromeBarBackdrop(
    edge: FrostedBarEdge,
    transitionWidth: Dp = 50.dp,
    plateauColor: Color? = null,
    inwardExtension: Dp = 24.dp,
    foregroundWindow: (() -> Pair<Int, Int>)? = null,
    interceptsTouches: Boolean = true,
): Modifier {
    val scene = LocalChromeScene.current
    val palette = LocalPalette.current
    val isDark = palette.dark
    // The matte ramp follows the palette's dark flag; the blur mask ramp serves both themes, and
    // only its alpha matters because it is drawn under DstIn.
    val matteRamp = ImageBitmap.imageResource(
        if (isDark) R.drawable.chrome_matte_ramp_dark
        else R.drawable.chrome_matte_ramp_light
    )
    val blurScene = ImageBitmap.imageResource(R.drawable.chrome_blur_mask_ramp)
    // Without plateauColor the matte is a translucent black or white wash matching the theme.
    val wash = plateauColor
        ?: (if (isDark) Color.Black else Color.White).copy(alpha = 0.3019608f)
    // Three layers hold the copied pane, the horizontal blur result and the final blurred pane;
    // each list of nine holds one shifted copy per tap for one pass.
    val pane = rememberGraphicsLayer()
    val softenedHorizontal = rememberGraphicsLayer()
    val softenedPane = rememberGraphicsLayer()
    val blurSamplesHorizontal = List(9) { rememberGraphicsLayer() }
    val blurSamplesVertical = List(9) { rememberGraphicsLayer() }
    // Read inside drawWithCache, so a change of window position reruns the cache block and
    // recomputes the source offset.
    var localOrigin by remember { mutableStateOf(Offset.Zero) }
    // Marks the bar as a pointer-input target; the handler waits for each press to end and
    // consumes none of the events.
    val touchGuard = if (interceptsTouches) {
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                waitForUpOrCancellation()
            }
        }
    } else Modifier

    return this
        .onGloballyPositioned { localOrigin = it.positionInWindow() }
        .then(touchGuard)
        .drawWithCache {
        // Example at density 2 for a 112 px bar with defaults: inwardPx 48, fullHeight 160,
        // transition 100 (clamped to 1..fullHeight), blurHeight 60, which is the plateau height.
        val inwardPx = inwardExtension.toPx()
        val fullHeight = max((size.height + inwardPx).roundToInt(), 1)
        val transition = transitionWidth.roundToPx().coerceAtMost(fullHeight).coerceAtLeast(1)
        val blurHeight = fullHeight - transition
        val fullWidth = size.width.roundToInt().coerceAtLeast(1)
        // The strip always spans fullHeight: in that example a TOP strip runs from 0 to 160 and a
        // BOTTOM strip from -48 to 112, so the extra rows face the screen content.
        val blurTop = if (edge == FrostedBarEdge.TOP) 0f else -inwardPx
        val blurBottom = if (edge == FrostedBarEdge.TOP) fullHeight.toFloat() else size.height
        val blurStrip = Rect(0f, blurTop, size.width, blurBottom)

        // paneRadius is the blur sigma, 10 px at density 2, giving kernelRadius 30 px of margin
        // around the strip so edge taps sample real backdrop.
        val paneRadius = 5.dp.toPx()
        // Android 12+ blurs a full-resolution pane natively; older platforms
        // blur a half-resolution pane with separable Gaussian taps.
        val nativeBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        val scaleFactor = if (nativeBlur) 1f else 0.5f
        val kernelRadius = 3f * paneRadius
        // Nine Gaussian tap weights spaced 0.75 sigma apart; one sigma
        // equals the pane radius.
        val gaussianWeights = FloatArray(9) { index ->
            val x = (index - 4) * 0.75
            // Weights are symmetric, from exp(-4.5) ≈ 0.011 at the ends to 1 at the center tap;
            // they stay unnormalized because the running-sum alphas below normalize them.
            exp(-(x * x) / 2.0).toFloat()
        }
        // Tap spacing in pane pixels: 3.75 at paneRadius 10 on the half-resolution path; the
        // outermost tap shifts 4 steps, exactly kernelRadius times scaleFactor.
        val blurStepPx = 0.75f * paneRadius * scaleFactor
        // The strip plus kernelRadius on every side, scaled: a 400 px wide strip with kernelRadius
        // 30 gives 230 × 110 at half resolution.
        val paneSize = IntSize(
            max(((size.width + kernelRadius * 2f) * scaleFactor).roundToInt(), 1),
            max(((fullHeight + kernelRadius * 2f) * scaleFactor).roundToInt(), 1),
        )
        // Top-left of the strip in source-layer coordinates: a bar at window y 2000, a source at 0
        // and a BOTTOM strip starting at -48 give y 1952.
        val sourceOffset = localOrigin - (scene?.origin ?: Offset.Zero) + blurStrip.topLeft
        // Filled under the copied backdrop so transparent parts of the source blur against the
        // host background.
        val backdropFill = scene?.background ?: Color.Transparent
        val sceneMaskPaint = androidx.compose.ui.graphics.Paint()
        // Converts the pane radius to the platform blur radius.
        val nativeBlurRadius = max((paneRadius - 0.5f) / 0.57735f, 0.01f)
        // With paneRadius 10 the native radius is (10 - 0.5) / 0.57735 ≈ 16.45; Clamp extends edge
        // pixels rather than blurring in transparency.
        pane.renderEffect = if (nativeBlur) {
            BlurEffect(
                nativeBlurRadius,
                nativeBlurRadius,
                TileMode.Clamp,
            )
        } else {
            null
        }
        pane.compositingStrategy = CompositingStrategy.Offscreen
        listOf(pane, softenedHorizontal, softenedPane).forEach {
            it.compositingStrategy = CompositingStrategy.Offscreen
            it.clip = true
        }
        (blurSamplesHorizontal + blurSamplesVertical).forEach {
            // ModulateAlpha applies each tap's alpha to its draw calls without an offscreen
            // buffer; each tap holds a single drawLayer, so the result matches offscreen alpha.
            it.compositingStrategy = CompositingStrategy.ModulateAlpha
            it.clip = true
        }
        // A one-element array lets renderBackdrop set the flag; a new one comes with each cache
        // build, so the pane and blur layers are recorded once per rebuild and replayed
        // afterwards.
        val recordedPass = BooleanArray(1)

        onDrawWithContent {
            // A range whose second value exceeds the first is cut out of both backdrop and matte
            // with a difference clip; any other range is ignored.
            val foregroundRange = foregroundWindow?.invoke()
            if (foregroundRange != null && foregroundRange.second > foregroundRange.first) {
                val canvasState = drawContext
                val contentBounds = canvasState.size
                canvasState.canvas.save()
                try {
                    canvasState.transform.clipRect(
                        left = 0f,
                        top = foregroundRange.first.toFloat(),
                        right = size.width,
                        bottom = foregroundRange.second.toFloat(),
                        clipOp = ClipOp.Difference,
                    )
                    renderBackdrop(
                        scene = scene,
                        prepared = recordedPass,
                        pane = pane,
                        paneSize = paneSize,
                        nativeBlur = nativeBlur,
                        blurSamplesHorizontal = blurSamplesHorizontal,
                        softenedHorizontal = softenedHorizontal,
                        blurSamplesVertical = blurSamplesVertical,
                        softenedPane = softenedPane,
                        blurStrip = blurStrip,
                        scaleFactor = scaleFactor,
                        backdropFill = backdropFill,
                        kernelRadius = kernelRadius,
                        sourceOffset = sourceOffset,
                        gaussianWeights = gaussianWeights,
                        blurStepPx = blurStepPx,
                        sceneMaskPaint = sceneMaskPaint,
                        blurScene = blurScene,
                        edge = edge,
                        fullHeight = fullHeight,
                        blurHeight = blurHeight,
                        plateauColor = plateauColor,
                        transition = transition,
                        fullWidth = fullWidth,
                        wash = wash,
                        matteRamp = matteRamp,
                    )
                } finally {
                    // Restores the clip and the saved draw-context size, so drawContent below is
                    // not clipped by the band.
                    canvasState.canvas.restore()
                    canvasState.size = contentBounds
                }
            } else {
                renderBackdrop(
                    scene = scene,
                    prepared = recordedPass,
                    pane = pane,
                    paneSize = paneSize,
                    nativeBlur = nativeBlur,
                    blurSamplesHorizontal = blurSamplesHorizontal,
                    softenedHorizontal = softenedHorizontal,
                    blurSamplesVertical = blurSamplesVertical,
                    softenedPane = softenedPane,
                    blurStrip = blurStrip,
                    scaleFactor = scaleFactor,
                    backdropFill = backdropFill,
                    kernelRadius = kernelRadius,
                    sourceOffset = sourceOffset,
                    gaussianWeights = gaussianWeights,
                    blurStepPx = blurStepPx,
                    sceneMaskPaint = sceneMaskPaint,
                    blurScene = blurScene,
                    edge = edge,
                    fullHeight = fullHeight,
                    blurHeight = blurHeight,
                    plateauColor = plateauColor,
                    transition = transition,
                    fullWidth = fullWidth,
                    wash = wash,
                    matteRamp = matteRamp,
                )
            }
            // Bar content comes last, over the matte and outside any clip set above.
            drawContent()
        }
    }
}

/**
 * Draws the masked blur when the scene has been recorded, then always the matte; the blur layers
 * are built on the first such draw and reused while prepared[0] stays true.
 */
private fun DrawScope.renderBackdrop(
    scene: ChromeScene?,
    prepared: BooleanArray,
    pane: GraphicsLayer,
    paneSize: IntSize,
    nativeBlur: Boolean,
    blurSamplesHorizontal: List<GraphicsLayer>,
    softenedHorizontal: GraphicsLayer,
    blurSamplesVertical: List<GraphicsLayer>,
    softenedPane: GraphicsLayer,
    blurStrip: Rect,
    scaleFactor: Float,
    backdropFill: Color,
    kernelRadius: Float,
    sourceOffset: Offset,
    gaussianWeights: FloatArray,
    blurStepPx: Float,
    sceneMaskPaint: androidx.compose.ui.graphics.Paint,
    blurScene: ImageBitmap,
    edge: FrostedBarEdge,
    fullHeight: Int,
    blurHeight: Int,
    plateauColor: Color?,
    transition: Int,
    fullWidth: Int,
    wash: Color,
    matteRamp: ImageBitmap,
) {
    if (scene != null && scene.recorded) {
        if (!prepared[0]) {
            // Scales down so the pane holds scaleFactor resolution, fills it with the background,
            // then shifts the source layer so the strip's top-left lands at (kernelRadius,
            // kernelRadius).
            pane.record(paneSize) {
                withTransform({ scale(scaleFactor, scaleFactor, Offset.Zero) }) {
                    drawRect(backdropFill, size = Size(size.width / scaleFactor, size.height / scaleFactor))
                    withTransform({
                        translate(
                            kernelRadius - sourceOffset.x,
                            kernelRadius - sourceOffset.y,
                        )
                    }) { drawLayer(scene.layer) }
                }
            }
            if (!nativeBlur) {
                // Horizontal pass: each tap blends in with its share of the
                // running weight total.
                var cumulative = 0f
                blurSamplesHorizontal.forEachIndexed { index, layer ->
                    cumulative += gaussianWeights[index]
                    // Over opaque pixels, drawing taps in order at w_i divided by the running sum
                    // leaves the normalized weighted average: tap 0 gets alpha 1, tap 1 gets 0.080
                    // / 0.091 ≈ 0.88.
                    layer.alpha = gaussianWeights[index] / cumulative
                    layer.record(paneSize) {
                        translate((index - 4) * blurStepPx, 0f) { drawLayer(pane) }
                    }
                }
                softenedHorizontal.record(paneSize) {
                    blurSamplesHorizontal.forEach { drawLayer(it) }
                }
                // Vertical pass over the horizontally blurred pane.
                var cumulativeVertical = 0f
                blurSamplesVertical.forEachIndexed { index, layer ->
                    cumulativeVertical += gaussianWeights[index]
                    layer.alpha = gaussianWeights[index] / cumulativeVertical
                    layer.record(paneSize) {
                        // Sampling the horizontal result makes the two passes one separable
                        // two-dimensional blur.
                        translate(0f, (index - 4) * blurStepPx) { drawLayer(softenedHorizontal) }
                    }
                }
                softenedPane.record(paneSize) {
                    blurSamplesVertical.forEach { drawLayer(it) }
                }
            }
            // On the native path only the pane was recorded; its render effect blurs it when
            // drawn.
            prepared[0] = true
        }

        val canvasState = drawContext
        val initialSize = canvasState.size
        canvasState.canvas.save()
        try {
            // The intersect clip confines the blur to the strip; the saveLayer that follows
            // isolates it so the DstIn mask affects only the blurred pixels, not what lies beneath
            // the bar.
            canvasState.transform.clipRect(
                left = blurStrip.left,
                top = blurStrip.top,
                right = blurStrip.right,
                bottom = blurStrip.bottom,
                clipOp = ClipOp.Intersect,
            )
            val framework = canvasState.canvas
            framework.saveLayer(blurStrip, sceneMaskPaint)
            // Moves to the pane origin, kernelRadius above and left of the strip, and scales by 1
            // / scaleFactor so a half-resolution pane is stretched back onto the strip.
            canvasState.transform.translate(blurStrip.left - kernelRadius, blurStrip.top - kernelRadius)
            withTransform({ scale(1f / scaleFactor, 1f / scaleFactor, Offset.Zero) }) {
                drawLayer(if (nativeBlur) pane else softenedPane)
            }
            canvasState.transform.translate(-(blurStrip.left - kernelRadius), -(blurStrip.top - kernelRadius))
            canvasState.transform.translate(blurStrip.left, blurStrip.top)
            // Black under DstIn keeps the blur fully over the plateau and fades it by the mask
            // ramp's alpha; because the blend is not SrcOver, the ramp image is used even when
            // plateauColor is set.
            drawProfile(edge, fullHeight, blurHeight, plateauColor, transition, fullWidth, blurScene, Color.Black, BlendMode.DstIn)
            canvasState.transform.translate(-blurStrip.left, -blurStrip.top)
            // Compositing the isolated layer lays the masked blur onto the canvas.
            framework.restore()
        } finally {
            canvasState.canvas.restore()
            canvasState.size = initialSize
        }
    }

    // The matte is drawn whether or not a blur was, so an unrecorded scene still shows the wash
    // and ramp.
    withTransform({ translate(blurStrip.left, blurStrip.top) }) {
        drawProfile(
            edge,
            fullHeight,
            blurHeight,
            plateauColor,
            transition,
            fullWidth,
            matteRamp,
            wash,
        )
    }
}

/**
 * TOP draws the profile directly; BOTTOM mirrors it around the middle of the fullHeight strip,
 * putting the plateau at the bottom and the ramp fading upward.
 */
private fun DrawScope.drawProfile(
    edge: FrostedBarEdge,
    fullHeight: Int,
    blurHeight: Int,
    plateauColor: Color?,
    transition: Int,
    fullWidth: Int,
    image: ImageBitmap,
    plateau: Color,
    imageBlend: BlendMode = BlendMode.SrcOver,
) {
    if (edge == FrostedBarEdge.TOP) {
        drawProfileTop(blurHeight, plateau, imageBlend, plateauColor, fullHeight, transition, fullWidth, image)
    } else {
        withTransform({
            scale(1f, -1f, Offset(size.width / 2f, fullHeight / 2f))
        }) {
            drawProfileTop(blurHeight, plateau, imageBlend, plateauColor, fullHeight, transition, fullWidth, image)
        }
    }
}

/**
 * Fills rows 0 to blurHeight with the plateau color, then the transition rows below with a
 * gradient or the stretched ramp image; under DstIn only their alpha counts.
 */
private fun DrawScope.drawProfileTop(
    blurHeight: Int,
    plateau: Color,
    imageBlend: BlendMode,
    plateauColor: Color?,
    fullHeight: Int,
    transition: Int,
    fullWidth: Int,
    image: ImageBitmap,
) {
    // No plateau is drawn when the transition takes the whole height.
    if (blurHeight > 0) {
        drawRect(plateau, size = Size(size.width, blurHeight.toFloat()), blendMode = imageBlend)
    }
    if (plateauColor != null && imageBlend == BlendMode.SrcOver) {
        // Alpha falls across the transition as 1, 0.84, 0.5, 0.16, 0 of the plateau alpha: 0.6,
        // 0.504, 0.3, 0.096, 0 for a plateau of alpha 0.6.
        val curve = Brush.verticalGradient(
            0.00f to plateau,
            0.25f to plateau.copy(alpha = plateau.alpha * 0.84f),
            0.50f to plateau.copy(alpha = plateau.alpha * 0.50f),
            0.75f to plateau.copy(alpha = plateau.alpha * 0.16f),
            1.00f to plateau.copy(alpha = 0f),
            startY = blurHeight.toFloat(),
            endY = fullHeight.toFloat(),
        )
        drawRect(curve, topLeft = Offset(0f, blurHeight.toFloat()), size = Size(size.width, transition.toFloat()))
    } else {
        // The ramp image is stretched to fullWidth by transition pixels with low filtering.
        drawImage(
            image,
            dstOffset = IntOffset(0, blurHeight),
            dstSize = IntSize(fullWidth, transition),
            blendMode = imageBlend,
            filterQuality = FilterQuality.Low,
        )
    }
}

/** The screen edge a frosted bar sits on; its blur fades away from that edge. */
enum class FrostedBarEdge { TOP, BOTTOM }
