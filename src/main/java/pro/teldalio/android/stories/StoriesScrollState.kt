/*
 * Holds the stories list scroll state and derives a progress value from the first visible item's
 * index and offset, the row height and two flags. Expanded means a progress of at least one half.
 * A content update can pin the current expansion, and progress then receives that pinned value.
 * Settle snaps a partial scroll back to item 0 or 1.
 */
package pro.teldalio.android.stories

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Владелец прогресса ленты + состояние морфа.
 */
@Stable
class StoriesScrollState(
    val list: LazyListState,
    private val height: Float,
) {
    internal val morph = StoriesMorphState(height * 0.76f)

    var enabled by mutableStateOf(false); internal set
    var contentUpdateExpansion by mutableStateOf<Boolean?>(null); internal set

    /**
     * Минимальный bottom-padding ленты историй.
     */
    var minimumBottomPadding by mutableIntStateOf(0); internal set

    val progress: Float
        get() = storiesScrollProgress(
            index = list.firstVisibleItemIndex,
            offset = list.firstVisibleItemScrollOffset,
            height = height,
            enabled = enabled,
            preserved = contentUpdateExpansion,
        )
    val expanded: Boolean
        get() = progress >= 0.5f

    /**
     * Records the state only once, so later calls keep the first pinned value.
     */
    fun preserveExpansionDuringContentUpdate() {
        if (contentUpdateExpansion == null) contentUpdateExpansion = expanded
    }

    internal suspend fun settle() {
        if (!enabled || contentUpdateExpansion != null || list.isScrollInProgress ||
            list.firstVisibleItemIndex != 0
        )
            return
        val offset = list.firstVisibleItemScrollOffset
        // Example: with height 100, offset 40 snaps to item 0 and offset 60 to item 1. Offsets of
        // 0 or 100 are already settled.
        if (offset <= 0 || offset >= height) return
        list.animateScrollToItem(if (offset < height * .5f) 0 else 1)
    }
}
