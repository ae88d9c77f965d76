package pro.teldalio.android.stories

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Аватар автора в compact-полосе; в режиме full нажатия игнорируются.
@Composable
internal fun StoriesCompactItemContent(
    author: StoryAuthor,
    full: Boolean,
    onAuthor: (StoryAuthor) -> Unit,
    onPublish: () -> Unit,
    scrollState: StoriesScrollState?,
    index: Int,
    morphProgress: Float,
) {
    // Slot is index + 1 because slot 0 belongs to the own avatar. Geometry goes under the author
    // key with compact = true.
    StoryAvatar(
        author = author,
        size = 28.dp,
        compact = true,
        onClick = { if (!full) onAuthor(author) },
        onPublish = { if (!full) onPublish() },
        moving = scrollState?.morph?.moving(author.key, index + 1, morphProgress) == true,
        onGeometryChanged = { coords ->
            scrollState?.morph?.record(author.key, true, coords)
        },
    )
}
