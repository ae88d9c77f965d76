/*
 * Renders one row of a lazy chat list. The class captures the room list and the screen's shared
 * state holders once. Its invoke extension then runs for each item index. Each row places ChatRow
 * inside a Box whose size is measured, above a thin divider. The row's callbacks are small action
 * objects that receive the room together with the shared pinned-order draft, menu room or menu
 * anchor states, so every row writes into the same holders.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.unit.IntRect
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.PinnedOrderDraft
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel

/**
 * The MutableState fields are shared by all rows, and reading pinDraft or pinBusy during
 * composition makes each reading row recompose when they change.
 */
internal class ChatListRoomRowContent(
    private val items: List<Room>,
    private val palette: Palette,
    private val appState: AppState,
    private val viewModel: TeldalioViewModel,
    private val pinScope: CoroutineScope,
    private val storiesList: LazyListState,
    private val pinDraft: MutableState<PinnedOrderDraft?>,
    private val menuRoom: MutableState<Room?>,
    private val pinBusy: MutableState<Boolean>,
    private val menuAnchor: MutableState<IntRect?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws
        // IndexOutOfBoundsException.
        val room = items[index]
        // Pinned rooms get palette.pinned behind both the row and its divider.
        Column(
            modifier = Modifier.background(if (room.pinned) palette.pinned else palette.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Measured row size, reset whenever the room key changes
            val rowHeight = androidx.compose.runtime.remember(room.key) { mutableIntStateOf(1) }
            // Keyed on the state object, so a new updater is built exactly when a new room key
            // recreates rowHeight, and size changes are stored in the current row's state.
            val onRowHeight = androidx.compose.runtime.remember(rowHeight) {
                RowHeightUpdater(rowHeight)
            }
            Box(
                modifier = Modifier.onSizeChanged(onRowHeight),
                contentAlignment = Alignment.TopStart,
            ) {
                val viewState = appState.settings
                val onPinToggle = androidx.compose.runtime.remember(viewModel, room) {
                    MovePinnedAction(room, pinDraft)
                }
                val onOpenMenu = androidx.compose.runtime.remember(room) {
                    MenuRoomAction(room, pinDraft, menuRoom)
                }
                // A pinned row takes part in reordering while a pinned-order draft exists; the
                // pinBusy flag only gates interaction below.
                val isPinBusy = pinBusy.value
                // For example, an unpinned room gives false even while a draft exists, and no
                // draft gives false for every room.
                val canPin = pinDraft.value != null && room.pinned
                val onOpen = androidx.compose.runtime.remember(viewModel, room) { ChatListOpenRoomAction(viewModel, room, pinDraft) }
                // Receives the measured rowHeight state and is rebuilt when that state object or
                // the room changes.
                val onReorderEnd = androidx.compose.runtime.remember(rowHeight, room) {
                    SwipeMoveAction(room, rowHeight, pinDraft)
                }
                // Has no keys, so one instance is kept for this item position across
                // recompositions.
                val onMenuAnchor = androidx.compose.runtime.remember { MenuAnchorAction(menuAnchor) }
                ChatRow(
                    room = room,
                    settings = viewState,
                    onClick = onOpen,
                    onPinToggle = onPinToggle,
                    onOpenMenu = onOpenMenu,
                    pinBusy = isPinBusy,
                    pinInteraction = canPin,
                    onOpenMenuAnchor = onMenuAnchor,
                    onPinDragEnd = onReorderEnd,
                )
            }
            // Inset 24dp on both sides and drawn at 60% of the separator colour's opacity.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 0.dp),
                thickness = 0.5.dp,
                color = palette.separator.copy(alpha = 0.6f),
            )
        }
    }
}
