package pro.teldalio.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.PinnedOrderDraft
import pro.teldalio.android.data.Room
import kotlin.math.abs

internal class SwipeMoveAction(
    private val room: Room,
    private val rowHeight: MutableIntState,
    private val pinDraft: MutableState<PinnedOrderDraft?>,
) : (Float) -> Boolean {
    override fun invoke(d: Float): Boolean {
        // The drag must pass 55% of a row height to move the room by one slot.
        val thr = rowHeight.intValue * 0.55f
        // A 100 px row gives a 55 px threshold; a drag of exactly 55 px does not move.
        if (!(abs(d) > thr)) return false
        // Positive d gives +1, otherwise -1; longer drags still move one slot.
        pinDraft.value = pinDraft.value?.move(room.key, if (d > 0f) 1 else -1)
        return true
    }
}
