/*
 * Passes the list's layout coordinates to StickyDateCoordinates each time this callback is
 * invoked.
 */
package pro.teldalio.android.ui

import androidx.compose.ui.layout.LayoutCoordinates

private class StickyViewportAction(
    private val dates: StickyDateCoordinates
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        dates.onListPositioned(coordinates)
    }
}
