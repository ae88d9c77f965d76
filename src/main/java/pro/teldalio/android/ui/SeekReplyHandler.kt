/*
 * Forwards a string, together with the bound room, to the view model's seekReply call as a
 * one-argument function.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.seekReply

internal class SeekReplyHandler(private val vm: TeldalioViewModel, private val room: Room) : Function1<String, Unit> {
    override fun invoke(p0: String) = vm.seekReply(room, p0)
}
