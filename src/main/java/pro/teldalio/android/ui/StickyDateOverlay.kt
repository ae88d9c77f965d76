package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Draws the sticky date label that floats over the chat list, placing it at the active date
// for the current scroll position and moving it up when the next date pushes against it.

@Composable
internal fun BoxScope.StickyDateOverlay(
    timeline: StickyDateTimeline,
    list: LazyListState,
    coordinates: StickyDateCoordinates,
    headerInset: Dp,
) {
    val density = LocalDensity.current
    val inset = with(density) { headerInset.toPx() }
    // Matches the 8.dp top padding of the overlay box below.
    val details = with(density) { 8.dp.toPx() }
    // derivedStateOf recomposes only when the active date changes, not on every scroll frame; the
    // keys rebuild it when any input changes.
    val active by remember(timeline, coordinates, list, inset, details) {
        derivedStateOf {
            activeStickyDate(
                timeline = timeline,
                frames = coordinates.frames(list),
                metrics = coordinates.metrics,
                anchor = coordinates.anchor(inset, details),
            )
        }
    }
    // Stays 0 until the capsule is first measured.
    var labelHeight by remember { mutableFloatStateOf(0f) }
    // With no active date nothing is drawn; clipToBounds hides the pushed-up label above the
    // padded top.
    active?.let { date ->
        Box(
            Modifier.fillMaxSize().padding(top = headerInset + 8.dp).clipToBounds(),
            contentAlignment = Alignment.TopCenter,
        ) {
            DateCapsule(
                date.label,
                Modifier
                    .testTag("chat.stickyDate")
                    .onSizeChanged { labelHeight = it.height.toFloat() }
                    .graphicsLayer {
                        // The offset is computed inside graphicsLayer, so scroll frames and
                        // labelHeight are read at draw time and scrolling moves the label without
                        // recomposing the capsule.
                        translationY = stickyDatePushOffset(
                            band = date,
                            frames = coordinates.frames(list),
                            metrics = coordinates.metrics,
                            anchor = coordinates.anchor(inset, details),
                            height = labelHeight,
                        )
                    }
                    .semantics { set(StickyDateId, date.id) },
            )
        }
    }
}
