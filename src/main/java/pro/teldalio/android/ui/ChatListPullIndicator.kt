/*
 * Draws the pull-to-refresh indicator at the top centre of a box. It is pushed down by the current
 * header inset so that it sits below the header. The refreshing flag comes from the AppState
 * passed in at construction. The inset is read from mutable state during composition, so a change
 * to the inset recomposes the indicator.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import pro.teldalio.android.data.AppState

internal class ChatListPullIndicator(
    private val refreshState: PullToRefreshState,
    private val s: AppState,
    private val headerInset: MutableState<Dp>,
) {
    @Composable
    fun BoxScope.Indicator() {
        PullToRefreshDefaults.Indicator(
            state = refreshState, isRefreshing = s.refreshing,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = headerInset.value),
        )
    }
}
