/*
 * When invoked, sets the shared menu state to its room, replacing any room already there.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.Room

internal class OpenMenuAction(
    private val room: Room,
    private val menu: MutableState<Room?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = room
    }
}
