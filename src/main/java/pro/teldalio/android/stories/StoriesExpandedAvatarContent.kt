/*
 * Renders one author in the expanded stories row as a 62 dp avatar and wires its click, publish
 * and geometry callbacks through small handler objects. Each handler is wrapped in remember keyed
 * on its inputs, so a new instance is built only when one of those inputs changes.
 */
package pro.teldalio.android.stories

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun StoriesExpandedAuthorItem(
    author: StoryAuthor,
    visible: Boolean,
    onAuthor: (StoryAuthor) -> Unit,
    onPublish: () -> Unit,
    index: Int,
    scrollState: StoriesScrollState?,
    morphProgress: Float,
    labelAlpha: Float,
    background: Color,
    horizontal: LazyListState,
    spacing: Float,
) {
    // Slot index + 1 leaves slot 0 for the own avatar. With a null scrollState, no author is
    // moving and every author is fully opaque. With a non-null scrollState, index 7 and
    // morphProgress 0.4, the avatar is not moving and alpha is 0.4.
    StoryAvatar(
        author = author,
        size = 62.dp,
        compact = false,
        onClick = remember(visible, onAuthor, author) { StoriesExpandedAuthorClick(visible, onAuthor, author) },
        onPublish = remember(visible, onPublish) { StoriesExpandedPublishClick(visible, onPublish) },
        // В морфинге участвуют только первые пять авторов, остальные проявляются по прогрессу.
        moving = index < 5 && scrollState?.morph?.moving(author.key, index + 1, morphProgress) == true,
        alpha = if (scrollState != null && index >= 5) morphProgress else 1f,
        labelAlpha = labelAlpha,
        background = background,
        onGeometryChanged = remember(scrollState, author, horizontal, spacing) {
            // The recorder is rebuilt when scrollState, author, list state or spacing change, so
            // geometry is recorded with the current key and spacing.
            StoriesExpandedMorphRecorder(scrollState, author, horizontal, spacing)
        },
    )
}
