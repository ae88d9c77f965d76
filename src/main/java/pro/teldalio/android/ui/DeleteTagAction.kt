/*
 * Deletes a tag through the view model and mirrors the outcome in Compose state. busy stays true
 * for the whole call. On success the tag leaves the local lists and the pending deletion is
 * cleared. On failure the exception message goes to error.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import pro.teldalio.android.data.Tag
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.deleteTag

internal suspend fun deleteTagAction(
    vm: TeldalioViewModel,
    tag: Tag,
    busy: MutableState<Boolean>, tags: MutableState<List<Tag>>,
    ids: MutableState<Set<String>>,
    deleting: MutableState<Tag?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        vm.deleteTag(tag)
        // Local state changes only after deleteTag returns, so a failed delete leaves the list
        // untouched.
        tags.value = tags.value.filter { it.id != tag.id }
        ids.value = ids.value - tag.id
        deleting.value = null
    } catch (e: CancellationException) {
        // Cancellation is passed on rather than reported as an error
        throw e
    } catch (e: Exception) {
        error.value = e.message
        deleting.value = null
    } finally {
        // Runs on cancellation too, so busy never stays stuck.
        busy.value = false
    }
}
