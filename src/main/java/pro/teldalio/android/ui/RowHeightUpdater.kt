/*
 * Size-change callback that writes only the measured height, in pixels, into the shared int state.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize

internal class RowHeightUpdater(private val rowHeight: MutableIntState) : (IntSize) -> Unit {
    override fun invoke(it: IntSize) {
        rowHeight.intValue = it.height
    }
}
