/*
 * When invoked, opens its room through the view model and only afterwards runs the back callback.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel

internal class OpenRoomAction(
    private val vm: TeldalioViewModel,
    private val room: Room,
    private val back: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.open(room)
        back()
    }
}
