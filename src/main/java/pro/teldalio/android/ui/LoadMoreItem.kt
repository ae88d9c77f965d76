/*
 * Draws one lazy-list item: a full-width, centred button that loads older rooms, followed by a
 * thin inset divider.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel

/**
 * Takes the palette for the divider colour, the app state for the refreshing flag and the view
 * model that fetches older rooms.
 */
internal class LoadMoreItem(private val palette: Palette, private val state: AppState, private val vm: TeldalioViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The current refreshing flag is handed to the button on each recomposition.
            LoadMoreButton(
                refreshing = state.refreshing,
                onClick = {
                    vm.olderRooms()
                },
                modifier = Modifier
                    .testTag("chatList.loadOlder"),
            )
        }
        // The 24 dp side inset matches the box's horizontal padding.
        HorizontalDivider(
            modifier = Modifier.padding(start = 24.dp, end = 24.dp),
            thickness = 0.5.dp,
            color = palette.separator
        )
    }
}
