package pro.teldalio.android.stories

import androidx.compose.foundation.lazy.LazyListState

/**
 * Records geometry as the expanded end under the author key. Item 3, spacing 70 and offset 10 give
 * progress 220.
 */
internal class StoriesExpandedMorphRecorder(
    private val scrollState: StoriesScrollState?,
    private val author: StoryAuthor,
    private val horizontal: LazyListState,
    private val spacing: Float,
) : (androidx.compose.ui.layout.LayoutCoordinates) -> Unit {
    override fun invoke(it: androidx.compose.ui.layout.LayoutCoordinates) {
        scrollState?.morph?.record(
            key = author.key,
            compact = false,
            coordinates = it,
            progress = horizontal.firstVisibleItemIndex * spacing + horizontal.firstVisibleItemScrollOffset,
        )
    }
}
