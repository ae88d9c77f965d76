/*
 * Animates the lazy list to its first item, suspending until the scroll ends.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToTop(list: LazyListState) {
    list.animateScrollToItem(0)
}
