/*
 * Shows one story photo that fits the viewport and lets the user pinch-zoom between 1x and 5x, pan
 * while zoomed, and double-tap to toggle 2.5x around the tapped point. The gesture handlers write
 * `scale` and `offset`, and the image's `graphicsLayer` reads them. Every new offset passes
 * through `boundedOffset`, which uses the loaded image's intrinsic size to keep the image edges
 * from moving inside the viewport. The caller is told whenever the photo is zoomed or a transform
 * gesture is running, and is told `false` when the composable leaves composition.
 */
package pro.teldalio.android.stories

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import coil.ImageLoader
import coil.compose.AsyncImage
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun StoryZoomablePhoto(
    model: Any,
    imageLoader: ImageLoader,
    interactionChanged: (Boolean) -> Unit,
    onSuccess: () -> Unit,
    onError: () -> Unit,
) {
    // Keyed on `model`, so a new photo starts at 1x with no offset and no known size. `viewport`
    // is not keyed because the box's size does not depend on the photo.
    var scale by remember(model) { mutableFloatStateOf(1f) }
    var offset by remember(model) { mutableStateOf(Offset.Zero) }
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    var naturalSize by remember(model) { mutableStateOf(IntSize.Zero) }
    var twoFingerGesture by remember(model) { mutableStateOf(false) }
    val currentOnInteractionChanged by rememberUpdatedState(interactionChanged)

    // Runs after every successful recomposition, so the caller always sees the latest flag. Scale
    // is compared against 1.01 rather than 1 so that values just above 1x still count as not
    // zoomed.
    SideEffect {
        currentOnInteractionChanged(twoFingerGesture || scale > 1.01f)
    }
    DisposableEffect(Unit) {
        onDispose { currentOnInteractionChanged(false) }
    }

    // Also runs on first composition. A resize or a new photo resets the transform, because
    // offsets clamped for the old viewport no longer fit the new one.
    LaunchedEffect(viewport, model) {
        scale = 1f
        offset = Offset.Zero
        twoFingerGesture = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { viewport = it }
            .testTag("stories.viewer.image")
            .semantics {
                // Reports the zoom level as a percentage, so 2.5x becomes "250%".
                stateDescription = "${(scale * 100).roundToInt()}%"
            }
            .pointerInput(model, viewport) {
                // Worked example: in a 1000-wide box, a double-tap at x=800 from 1x gives
                // (500-800)*(2.5-1) = -450. Scaling about the centre moves the tapped point to
                // 500+750, and the -450 shift brings it back to 800. If the photo is already
                // zoomed, the target is 1x and the offset becomes zero.
                detectTapGestures(
                    onDoubleTap = { tapOffset ->
                        val targetScale = if (scale > 1.01f) 1f else 2.5f
                        val center = Offset(size.width / 2f, size.height / 2f)
                        offset = boundedOffset(
                            naturalSize = naturalSize,
                            viewport = viewport,
                            value = (center - tapOffset) * (targetScale - 1f),
                            scale = targetScale,
                        )
                        scale = targetScale
                    },
                )
            }
            .pointerInput(model, viewport) {
                awaitEachGesture {
                    // Does not require an unconsumed down, so this loop starts even when the tap
                    // detector has already seen the same press.
                    awaitFirstDown(requireUnconsumed = false)
                    // Once a second finger joins, the rest of the gesture stays a transform
                    var multiTouch = false
                    do {
                        val event = awaitPointerEvent()
                        val pointers = event.changes.count { it.pressed }
                        multiTouch = multiTouch || pointers >= 2
                        val moving = event.changes.any { it.position != it.previousPosition }
                        // A one-finger drag at 1x is neither handled nor consumed, so other
                        // handlers still receive it.
                        if (multiTouch || (scale > 1.01f && moving)) {
                            twoFingerGesture = true
                            val previousScale = scale
                            val zoom = event.calculateZoom()
                            // The zoom factor is relative to the previous event, so it is
                            // multiplied into the current scale and then clamped to the 1x–5x
                            // range.
                            val nextScale = (zoom * previousScale).coerceIn(1f, 5f)
                            val center = Offset(size.width / 2f, size.height / 2f)
                            val centroid = event.calculateCentroid(useCurrent = false)
                            if (centroid.isSpecified) {
                                // Keep the point under the fingers in place while zooming
                                val pan = event.calculatePan()
                                // With d as the centroid measured from the centre, the old offset
                                // minus d is scaled by the zoom ratio, and d plus the pan is added
                                // back. This keeps the content under the fingers still while the
                                // fingers also drag the image.
                                offset = boundedOffset(
                                    naturalSize,
                                    viewport,
                                    (offset - (centroid - center)) * (nextScale / previousScale) + (centroid - center) + pan,
                                    nextScale,
                                )
                            }
                            scale = nextScale
                            // Consumes the changes so the tap detector does not also act on a
                            // pinch or pan.
                            event.changes.forEach { if (it.pressed || it.previousPressed) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                    // Runs once every pointer has lifted, which lets the interaction flag drop
                    // back if the scale is back at 1x.
                    twoFingerGesture = false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = model,
            contentDescription = "Фото истории",
            imageLoader = imageLoader,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                },
            onSuccess = { state ->
                naturalSize = IntSize(
                    width = state.result.drawable.intrinsicWidth,
                    height = state.result.drawable.intrinsicHeight,
                )
                onSuccess()
            },
            onError = { onError() },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Gives the largest shift that still keeps the scaled, fitted image covering the viewport along
 * each axis. Worked example: a 1000x1000 image in a 1000x2000 viewport has fitScale 1. At 2.5x,
 * maxX = (2500-1000)/2 = 750 and maxY = max(0, (2500-2000)/2) = 250.
 */
private fun boundedOffset(
    naturalSize: IntSize,
    viewport: IntSize,
    value: Offset,
    scale: Float,
): Offset {
    // Before the image loads, or when the drawable reports no positive intrinsic size, all panning
    // is cancelled.
    if (naturalSize.width <= 0 || naturalSize.height <= 0) return Offset.Zero
    val fitScale = minOf(
        viewport.width.toFloat() / naturalSize.width,
        viewport.height.toFloat() / naturalSize.height,
    )
    // When the scaled image is narrower than the viewport, the value is negative, so the floor of
    // 0 pins the offset to the centre on that axis.
    val maxX = max(0f, (naturalSize.width * fitScale * scale - viewport.width) / 2f)
    val maxY = max(0f, (naturalSize.height * fitScale * scale - viewport.height) / 2f)
    return Offset(value.x.coerceIn(-maxX, maxX), value.y.coerceIn(-maxY, maxY))
}
