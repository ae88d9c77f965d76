/*
 * Calls onMore whenever visible or loading changes and the item ends up visible and not loading.
 */
package pro.teldalio.android.stories

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun MoreItem(
    visible: Boolean,
    loading: Boolean,
    onMore: () -> Unit,
) {
    LaunchedEffect(visible, loading) {
        if (visible && !loading) {
            onMore()
        }
    }
}
