package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.TeldalioViewModel

/**
 * Stands in as a bound reference to openMenu. Arity 2 matches Function2. The five constructor
 * values are bound up front.
 */
internal class OpenMenuReference(
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val capturingMenu: MutableState<Boolean>,
    private val menu: MutableState<MessageContextSelection?>,
    private val vm: TeldalioViewModel
) : Function2<Message, MessageContextAnchor, Unit> {
    override fun invoke(
        p0: Message,
        p1: MessageContextAnchor
    ) {
        // The keyboard is hidden before the menu takes the message's snapshot.
        keyboard?.hide()
        scope.openMenu(capturingMenu, menu, vm, p0, p1)
    }
}
