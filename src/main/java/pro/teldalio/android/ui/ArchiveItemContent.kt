/*
 * Renders one archived room as a lazy-list row followed by a divider. It looks the room up by
 * index, reads the settings from the shared app state, and passes the row three callback objects.
 * A click opens the room and then runs back, a long press puts the room into the shared menu
 * state, and the row reports its bounds into the shared anchor state.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntRect
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel

internal class ArchiveItemContent(
    private val items: List<Room>,
    private val vm: TeldalioViewModel,
    private val back: () -> Unit,
    private val s: State<AppState>,
    private val menu: MutableState<Room?>,
    private val menuAnchor: MutableState<IntRect>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val room = items[index]
        val settings = s.value.settings
        // Keyed on the view model, room and back callback, so the click action is rebuilt when any
        // of these changes and is otherwise reused across recompositions.
        val open = remember(vm, room, back) {
            OpenRoomAction(vm = vm, room = room, back = back)
        }
        val showMenu = remember(room) {
            OpenMenuAction(room = room, menu = menu)
        }
        val anchor = remember {
            MenuAnchorUpdater(menuAnchor = menuAnchor)
        }
        ChatRow(
            room = room,
            settings = settings,
            onClick = open,
            onLongPress = showMenu,
            onAnchor = anchor,
        )
        DividerLine()
    }
}
