package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.TeldalioViewModel

/**
 * Stands in as a bound reference to openMenu. Arity 2 matches Function2, and the name and
 * signature string describe the target for reflection. The five constructor values are bound up
 * front.
 */
private class OpenMenuReference(
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val capturingMenu: MutableState<Boolean>,
    private val menu: MutableState<MessageContextSelection?>,
    private val vm: TeldalioViewModel
) : FunctionReferenceImpl(2,
    Intrinsics.Kotlin::class.java, "openMenu", "ConversationScreen\$openMenu(Landroidx/compose/ui/platform/SoftwareKeyboardController;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lpro/teldalio/android/data/TeldalioViewModel;Lpro/teldalio/android/data/Message;Lpro/teldalio/android/ui/MessageContextAnchor;)V",
    0
), Function2<Message, MessageContextAnchor, Unit> {
    override fun invoke(
        p0: Message,
        p1: MessageContextAnchor
    ) {
        // Bound values go first, in constructor order, then the message and anchor supplied per
        // call.
        ConversationScreenKt.`ConversationScreen$openMenu`(
            keyboard, scope, capturingMenu, menu, vm,
            p0, p1
        )
    }
}
