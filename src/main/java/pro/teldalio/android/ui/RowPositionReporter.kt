/*
 * Passes a message row's layout coordinates, keyed by the row id, to StickyDateCoordinates each
 * time it is invoked.
 */
package pro.teldalio.android.ui

import androidx.compose.ui.layout.LayoutCoordinates
import pro.teldalio.android.data.MessageRow

internal class RowPositionReporter(
    private val dates: StickyDateCoordinates,
    private val row: MessageRow
) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        dates.row(row.id, it)
    }
}
