/*
 * Marks its room as the one whose menu is shown, through shared state.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.PinnedOrderDraft
import pro.teldalio.android.data.Room

internal class MenuRoomAction(
    private val room: Room,
    private val pinDraft: MutableState<PinnedOrderDraft?>,
    private val menuRoom: MutableState<Room?>,
) : () -> Unit {
    override fun invoke() {
        // Skipped while a pinned-order draft is active.
        if (pinDraft.value == null) menuRoom.value = room
    }
}
