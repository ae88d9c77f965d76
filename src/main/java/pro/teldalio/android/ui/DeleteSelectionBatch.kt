/*
 * Runs one batch delete for the UI, with a progress flag raised for its whole duration. Failures,
 * whether partial or thrown, are reported through vm.error.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.deleteSelection

// Deletes the batch and leaves only the rows that failed to delete selected.
internal suspend fun deleteSelectionBatch(
    vm: TeldalioViewModel,
    room: Room,
    batch: List<Message>,
    deletingSelection: MutableState<Boolean>,
    selectedIDs: MutableState<List<String>>,
    selecting: MutableState<Boolean>
) {
    // Set before the call so the UI shows deletion in progress; the finally block always clears
    // it, even on error or cancellation.
    deletingSelection.value = true
    try {
        val result = vm.deleteSelection(room, batch)
        // If all deletions succeeded this becomes empty, which matches clearing the selection
        // below.
        selectedIDs.value = result.failed.map { it.rowId }
        if (result.failed.isEmpty()) {
            cancelSelection(selecting, selectedIDs)
        } else {
            vm.error("Не удалось удалить сообщений: ${result.failed.size}. ${result.errors.firstOrNull().orEmpty()}")
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not reported to the user as a deletion error.
        throw error
    } catch (error: Exception) {
        vm.error(error.message.orEmpty())
    } finally {
        deletingSelection.value = false
    }
}
