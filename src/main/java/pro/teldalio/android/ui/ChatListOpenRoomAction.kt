/*
 * Callback that opens its room through the view model when the row is tapped.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.PinnedOrderDraft
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel

internal class ChatListOpenRoomAction(
    private val vm: TeldalioViewModel,
    private val room: Room,
    private val pinDraft: MutableState<PinnedOrderDraft?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null pinned-order draft means reordering is in progress, so the tap is ignored.
        if (pinDraft.value == null) vm.open(room)
    }
}
