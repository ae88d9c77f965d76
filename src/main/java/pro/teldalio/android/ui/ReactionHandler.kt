/*
 * Sends one fixed reaction string on the given message, in the bound room, through the view
 * model's react call.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.Message
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.react

internal class ReactionHandler(private val vm: TeldalioViewModel, private val room: Room) : Function1<Message, Unit> {
    override fun invoke(p0: Message) = vm.react(room, p0, "\uD83D\uDC4D")
}
