/*
 * Shows a room menu as a modal bottom sheet when no anchor rectangle is given, or otherwise as a
 * popup placed next to the anchor inside the window's safe-drawing area. The popup's position
 * provider hands the measured menu size and a padded viewport to roomMenuPosition.
 * RoomMenuActionsLayout stacks actions in one column for the sheet; when anchored it tries one
 * column, then more, until the grid fits the screen height. Items fill each column top to bottom
 * before the next column starts.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

// Prefers the side of the anchor where the menu fits, then the roomier side,
// and keeps the result inside the viewport.
fun roomMenuPosition(
    anchor: IntRect,
    size: IntSize,
    viewport: IntRect,
    gap: Int,
): IntOffset {
    // Both spaces already subtract the gap. Example: viewport bottom 1000, anchor bottom 800, gap
    // 8 gives spaceBelow 192, so a 300px menu falls through to the above check.
    val spaceBelow = viewport.bottom - anchor.bottom - gap
    val spaceAbove = anchor.top - viewport.top - gap
    val unclampedY = when {
        size.height <= spaceBelow -> anchor.bottom + gap
        size.height <= spaceAbove -> anchor.top - gap - size.height
        // When neither side fits, the larger side wins, and a tie goes below; the clamp below then
        // pulls the menu back inside.
        spaceBelow >= spaceAbove -> anchor.bottom + gap
        else -> anchor.top - gap - size.height
    }
    // The max keeps the upper bound at least the lower bound, so coerceIn never gets an empty
    // range. Example: viewport 16..400 and width 500 give the range 16..16, so x is 16.
    val x = anchor.left.coerceIn(viewport.left, max(viewport.left, viewport.right - size.width))
    val y = unclampedY.coerceIn(viewport.top, max(viewport.top, viewport.bottom - size.height))
    return IntOffset(x, y)
}

@Composable
fun RoomMenuSurface(
    anchor: IntRect?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // A null anchor means there is no point to pin to, so the menu opens as a bottom sheet and
    // skips the haptic feedback.
    if (anchor == null) {
        val palette = LocalPalette.current
        ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.card) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }
        return
    }

    val haptics = LocalHapticFeedback.current
    // Keyed on Unit, so the long-press feedback plays once each time the anchored popup enters
    // composition, not on recomposition.
    LaunchedEffect(Unit) { haptics.performHapticFeedback(HapticFeedbackType.LongPress) }

    val density = LocalDensity.current
    val gap = with(density) { 8.dp.roundToPx() }
    // Insets are in pixels; left and right are read with Ltr so they are physical sides, matching
    // the absolute IntRect coordinates.
    val top = WindowInsets.safeDrawing.getTop(density)
    val bottom = WindowInsets.safeDrawing.getBottom(density)
    val left = WindowInsets.safeDrawing.getLeft(density, LayoutDirection.Ltr)
    val right = WindowInsets.safeDrawing.getRight(density, LayoutDirection.Ltr)
    // Keyed on the anchor and insets, so a moved anchor or changed insets give a new provider and
    // the popup is placed again.
    val position = remember(anchor, gap, top, bottom, left, right) {
        object : PopupPositionProvider {
            /**
             * The anchor given to this composable is used instead of anchorBounds. The viewport
             * sits a gap inside the insets, and the max calls stop it from turning inverted on
             * very small windows.
             */
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ) = roomMenuPosition(
                anchor = anchor,
                size = popupContentSize,
                viewport = IntRect(
                    left + gap,
                    top + gap,
                    max(left + gap, windowSize.width - right - gap),
                    max(top + gap, windowSize.height - bottom - gap),
                ),
                gap = gap,
            )
        }
    }
    Popup(
        popupPositionProvider = position,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        val palette = LocalPalette.current
        Surface(
            modifier = modifier.testTag("roomMenu.popup"),
            shape = RoundedCornerShape(16.dp),
            color = palette.card,
            shadowElevation = 8.dp,
        ) { content() }
    }
}

/**
 * heights holds each item's intrinsic height at width, and height is the tallest column, the sum
 * of its items.
 */
private data class RoomMenuArrangement(
    val columns: Int,
    val rows: Int,
    val width: Int,
    val heights: List<Int>,
    val height: Int,
)

@Composable
fun RoomMenuActionsLayout(
    anchored: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    if (!anchored) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
        return
    }
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    /**
     * Caps the grid at the screen size minus 40dp vertically and 32dp horizontally.
     */
    val maxHeight = with(density) { (configuration.screenHeightDp.dp - 40.dp).roundToPx() }
    val maxWidth = with(density) { (configuration.screenWidthDp.dp - 32.dp).roundToPx() }
    val normalWidth = with(density) { 272.dp.roundToPx() }
    val minimumWidth = with(density) { 128.dp.roundToPx() }
    val gap = with(density) { 8.dp.roundToPx() }
    val policy = remember(maxWidth, maxHeight, gap, minimumWidth, normalWidth) { MeasurePolicy { measurables, constraints ->
        val availableWidth = min(maxWidth, constraints.maxWidth).coerceAtLeast(1)
        val availableHeight = min(maxHeight, constraints.maxHeight).coerceAtLeast(1)
        // Example: availableWidth 1000, minimumWidth 320 and gap 20 give 1020 / 340 = 3 columns at
        // most, and fewer if there are fewer items.
        val maximumColumns = min(
            measurables.size.coerceAtLeast(1),
            ((availableWidth + gap) / (minimumWidth + gap)).coerceAtLeast(1),
        )
        var arrangement: RoomMenuArrangement? = null
        for (columns in 1..maximumColumns) {
            val columnWidth = min(
                normalWidth,
                (availableWidth - gap * (columns - 1)) / columns,
            ).coerceAtLeast(1)
            val rows = ceil(measurables.size / columns.toDouble()).toInt().coerceAtLeast(1)
            val heights = measurables.map { it.maxIntrinsicHeight(columnWidth) }
            // chunked(rows) splits consecutive items into columns. Example: 5 items in 2 columns
            // gives 3 rows, so the columns are items 0 to 2 and 3 to 4.
            val height = heights.chunked(rows).maxOfOrNull { it.sum() } ?: 0
            val candidate = RoomMenuArrangement(columns, rows, columnWidth, heights, height)
            // A strict less-than keeps the narrower candidate when heights tie.
            if (arrangement == null || height < arrangement.height) arrangement = candidate
            // Take the first arrangement that fits the viewport; otherwise keep the shortest one.
            if (height <= availableHeight) {
                arrangement = candidate
                break
            }
        }
        // The loop runs at least once, since maximumColumns is at least 1, so arrangement is set
        // here.
        val chosen = checkNotNull(arrangement)
        val placeables = measurables.map {
            it.measure(Constraints.fixedWidth(chosen.width))
        }
        // Column heights come from the real measured heights, which can differ from the intrinsic
        // estimates.
        val rowHeights = placeables.chunked(chosen.rows).map { column ->
            column.sumOf { it.height }
        }
        val contentHeight = rowHeights.maxOrNull() ?: 0
        val contentWidth = chosen.width * chosen.columns + gap * (chosen.columns - 1)
        layout(contentWidth, contentHeight) {
            var y = 0
            placeables.forEachIndexed { index, placeable ->
                if (index % chosen.rows == 0) y = 0
                val column = index / chosen.rows
                val x = column * (chosen.width + gap)
                placeable.placeRelative(x, y)
                y += placeable.height
            }
        }
    } }
    /**
     * The policy is remembered on the pixel limits, so it is rebuilt only when density or screen
     * size changes.
     */
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}
