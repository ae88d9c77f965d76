/*
 * Toggles selection of a grouped row's members, counting only those canSelect allows in the room.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.canSelect

internal class SelectRowMembers(
    private val row: MessageRow,
    private val room: Room,
    private val selectedIDs: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        val ids = row.members.filter { canSelect(it, room) }.map { it.rowId }
        val current = selectedIDs.value
        // Toggle: select all selectable members unless every one is already selected.
        val add = ids.any { it !in selectedIDs.value }
        // Example: current [a], selectable ids [a, b] gives add true, so the result is [a, b]. If
        // both were already selected, both are removed.
        selectedIDs.value = if (add) (current + ids).distinct() else current - ids.toSet()
    }
}
