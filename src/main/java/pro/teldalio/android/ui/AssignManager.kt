/*
 * Assigns a manager to a room through the view model while a shared busy flag is raised.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.Manager
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.mutation

suspend fun assignManager(vm: TeldalioViewModel, room: Room, manager: Manager, close: () -> Unit, busy: MutableState<Boolean>) {
    busy.value = true
    try {
        vm.mutation(room, "assign", manager.id)
        // Reached only if the mutation does not throw.
        close()
    } finally {
        busy.value = false
    }
}
