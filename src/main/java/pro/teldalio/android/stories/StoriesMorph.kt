/*
 * Draws a full-screen overlay of story avatars that move and grow as a scroll-driven morph
 * advances. The own author always takes the first slot, followed by up to five other authors. Each
 * avatar is placed at a center sampled from the morph state by key, index and progress. That
 * center is shifted from root coordinates into the overlay's own coordinates by subtracting the
 * overlay's measured origin. Avatars are visible only while progress lies strictly between 0 and 1
 * and a sample exists.
 */
package pro.teldalio.android.stories

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

/**
 * Key that the morph state is sampled with for slot 0, used in place of the own author's own key.
 */
const val StoriesMorphOwn = "stories.morph.own"

/**
 * Avatar morph overlay.
 *
 * Draws the own avatar and up to five other authors at the positions sampled from the morph
 * state, visible only while the morph is in progress.
 */
@Composable
internal fun StoriesMorphOverlay(
    feed: StoriesFeed,
    scroll: StoriesScrollState,
    modifier: Modifier = Modifier,
    interactionEnabled: Boolean = true,
) {
    val state = scroll
    val progress = state.progress
    val density = LocalDensity.current
    var origin by remember { mutableStateOf(Offset.Zero) }
    val visibleAuthors = buildList {
        // When the feed has no own author, a placeholder author keeps slot 0 filled.
        val own = feed.authors.firstOrNull { it.own } ?: StoryAuthor(
            profileId = "",
            id = "own",
            name = "Моя история",
            own = true,
        )
        add(own)
        addAll(feed.authors.filterNot { it.own }.take(5))
    }
    // The origin is recorded in root coordinates, and the overlay's semantics are cleared.
    Box(
        modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.localToRoot(Offset.Zero) }
            .clearAndSetSemantics {},
        contentAlignment = Alignment.TopStart,
    ) {
        for ((index, author) in visibleAuthors.withIndex()) {
            val key = if (index == 0) StoriesMorphOwn else author.key
            val sample = state.morph.sample(key, index, progress)
            // The frame grows linearly from 44 dp at progress 0 to 64 dp at 1, so it is 54 dp at
            // 0.5.
            val size = (44f + 20f * progress).dp
            val sizePx = with(density) { size.toPx() }
            // Earlier slots get a higher zIndex, so the own avatar draws on top.
            Box(
                Modifier
                    .offset {
                        // For example, with a center of (200, 300), an origin of (0, 100) and
                        // sizePx of 100, the offset is (150, 150). Without a sample, the avatar's
                        // center sits at the overlay's top-left corner.
                        val center = sample?.center ?: origin
                        IntOffset(
                            x = (center.x - origin.x - sizePx / 2f).roundToInt(),
                            y = (center.y - origin.y - sizePx / 2f).roundToInt(),
                        )
                    }
                    .size(size)
                    .zIndex((visibleAuthors.size - index).toFloat())
                    .graphicsLayer { alpha = if (interactionEnabled && progress > 0f && progress < 1f && sample != null) 1f else 0f },
            ) {
                // The artwork diameter comes from the sample, falling back to 32 dp, and is drawn
                // inside the growing frame.
                StoryAvatarArtwork(
                    author = author,
                    size = (sample?.diameter ?: 32f).dp,
                    frame = size,
                )
            }
        }
    }
}
