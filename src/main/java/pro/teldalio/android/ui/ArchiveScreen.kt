package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BackHand
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntRect
import kotlinx.coroutines.CancellationException
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.archivedRooms

/** The archived ([route] "archive") or blacklisted ("blacklist") chats. */
@Composable
fun ArchiveScreen(route: String, vm: TeldalioViewModel, back: () -> Unit, blacklist: () -> Unit) {
    val s = vm.state.collectAsState()
    val rooms = remember(route) { mutableStateOf<List<Room>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val menu = remember { mutableStateOf<Room?>(null) }
    val menuAnchor = remember { mutableStateOf(IntRect.Zero) }
    // The chat list changes after every chat action, so the view reloads with it.
    LaunchedEffect(route, s.value.rooms) {
        try {
            rooms.value = vm.archivedRooms(route)
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = vm.explain(e)
        }
    }
    Column(Modifier.fillMaxSize().background(LocalPalette.current.background).testTag("archive.$route")) {
        Header(if (route == "blacklist") "Чёрный список" else "Архив чатов", back, true)
        if (route != "blacklist") ActionRow("Чёрный список", blacklist, icon = Icons.Outlined.BackHand)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val items = rooms.value.orEmpty()
        if (rooms.value != null && items.isEmpty()) {
            EmptyState(if (route == "blacklist") "Чёрный список пуст" else "В архиве нет чатов")
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(
                items.size,
                key = ArchiveItemKeyLookup(Room::key, items),
                contentType = ArchiveItemTypeLookup(ArchiveNullItemKey, items),
            ) { index -> with(ArchiveItemContent(items, vm, back, s, menu, menuAnchor)) { Content(index) } }
        }
    }
    menu.value?.let { room ->
        RoomMenu(room, s.value, vm, anchor = menuAnchor.value.takeIf { it != IntRect.Zero }) { menu.value = null }
    }
}
