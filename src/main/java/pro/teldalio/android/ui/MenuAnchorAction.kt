/*
 * Callback that stores the rectangle it receives as the menu anchor, replacing any earlier value.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntRect

internal class MenuAnchorAction(
    private val menuAnchor: MutableState<IntRect?>,
) : (IntRect) -> Unit {
    override fun invoke(it: IntRect) {
        menuAnchor.value = it
    }
}
