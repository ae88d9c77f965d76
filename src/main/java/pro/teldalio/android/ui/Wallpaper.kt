/*
 * Supplies the chat wallpaper and the translucent, blurred surfaces drawn over it. ChatWallpaper
 * shows a flat palette color when the wallpaper index is 5; otherwise it shows one of five vector
 * wallpapers for the theme, tinted through a grayscale color matrix. LiveBackdropHost publishes
 * one shared ChromeScene through a composition local. contextBackdropSource records its content
 * into that scene and still draws it, and contextBackdrop draws the blurred part of that recording
 * lying behind its own node, aligned by the window positions of both. frostedControl, frostedBar
 * and sharedFilterBackdrop style controls and bars, the last two through chromeBarBackdrop.
 */
package pro.teldalio.android.ui

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import pro.teldalio.android.R

/**
 * Defaults to null, so outside a LiveBackdropHost both contextBackdropSource and contextBackdrop
 * return their modifier unchanged.
 */
private val LocalContextBackdrop = staticCompositionLocalOf<ChromeScene?> { null }

/**
 * Maps a theme key and index to a drawable: "night" and "dark" have their own sets, and any other
 * key, including an unknown one, falls back to the light set.
 */
fun wallpaperResource(theme: String, index: Int): Int {
    val options = when (theme) {
        "night" -> listOf(
            R.drawable.wallpaper_vector_night_1, R.drawable.wallpaper_vector_night_2,
            R.drawable.wallpaper_vector_night_3, R.drawable.wallpaper_vector_night_4,
            R.drawable.wallpaper_vector_night_5
        )
        "dark" -> listOf(
            R.drawable.wallpaper_vector_dark_1, R.drawable.wallpaper_vector_dark_2,
            R.drawable.wallpaper_vector_dark_3, R.drawable.wallpaper_vector_dark_4,
            R.drawable.wallpaper_vector_dark_5
        )
        else -> listOf(
            R.drawable.wallpaper_vector_light_1, R.drawable.wallpaper_vector_light_2,
            R.drawable.wallpaper_vector_light_3, R.drawable.wallpaper_vector_light_4,
            R.drawable.wallpaper_vector_light_5
        )
    }
    // Out-of-range indices are clamped rather than rejected: index 7 picks the fifth drawable and
    // -1 the first.
    return options[index.coerceIn(0, 4)]
}

@Composable
fun ChatWallpaper(modifier: Modifier = Modifier, palette: Palette = LocalPalette.current) {
    // Index 5 means no image, only the palette background, so the tint filter and drawable lookup
    // are skipped.
    if (palette.wallpaper == 5) {
        Box(modifier.fillMaxSize().background(palette.background))
        return
    }
    // Luminance grayscale, tinted toward the accent color
    val tintFilter = remember(palette.wallpaperMode, palette.accent, palette.dark) {
        // MONO gives strength 0, which makes r, g and b all 1 and leaves a pure gray image; dark
        // themes lean three times harder toward the accent than light ones.
        val strength = when {
            palette.wallpaperMode == WallpaperMode.MONO -> 0f
            palette.dark -> 0.75f
            else -> 0.25f
        }
        // Each channel factor blends 1 with the accent channel. In a dark theme with a pure red
        // accent this gives r = 0.25 + 0.75 × 1 = 1 and g = b = 0.25, so grays come out reddish.
        val r = 1f - strength + palette.accent.red * strength
        val g = 1f - strength + palette.accent.green * strength
        val b = 1f - strength + palette.accent.blue * strength
        // Rec. 709 luma weights; each matrix row scales the same luminance by one channel factor,
        // and alpha passes through untouched.
        val lumaR = 0.2126f
        val lumaG = 0.7152f
        val lumaB = 0.0722f
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    r * lumaR, r * lumaG, r * lumaB, 0f, 0f,
                    g * lumaR, g * lumaG, g * lumaB, 0f, 0f,
                    b * lumaR, b * lumaG, b * lumaB, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        )
    }
    Image(
        painter = painterResource(wallpaperResource(palette.themeKey, palette.wallpaper)),
        contentDescription = null,
        modifier = modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        colorFilter = tintFilter
    )
}

@Composable
fun LiveBackdropHost(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // One layer per host, shared by every source and reader under it; the scene is keyed on it so
    // it is rebuilt only if the layer changes.
    val contextLayer = rememberGraphicsLayer()
    val contextBackdrop = remember(contextLayer) { ChromeScene(contextLayer) }
    ChromeBackdropHost(modifier = modifier) {
        CompositionLocalProvider(LocalContextBackdrop provides contextBackdrop) {
            content()
        }
    }
}

@Composable
fun Modifier.contextBackdropSource(enabled: Boolean = true): Modifier {
    if (!enabled) return this
    val backdrop = LocalContextBackdrop.current ?: return this
    return this.recordBackdrop(backdrop)
}

/**
 * Panel styling for controls, with rounded corners.
 */
@Composable
fun Modifier.frostedControl(radius: Dp = 24.dp, lightContrast: Boolean = false): Modifier {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(radius)
    // lightContrast only takes effect on light palettes: it swaps the faint white rim for a darker
    // one and strengthens the shadow.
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
    // The shadow is drawn unclipped before clip(shape), so it can spill outside the corners while
    // the fill and the border stay inside them.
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

/**
 * Shares the top-edge bar backdrop with a narrower transition, an almost opaque plateau in the
 * given canvas color and no inward extension, passing foregroundWindow through unchanged.
 */
@Composable
fun Modifier.sharedFilterBackdrop(
    canvas: Color,
    foregroundWindow: () -> Pair<Int, Int>,
): Modifier {
    return chromeBarBackdrop(
        edge = FrostedBarEdge.TOP,
        transitionWidth = 28.dp,
        plateauColor = canvas.copy(alpha = 0.985f),
        inwardExtension = 0.dp,
        foregroundWindow = foregroundWindow,
        false,
    )
}

/**
 * The window position is stored so readers can compute their offset within the recording; it is
 * written only when it actually changes.
 */
private fun Modifier.recordBackdrop(backdrop: ChromeScene): Modifier =
    onGloballyPositioned {
        val next = it.positionInWindow()
        if (backdrop.origin != next) backdrop.origin = next
    }
        .drawWithContent {
            // `record` replays `drawContent` into the backdrop's layer, but the
            // on-screen pass has to draw that layer explicitly — a recording is
            // not itself drawn.
            backdrop.layer.record { this@drawWithContent.drawContent() }
            // Lets readers skip drawing until a first recording exists, instead of drawing an
            // empty layer.
            backdrop.recorded = true
            drawLayer(backdrop.layer)
        }

/**
 * Reads whatever scene the nearest LiveBackdropHost provides.
 */
@Composable
fun Modifier.contextBackdrop(): Modifier = blurredBackdrop(LocalContextBackdrop.current)

/**
 * The live recording behind the current element.
 *
 * Unchanged when no backdrop is in context: nothing recorded one, so there is
 * nothing real to show and the caller keeps its own surface.
 */
@Composable
private fun Modifier.blurredBackdrop(backdrop: ChromeScene?): Modifier {
    if (backdrop == null) return this
    val pane = rememberGraphicsLayer()
    val horizontalPane = rememberGraphicsLayer()
    // Kept in state and read inside drawWithCache, so a change of position rebuilds the cache with
    // the new relative offset.
    val origin = remember { mutableStateOf(Offset.Zero) }
    return this
        .onGloballyPositioned { coordinates ->
            val next = coordinates.positionInWindow()
            if (origin.value != next) origin.value = next
        }
        .drawWithCache { blurredBackdropCache(backdrop, pane, horizontalPane, origin) }
}

// Draws the part of the recorded backdrop that lies behind this node, blurred.
// From Android 12 on the pane gets a platform blur effect; before that the blur is
// built by hand from two separable passes of weighted, offset copies of the backdrop.
private fun CacheDrawScope.blurredBackdropCache(
    backdrop: ChromeScene,
    pane: GraphicsLayer,
    horizontalPane: GraphicsLayer,
    originState: MutableState<Offset>,
): DrawResult {
    // Reading the delegated state here ties the cache to the node's window position.
    val origin by originState
    val radius = 24.dp.toPx()
    // Android 12 (API 31) is the first level with a platform blur render effect.
    val modern = Build.VERSION.SDK_INT >= 31
    // The hand-made blur renders into a downscaled pane to keep the sample passes cheap.
    val renderScale = if (modern) 1f else 0.125f
    // Extra room around the node so the blur has pixels to sample at the edges.
    val support = radius * (if (modern) 2f else 1f)
    // For example, at density 2 the radius is 48 px, so padding is 96 px on API 31 and later and
    // 48 px below it.
    val paddingX = support
    val paddingY = support
    val region = Rect(Offset.Zero, size)
    // Position of this node inside the recording: a node at (100, 300) over a source at (0, 0)
    // gives (100, 300), so the backdrop is shifted by padding minus that amount.
    val relative = origin - backdrop.origin
    // Below API 31, a 400 × 100 px node with 48 px padding gives (496 × 0.125, 196 × 0.125) = (62,
    // 24.5), rounded to 62 × 25. The minimum of 1 keeps zero-sized nodes valid.
    val paneSize = IntSize(
        ((size.width + paddingX * 2) * renderScale).roundToInt().coerceAtLeast(1),
        ((size.height + 2 * paddingY) * renderScale).roundToInt().coerceAtLeast(1),
    )
    val accumulation = Paint().apply { blendMode = BlendMode.Plus }
    // Gaussian kernel weights for the taps on either side of the center sample.
    val center = 6
    // Thirteen taps with weight exp(−d²/18), a Gaussian of sigma 3: 1 at the center and about
    // 0.135 at the outermost taps.
    val weights = FloatArray(center * 2 + 1) { i ->
        exp(-((i - center) * (i - center)).toDouble() / 18.0).toFloat()
    }
    val weightSum = weights.sum()
    // The outermost tap lands exactly one radius from the center.
    val sampleStep = radius / center
    val maskLayer = Paint()
    pane.renderEffect = if (modern) BlurEffect(radius, radius, TileMode.Clamp) else null
    pane.compositingStrategy = CompositingStrategy.Offscreen
    horizontalPane.compositingStrategy = CompositingStrategy.Offscreen
    pane.alpha = 1f
    return onDrawBehind {
        // Until some source has recorded, nothing is drawn behind this node.
        if (backdrop.recorded) {
            if (!modern) {
                // Horizontal pass: additive, weighted copies of the backdrop shifted along x.
                horizontalPane.record(paneSize) {
                    scale(renderScale, renderScale, Offset.Zero) {
                        weights.forEachIndexed { i, weight ->
                            accumulation.alpha = weight / weightSum
                            val canvas = drawContext.canvas
                            // Inside record, size is the pane's reduced size, so dividing by
                            // renderScale restores the full-size extent of the layer.
                            canvas.saveLayer(
                                Rect(0f, 0f, size.width / renderScale, size.height / renderScale),
                                accumulation,
                            )
                            translate(paddingX - relative.x + (i - center) * sampleStep, paddingY - relative.y) {
                                drawLayer(backdrop.layer)
                            }
                            canvas.restore()
                        }
                    }
                }
            }
            // On API 31 and later this is a single unblurred copy that the pane's BlurEffect
            // softens; below that it is the vertical pass over horizontalPane.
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
                        // This pass runs in the pane's own reduced pixels, so the offset is scaled
                        // down to match the horizontal pass.
                        translate(0f, (i - center) * sampleStep * renderScale) {
                            drawLayer(horizontalPane)
                        }
                        canvas.restore()
                    }
                }
            }
            // Clipping to the node bounds hides the padding ring, which only serves as sampling
            // margin.
            clipRect(region.left, region.top, region.right, region.bottom) {
                val canvas = drawContext.canvas
                canvas.saveLayer(region, maskLayer)
                // Undoes the padding and upscales the pane by 1/renderScale (8 on older devices),
                // so its content lines up with the node's top-left.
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
