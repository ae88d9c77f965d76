/*
 * Holds a list state, an arrival preview and the newest rows, so replayArrival can run later as a
 * plain callback.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.lazy.LazyListState
import pro.teldalio.android.data.MessageRow

internal class ReplayArrivalAction(
    private val list: LazyListState,
    private val arrivalPreview: MessageArrivalPreview,
    private val newest: List<MessageRow>
) : () -> Unit {
    override fun invoke() {
        replayArrival(list, arrivalPreview, newest)
    }
}
