/*
 * Shows a date label as a centered capsule, plus an inline variant for a scrolling list that
 * disappears once it reaches an anchor line. InlineDatePill reports the capsule's layout to the
 * shared coordinates object. It then compares capsuleTop with anchor, both in pixels, to set the
 * capsule's alpha and its accessibility visibility.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun DatePill(
    text: String,
    capsuleModifier: Modifier = Modifier,
) {
    // Full width plus center alignment centers the capsule horizontally, with 12dp above and 8dp
    // below it.
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        DateCapsule(text = text, modifier = capsuleModifier)
    }
}

/**
 * One date band in natural list flow.
 */
@Composable
internal fun InlineDatePill(
    band: StickyDateBand,
    list: LazyListState,
    coordinates: StickyDateCoordinates,
    headerInset: Dp,
    diagnostics: Boolean,
) {
    val density = LocalDensity.current
    // The anchor comparison works in pixels, so the inset is converted with the current density,
    // e.g. 56dp at density 2 becomes 112px.
    val headerPx = with(density) { headerInset.toPx() }
    val inlineGapPx = with(density) { 8.dp.toPx() }

    // Each band id gets its own test tag so tests can find a specific inline pill.
    val baseModifier = Modifier.testTag("date.inline.${band.id}")

    DatePill(
        text = band.label,
        capsuleModifier = baseModifier
            .onGloballyPositioned { child ->
                coordinates.capsule(band.id, child)
            }
            .graphicsLayer {
                // Hide the inline pill once its top reaches the sticky anchor.
                alpha = if (
                    coordinates.capsuleTop(band.id, list) <=
                    coordinates.anchor(headerPx, inlineGapPx)
                ) { 0f } else { 1f }
            }
            .semantics(mergeDescendants = false) {
                // This repeats the graphicsLayer comparison so accessibility state matches what is
                // drawn.
                val capsuleTop = coordinates.capsuleTop(band.id, list)
                val anchor = coordinates.anchor(headerPx, inlineGapPx)
                if (diagnostics) {
                    set(DateCapsuleTop, capsuleTop)
                    set(DateAnchorTop, anchor)
                    set(DateInlineLatched, capsuleTop <= anchor)
                }
                // This keeps a pill drawn at alpha 0 out of reach of accessibility services.
                if (capsuleTop <= anchor) hideFromAccessibility()
            },
    )
}
