/*
 * Renders the own story avatar at the start of the expanded row. It uses the feed author marked
 * own, or a built-in placeholder, and records its geometry under the fixed key stories.morph.own
 * in slot 0. Unlike author items past index 4, no alpha is passed.
 */
package pro.teldalio.android.stories

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun OwnStoryItem(
    feed: StoriesFeed,
    visible: Boolean,
    onOwn: () -> Unit,
    onPublish: () -> Unit,
    scrollState: StoriesScrollState?,
    morphProgress: Float,
    labelAlpha: Float,
    background: Color,
    horizontal: LazyListState,
    spacing: Float,
) {
    // Если своего автора нет в ленте, показывается заглушка.
    val own = feed.authors.firstOrNull { it.own } ?: StoryAuthor(profileId = "", id = "own", name = "Моя история", own = true)
    // Clicks and publish taps are ignored unless visible. Recorded progress is
    // firstVisibleItemIndex times spacing plus the first item's scroll offset, so index 3, spacing
    // 70 and offset 10 give 220.
    StoryAvatar(
        author = own,
        size = 62.dp,
        compact = false,
        onClick = { if (visible) onOwn() },
        onPublish = { if (visible) onPublish() },
        moving = scrollState?.morph?.moving("stories.morph.own", 0, morphProgress) == true,
        labelAlpha = labelAlpha,
        background = background,
        onGeometryChanged = { coords ->
            scrollState?.morph?.record(
                key = "stories.morph.own",
                compact = false,
                coordinates = coords,
                progress = horizontal.firstVisibleItemIndex * spacing + horizontal.firstVisibleItemScrollOffset,
            )
        },
    )
}
