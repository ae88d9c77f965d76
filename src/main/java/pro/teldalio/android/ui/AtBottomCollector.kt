/*
 * Calls vm.atBottom for the room when the flow emits true while the shared initial flag is also
 * true; false emissions are ignored.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel

private class AtBottomCollector<T>(
    private val vm: TeldalioViewModel,
    private val room: Room,
    private val initial: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && initial.value) vm.atBottom(room)
    }
}
