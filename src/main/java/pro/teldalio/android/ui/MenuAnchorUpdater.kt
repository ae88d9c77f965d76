/*
 * Stores each reported rectangle in the shared menu-anchor state, replacing the previous one.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntRect

internal class MenuAnchorUpdater(
    private val menuAnchor: MutableState<IntRect>,
) : (IntRect) -> Unit {
    override fun invoke(it: IntRect) {
        menuAnchor.value = it
    }
}
