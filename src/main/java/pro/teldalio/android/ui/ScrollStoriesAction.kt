/*
 * Scrolls the stories list by a pixel offset from a plain callback.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollStoriesAction(
    private val pinScope: CoroutineScope,
    private val storiesList: LazyListState,
) : (Float) -> Unit {
    override fun invoke(y: Float) {
        // scrollBy suspends, so each call launches a coroutine in pinScope and returns at once.
        pinScope.launch { storiesList.scrollBy(y) }
    }
}
