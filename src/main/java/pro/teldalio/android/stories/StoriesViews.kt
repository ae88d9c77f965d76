package pro.teldalio.android.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import coil.compose.AsyncImage

import kotlin.math.roundToInt

import pro.teldalio.android.data.Profile
import pro.teldalio.android.ui.LocalPalette
import pro.teldalio.android.ui.getAccent

/**
 * The compact row and the shelf share this ease-in-out tween, so their fallback animations stay in
 * step.
 */
private fun storiesTransitionSpec(): TweenSpec<Float> =
    tween(durationMillis = 280, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f))

@Composable
fun StoriesCompact(
    feed: StoriesFeed,
    expanded: Boolean,
    modifier: Modifier = Modifier,
    onOwn: () -> Unit,
    onPublish: () -> Unit,
    onAuthor: (StoryAuthor) -> Unit,
    arrivalRevision: Long = 0,
    arrivedAuthors: Set<String> = emptySet(),
    scrollState: StoriesScrollState? = null,
) {
    // Scroll progress wins over the internal animation, which runs only when no scroll state is
    // given.
    val value = scrollState?.progress ?: animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = storiesTransitionSpec(),
        label = "stories.compact.visibility",
    ).value
    // Here "visible" means the shelf dominates. While it is true, the compact row drops its
    // semantics and ignores taps.
    val visible = scrollState?.let { it.progress >= 0.5f } ?: expanded
    Box(
        modifier = modifier
            .height(44.dp)
            .let { if (visible) it.clearAndSetSemantics {} else it }
            .graphicsLayer { alpha = scrollState?.let { if (value < 1f) 1f else 0f } ?: (1f - value) },
        contentAlignment = Alignment.TopStart,
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth().height(44.dp).testTag("stories.compact")) {
            // At most five other authors fit in the compact row, and the own author is drawn
            // separately.
            val visibleAuthors = feed.authors.filterNot { it.own }.take(5)
            // Spacing lets the last avatar end at the right edge: 94dp is the 50dp first offset
            // plus one 44dp avatar. With 5 authors in 130dp it is (130 − 94) / 4 = 9dp, and it is
            // capped at 12dp and floored at 0dp.
            val spacing = if (visibleAuthors.size > 1) ((maxWidth - 94.dp) / (visibleAuthors.size - 1)).coerceIn(0.dp, 12.dp) else 0.dp
            // The fallback keeps the own slot and its add badge present even when the feed has no
            // own author.
            val ownAuthor = feed.authors.firstOrNull { it.own } ?: StoryAuthor("", "own", "Моя история", own = true)
            StoryAvatar(
                author = ownAuthor,
                size = 32.dp,
                compact = true,
                onClick = { if (!visible) onOwn() },
                onPublish = { if (!visible) onPublish() },
                moving = scrollState?.morph?.moving("stories.morph.own", 0, value) == true,
                onGeometryChanged = { scrollState?.morph?.record("stories.morph.own", true, it) },
            )
            visibleAuthors.forEachIndexed { index, author ->
                Box(
                    Modifier.offset(x = 50.dp + spacing * index).zIndex((visibleAuthors.size - index).toFloat()),
                ) {
                    StoryArrival(key = author.key, revision = arrivalRevision, arrivals = arrivedAuthors) {
                        StoriesCompactItemContent(author, visible, onAuthor, onPublish, scrollState, index, value)
                    }
                }
            }
        }
    }
}

@Composable
fun StoriesExpanded(
    feed: StoriesFeed,
    expanded: Boolean,
    modifier: Modifier = Modifier,
    onOwn: () -> Unit,
    onPublish: () -> Unit,
    onAuthor: (StoryAuthor) -> Unit,
    background: Color = LocalPalette.current.background,
    arrivalRevision: Long = 0,
    arrivedAuthors: Set<String> = emptySet(),
    hasMore: Boolean = false,
    loading: Boolean = false,
    onMore: () -> Unit = {},
    scrollState: StoriesScrollState? = null,
) {
    // The shelf shows only when the feed has stories and it is enabled or expanded.
    val available = feed.hasStories && (scrollState?.enabled ?: expanded)
    val lazyState = rememberLazyListState()
    val itemWidthPx = with(LocalDensity.current) { 76.dp.toPx() }
    // This assumes every item is 76dp wide. At density 2 an item is 152px, so index 2 with a 10px
    // offset gives 2 × 152 + 10 = 314px.
    val horizontalOffset = lazyState.firstVisibleItemIndex * itemWidthPx + lazyState.firstVisibleItemScrollOffset
    // SideEffect runs after every successful composition, so the morph sees the offset from the
    // latest frame.
    SideEffect { scrollState?.morph?.horizontalOffset = horizontalOffset }
    val value = scrollState?.progress ?: animateFloatAsState(
        targetValue = if (available) 1f else 0f,
        animationSpec = storiesTransitionSpec(),
        label = "stories.shelf.progress",
    ).value
    // With a scroll state, the shelf counts as visible only past the halfway point of the
    // transition.
    val visible = available && (scrollState == null || value >= 0.5f)
    // Labels fade in over progress 0.55 to 1, so progress 0.775 gives alpha 0.5.
    val labelAlpha = if (scrollState != null) ((value - 0.55f) / 0.45f).coerceIn(0f, 1f) else 1f
    Box(
        modifier = modifier
            .fillMaxWidth()
            .testTag("stories.shelf")
            .clipToBounds()
            .background(background)
            // Shelf height follows the scroll state, or the animated progress without one.
            .layout { measurable, constraints ->
                val fullHeight = 100.dp.roundToPx()
                // The row is always measured at the full 100dp, so its content never reflows. Only
                // the reported height changes, and clipToBounds hides the overflow.
                val placeable = measurable.measure(constraints.copy(minHeight = fullHeight, maxHeight = fullHeight))
                // With a scroll state the height is all or nothing, and the row slides instead.
                // Without one the height scales, so progress 0.5 gives 50dp.
                val height = if (scrollState != null) {
                    if (available) fullHeight else 0
                } else {
                    (fullHeight * value).roundToInt()
                }
                layout(placeable.width, height) { placeable.placeRelative(0, 0) }
            },
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp)
                .graphicsLayer {
                    alpha = scrollState?.let { 1f } ?: value
                    // With a scroll state the row stays opaque and slides down by (1 − progress) ×
                    // 100dp inside the clipped shelf.
                    translationY = scrollState?.let { 100.dp.toPx() * (1f - value) } ?: 0f
                }
                .let { if (visible) it else it.clearAndSetSemantics {} }
                .testTag("stories.expanded"),
            state = lazyState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Lazy keys must be unique, so author keys must not equal "own" or "stories.more".
            item(key = "own") {
                OwnStoryItem(
                    feed = feed,
                    visible = visible,
                    onOwn = onOwn,
                    onPublish = onPublish,
                    scrollState = scrollState,
                    morphProgress = value,
                    labelAlpha = labelAlpha,
                    background = background,
                    horizontal = lazyState,
                    spacing = itemWidthPx,
                )
            }
            // The own author is excluded because it is always shown in the fixed first slot.
            itemsIndexed(feed.authors.filterNot { it.own }, key = { _, author -> author.key }) { index, author ->
                StoryArrival(key = author.key, revision = arrivalRevision, arrivals = arrivedAuthors) {
                    StoriesExpandedAuthorItem(
                        author = author,
                        index = index,
                        visible = visible,
                        onAuthor = onAuthor,
                        onPublish = onPublish,
                        scrollState = scrollState,
                        morphProgress = value,
                        labelAlpha = labelAlpha,
                        background = background,
                        horizontal = lazyState,
                        spacing = itemWidthPx,
                    )
                }
            }
            if (hasMore) {
                item(key = "stories.more") {
                    MoreItem(loading = loading, visible = visible, onMore = onMore)
                }
            }
        }
    }
}

@Composable
private fun StoryArrival(
    key: String,
    revision: Long,
    arrivals: Set<String>,
    content: @Composable () -> Unit,
) {
    // This starts settled at 1, so items present from the start appear without animation.
    val arrival = remember(key) { Animatable(1f) }
    LaunchedEffect(key, revision) {
        // Revision 0 never animates. A later revision replays the entrance only for keys in the
        // arrival set. Other items stay at 1 and the spring is a no-op.
        if (key in arrivals && revision > 0) arrival.snapTo(0f)
        // A damping ratio below 1 overshoots past 1. Alpha is clamped, but scale can briefly
        // exceed 1.
        arrival.animateTo(1f, spring(dampingRatio = 0.78f, stiffness = 360f))
    }
    val density = LocalDensity.current.density
    Box(
        Modifier.graphicsLayer {
            val value = arrival.value
            alpha = value.coerceIn(0f, 1f)
            // At 0 the item is 72% size and 7dp lower, and at 1 it is at rest.
            val scale = 0.72f + value * 0.28f
            scaleX = scale
            scaleY = scale
            translationY = 7f * density * (1f - value)
        },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

@Composable
internal fun StoryAvatar(
    author: StoryAuthor,
    size: Dp,
    compact: Boolean,
    onClick: () -> Unit,
    onPublish: () -> Unit,
    moving: Boolean = false,
    alpha: Float = 1f,
    labelAlpha: Float = 1f,
    background: Color = LocalPalette.current.background,
    onGeometryChanged: ((LayoutCoordinates) -> Unit)? = null,
) {
    val label = !compact
    val palette = LocalPalette.current
    val displayName = if (author.own) "Моя история" else author.name
    // Screen readers also hear whether the author's stories were viewed.
    val accessibilityName = if (author.own) "Моя история" else {
        author.name + if (author.unviewed) ", непросмотренные истории" else ", просмотренные истории"
    }
    val container = if (label) 64.dp else 44.dp
    Column(
        modifier = Modifier.width(if (label) 76.dp else 44.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            Modifier.size(container).onGloballyPositioned { onGeometryChanged?.invoke(it) },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.graphicsLayer { this.alpha = if (moving) 0f else alpha },
                contentAlignment = Alignment.TopStart,
            ) {
                StoryAvatarArtwork(author, size, container, background)
            }
            // A compact avatar of another author is tappable only on its circle. Labelled and own
            // avatars are tappable across the whole container.
            Box(
                Modifier
                    .size(if (!label && !author.own) size else container)
                    .clip(CircleShape)
                    .clickable(onClick = onClick)
                    .testTag(if (author.own) "stories.own" else "stories.author.${author.key}")
                    .semantics { contentDescription = accessibilityName },
            )
            // The publish target is declared after the open target, so it sits on top and takes
            // taps on the badge corner.
            if (author.own) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(if (label) 26.dp else 24.dp)
                        .clickable(onClick = onPublish)
                        .testTag("stories.add")
                        .semantics { contentDescription = "Добавить историю" },
                )
            }
        }
        if (label) Text(
            text = displayName,
            color = palette.text,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (author.own) 2 else 1,
            modifier = Modifier.padding(top = 4.dp).graphicsLayer { this.alpha = labelAlpha },
        )
    }
}

@Composable
fun StoryAvatarArtwork(
    author: StoryAuthor,
    size: Dp,
    frame: Dp,
    canvas: Color = LocalPalette.current.background,
) {
    val palette = LocalPalette.current
    // The failure flag resets when the URL changes, so a new avatar URL gets a fresh load attempt.
    var failed by remember(author.avatarUrl) { mutableStateOf(false) }
    val ring = if (author.unviewed) getAccent(palette) else palette.secondary.copy(alpha = 0.35f)
    Box(Modifier.size(frame), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(canvas)
                .border(2.dp, ring, CircleShape)
                .padding(4.dp)
                .clip(CircleShape)
                .background(palette.input),
            contentAlignment = Alignment.Center,
        ) {
            // The fallback order is the loaded image, then a person icon for the own author, then
            // the name's first letter. An empty name renders no text.
            if (!author.avatarUrl.isBlank() && !failed) {
                AsyncImage(
                    model = author.avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    onError = { failed = true },
                )
            } else if (author.own) {
                Icon(Icons.Outlined.Person, null, Modifier.size(size * 0.58f), tint = palette.secondary)
            } else {
                Text(
                    text = author.name.firstOrNull()?.uppercase().orEmpty(),
                    color = palette.secondary,
                    fontSize = (size.value * 0.35f).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        if (author.own) {
            // This maps the avatar size to 0..1 between 32dp and 62dp, so the badge box grows from
            // 24dp to 26dp. A 47dp avatar gives 0.5, which is 25dp.
            val ringSize = ((size - 32.dp) / (62.dp - 32.dp)).coerceIn(0f, 1f)
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size((24f + ringSize * 2f).dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.size(18.dp).background(getAccent(palette), CircleShape).border(1.dp, canvas, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Add, null, Modifier.size(14.dp), tint = Color.White) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoriesHub(
    profiles: List<Profile>,
    feed: StoriesFeed,
    close: () -> Unit,
    publish: (Profile) -> Unit,
    retry: (() -> Unit)? = null,
    chooseProfiles: (() -> Unit)? = null,
    ownAuthors: List<StoryAuthor> = emptyList(),
    openOwn: ((StoryAuthor) -> Unit)? = null,
    profileStates: Map<String, StoriesLoadState> = emptyMap(),
    profileIssues: Map<String, String> = emptyMap(),
) {
    val palette = LocalPalette.current
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = palette.card,
    ) {
        StoriesHubContent(
            palette = palette,
            feed = feed,
            ownAuthors = ownAuthors,
            profiles = profiles,
            profileStates = profileStates,
            profileIssues = profileIssues,
            onOpenOwn = openOwn,
            onChooseProfiles = chooseProfiles,
            onRetry = retry,
            onPublish = publish,
            onClose = close,
        )(this)
    }
}
