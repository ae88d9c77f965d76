package pro.teldalio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import pro.teldalio.android.stories.StoriesExpanded
import pro.teldalio.android.stories.StoriesListControls
import pro.teldalio.android.stories.StoriesScrollState

private class StoriesItemContent(
    private val stories: StoriesListControls,
    private val storiesPull: StoriesScrollState,
    private val canvas: State<Color>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val feed = stories.feed
        // Reading canvas.value here recomposes the row when the colour changes.
        val l = canvas.value
        // Snapshot fields are read once per composition and passed down as plain values.
        val arrivalRevision = stories.snapshot.arrivalRevision
        val arrivedAuthors = stories.snapshot.arrivedAuthors
        val hasMore = stories.snapshot.hasMore
        val refreshing = stories.snapshot.refreshing
        val more = stories.more
        // Callbacks are keyed on stories only, so they survive recomposition until the controls
        // change.
        val open = remember(stories) {
            OpenOwnStories(controls = stories)
        }
        val publish = remember(stories) {
            PublishStories(controls = stories)
        }
        val openAuthor = remember(stories) {
            OpenAuthorStories(controls = stories)
        }
        StoriesExpanded(
            feed = feed,
            expanded = true,
            onOwn = open,
            onPublish = publish,
            onAuthor = openAuthor,
            background = l,
            arrivalRevision = arrivalRevision,
            arrivedAuthors = arrivedAuthors,
            hasMore = hasMore,
            loading = refreshing,
            onMore = more,
            scrollState = storiesPull,
        )
    }
}
