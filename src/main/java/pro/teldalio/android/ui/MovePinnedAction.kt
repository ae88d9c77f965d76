/*
 * Moves its room within the pinned-order draft by the offset d.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.PinnedOrderDraft
import pro.teldalio.android.data.Room

internal class MovePinnedAction(
    private val room: Room,
    private val pinDraft: MutableState<PinnedOrderDraft?>,
) : (Int) -> Unit {
    override fun invoke(d: Int) {
        // With no draft the value stays null and nothing moves.
        pinDraft.value = pinDraft.value?.move(room.key, d)
    }
}
