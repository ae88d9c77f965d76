/*
 * Fetches the managers for a room from the view model and publishes the list into caller-held
 * Compose state.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.Manager
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.managers

suspend fun loadManagers(vm: TeldalioViewModel, room: Room, managers: MutableState<List<Manager>>) {
    managers.value = vm.managers(room)
}
