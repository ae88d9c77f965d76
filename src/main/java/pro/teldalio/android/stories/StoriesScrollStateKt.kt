/*
 * Builds a StoriesScrollState around a LazyListState and derives a 0..1 progress value from how
 * far the first list item has scrolled. During composition it updates the enabled flag, and when
 * contentKey changes it may jump the list to item 0 or item 1 depending on contentUpdateExpansion.
 * Three effects then run. One keeps minimumBottomPadding large enough that item 0 can scroll fully
 * out of view, one re-applies the chosen position until a user scroll clears
 * contentUpdateExpansion, and one calls settle a frame after each scroll stops.
 */
package pro.teldalio.android.stories

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Progress is based on item 0's scroll offset relative to height, unless a preserved value
 * overrides it.
 */
internal fun storiesScrollProgress(
  index: Int,
  offset: Int,
  height: Float,
  enabled: Boolean,
  preserved: Boolean? = null,
): Float = when {
  !enabled || height <= 0f -> 0f
  preserved != null -> if (preserved) 1f else 0f
  // For example, offset 50 with height 200 gives 1 - 0.25 = 0.75, and offsets past height clamp to
  // 0.
  index == 0 -> (1f - offset / height).coerceIn(0f, 1f)
  else -> 0f
}

@Composable
internal fun rememberStoriesScrollState(
  enabled: Boolean,
  list: LazyListState,
  contentKey: Any? = null,
  minimumItemCount: Int = 0,
  topPadding: Dp = 0.dp,
  bottomPadding: Dp = 0.dp,
): StoriesScrollState {
  // This is the peek distance in pixels, and every padding and threshold check below uses it.
  val contentPeek = with(LocalDensity.current) { 100.dp.toPx() }
  val scrollState = remember(list, contentPeek) { StoriesScrollState(list, contentPeek) }
  if (scrollState.enabled != enabled) {
    // When turning on while item 0 is at the top, the list jumps to item 1 so the first item
    // starts hidden.
    if (enabled && !scrollState.enabled && list.firstVisibleItemIndex == 0) {
      list.requestScrollToItem(1)
    }
    scrollState.enabled = enabled
  }
  var previousContentKey by remember(scrollState) { mutableStateOf(contentKey) }
  if (previousContentKey != contentKey) {
    previousContentKey = contentKey
    scrollState.contentUpdateExpansion?.let { keepContentPeek ->
      if (enabled) {
        // The padding is raised to at least the viewport height, which keeps the list scrollable
        // enough for the jump that follows.
        scrollState.minimumBottomPadding =
          maxOf(scrollState.minimumBottomPadding, list.layoutInfo.viewportSize.height)
        list.requestScrollToItem(if (keepContentPeek) 0 else 1)
      }
    }
  }
  val top = LocalDensity.current.run { topPadding.roundToPx() }
  val bottom = LocalDensity.current.run { bottomPadding.roundToPx() }
  LaunchedEffect(scrollState, contentKey, minimumItemCount, top, bottom, enabled) {
    if (scrollState.contentUpdateExpansion != null) {
      // Two frames are allowed to pass before the layout is read.
      withFrameNanos { }
      withFrameNanos { }
    }
    snapshotFlow {
      val layoutInfo = list.layoutInfo
      val visibleItems = layoutInfo.visibleItemsInfo.distinctBy { it.index }
      val nonVisibleIndexes = (0 until layoutInfo.totalItemsCount).filterNot { index ->
        visibleItems.any { item -> item.index == index }
      }
      val totalContentSize = when {
        layoutInfo.totalItemsCount < minimumItemCount -> null
        nonVisibleIndexes.isEmpty() -> visibleItems.sumOf { it.size }
        // If only item 0 is off-screen, it is counted as one peek distance.
        nonVisibleIndexes == listOf(0) -> visibleItems.sumOf { it.size } + contentPeek.toInt()
        else -> null
      }
      // Bottom padding that keeps the content tall enough to scroll the first item out of view.
      when {
        !enabled -> 0
        // For example, a 2000 px viewport, a 300 px peek and 1500 px of content with no padding
        // give 2000 + 300 + 1 - 1500 = 801.
        totalContentSize != null ->
          (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset +
            contentPeek.toInt() + 1 -
            totalContentSize - top - bottom).coerceAtLeast(0)
        // A null result means the size is not known yet, and the collector keeps the previous
        // padding in that case.
        layoutInfo.totalItemsCount >= minimumItemCount -> 0
        else -> null
      }
    }
      .collect { minimumBottomPadding ->
        if (minimumBottomPadding != null) {
          scrollState.minimumBottomPadding = minimumBottomPadding
        }
      }
  }
  LaunchedEffect(scrollState) {
    snapshotFlow {
      Triple(
        list.isScrollInProgress,
        list.canScrollForward,
        scrollState.contentUpdateExpansion,
      ) to list.layoutInfo
    }
      .collect { (state, _) ->
        val (isScrollInProgress, canScrollForward, keepContentPeek) = state
        if (isScrollInProgress) {
          // Any user scroll drops the pending expansion, so the position is no longer forced.
          scrollState.contentUpdateExpansion = null
        } else if (keepContentPeek != null && scrollState.enabled) {
          // The chosen position is re-requested after each layout change until it holds; item 1 is
          // only requested if the list can still scroll forward.
          if (keepContentPeek && (list.firstVisibleItemIndex != 0 || list.firstVisibleItemScrollOffset > 1)) {
            list.requestScrollToItem(0)
          } else if (!keepContentPeek && list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset < contentPeek - 1 && canScrollForward) {
            list.requestScrollToItem(1)
          }
        }
      }
  }
  LaunchedEffect(scrollState) {
    snapshotFlow { list.isScrollInProgress }
      .collect { isScrollInProgress ->
        if (!isScrollInProgress) {
          try {
            withFrameNanos { }
            scrollState.settle()
          } catch (e: CancellationException) {
            // This rethrows only if this coroutine itself was cancelled; otherwise collection
            // continues.
            currentCoroutineContext().ensureActive()
          }
        }
      }
  }
  return scrollState
}
