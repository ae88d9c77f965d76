/*
 * Forwards each message it receives to the view model's retry and adds nothing of its own.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.Message
import pro.teldalio.android.data.TeldalioViewModel

internal class RetryHandler(private val vm: TeldalioViewModel) : Function1<Message, Unit> {
    override fun invoke(p0: Message) = vm.retry(p0)
}
