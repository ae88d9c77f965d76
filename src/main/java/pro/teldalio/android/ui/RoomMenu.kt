/*
 * Shows the action menu of one chat and the dialogs it can open. RoomMenu owns the menu's state as
 * MutableState holders and passes them down to RoomMenuStage and RoomMenuActions, which read and
 * write them directly. While the transfer, rename or tags flag is false, the menu surface is shown
 * and animates between two stages keyed by muteStage; setting any of those flags swaps the surface
 * for that dialog or sheet. The shared busy flag disables controls while a call runs, and each
 * action calls close once its call returns.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Manager
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.mute
import pro.teldalio.android.data.mutation
import pro.teldalio.android.data.rename
import pro.teldalio.android.data.setRoomTags

/** The actions of one chat: a popup at [anchor], or a bottom sheet without one. */
@Composable
fun RoomMenu(
    room: Room,
    s: AppState,
    vm: TeldalioViewModel,
    anchor: IntRect? = null,
    reorder: (() -> Unit)? = null,
    reorderEnabled: Boolean = true,
    fromChatList: Boolean = false,
    close: () -> Unit,
) {
    // Target state of the AnimatedContent below, so flipping it animates between the two stages;
    // muteRoom sets it back to false after a successful mute.
    val muteStage = remember { mutableStateOf(false) }
    val muteError = remember { mutableStateOf<String?>(null) }
    // One flag shared by the menu rows, the manager picker and the rename dialog, so all of them
    // are disabled while any of their calls is running.
    val busy = remember { mutableStateOf(false) }
    val transfer = remember { mutableStateOf(false) }
    val rename = remember { mutableStateOf(false) }
    val tags = remember { mutableStateOf(false) }
    // Takes the newest copy of the room from s.rooms by key, and falls back to the passed room
    // when no entry has that key.
    val current = s.rooms.firstOrNull { it.key == room.key } ?: room
    // The surface is composed only while all three flags are false, so opening a dialog hides the
    // menu instead of stacking on it.
    if (!transfer.value && !rename.value && !tags.value) RoomMenuSurface(anchor, close) {
        AnimatedContent(targetState = muteStage.value, label = "roomMenu.stage") { durationStage ->
            RoomMenuStage(
                durationStage, anchor, muteStage, muteError, s, room, vm, close, reorder, current,
                reorderEnabled, fromChatList, busy, transfer, rename, tags,
            )
        }
    }
    // Each of these receives the menu's close, so finishing or cancelling one dismisses the whole
    // menu rather than returning to it.
    if (transfer.value) ManagerPicker(current, vm, busy, close)
    if (rename.value) RenameDialog(current, vm, busy, close)
    if (tags.value) TagsSheet(s, vm, current, close, { selected -> vm.setRoomTags(current, selected); close() })
}

/** The menu's rows with the mute and chat actions bound to [vm]. */
@Composable
internal fun RoomMenuActions(
    durationStage: Boolean,
    muteStage: MutableState<Boolean>,
    muteError: MutableState<String?>,
    s: AppState,
    room: Room,
    vm: TeldalioViewModel,
    close: () -> Unit,
    reorder: (() -> Unit)?,
    current: Room,
    reorderEnabled: Boolean,
    fromChatList: Boolean,
    busy: MutableState<Boolean>,
    transfer: MutableState<Boolean>,
    rename: MutableState<Boolean>,
    tags: MutableState<Boolean>,
) {
    // Does nothing while busy is set. close runs only if the mutation returns, and the finally
    // block clears busy either way, so the menu stays usable after a failure.
    val perform: (String) -> Unit = { action ->
        if (!busy.value) vm.launch {
            busy.value = true
            try {
                vm.mutation(room, action)
                close()
            } finally {
                busy.value = false
            }
        }
    }
    // Seconds is the mute length. On failure the menu stays open on the duration stage, with the
    // text from vm.explain shown under the rows.
    val muteRoom: (Long) -> Unit = { seconds ->
        if (!busy.value) vm.launch {
            busy.value = true
            muteError.value = null
            try {
                vm.mute(current, seconds)
                muteStage.value = false
                close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                muteError.value = vm.explain(e)
            } finally {
                busy.value = false
            }
        }
    }
    RoomMenuItemsContent(
        durationStage, muteStage, muteError, s, room, vm, close, reorder, current, reorderEnabled,
        fromChatList, busy, transfer, rename, tags, muteRoom, perform,
    ).invoke()
    // The mute error is drawn only on the duration stage, where muteRoom can set it.
    if (durationStage) muteError.value?.let {
        Text(it, Modifier.padding(horizontal = 18.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

@Composable
fun ChatMenuActionRow(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    color: Color = Color.Unspecified,
    icon: ImageVector? = null,
) {
    val p = LocalPalette.current
    // Unspecified falls back to the palette text color; a disabled row draws both icon and label
    // at 40% alpha.
    val tint = (if (color == Color.Unspecified) p.text else color).copy(alpha = if (enabled) 1f else 0.4f)
    // The test tag is built from the label, so two rows with the same label share a tag.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).heightIn(min = 44.dp)
            .padding(horizontal = 18.dp, vertical = 10.dp).testTag("roomMenu.item.$label"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = tint)
        Text(label, color = tint, fontSize = 15.sp)
    }
}

@Composable
private fun ManagerPicker(room: Room, vm: TeldalioViewModel, busy: MutableState<Boolean>, close: () -> Unit) {
    val managers = remember { mutableStateOf<List<Manager>>(emptyList()) }
    // Keyed on room.key, so the list reloads when the room changes. runCatching also catches
    // cancellation, so it is filtered out before vm.error is called.
    LaunchedEffect(room.key) { runCatching { loadManagers(vm, room, managers) }.onFailure { if (it !is CancellationException) vm.error(vm.explain(it)) } }
    AlertDialog(
        onDismissRequest = { if (!busy.value) close() },
        confirmButton = {},
        dismissButton = { TextButton(close, enabled = !busy.value, colors = neutralTextButtonColors()) { Text("Отмена") } },
        title = { Text("Передать диалог") },
        text = {
            Column {
                // The list stays empty until loading finishes. The confirm slot is empty, so
                // tapping a name is the only way to assign, and each tap launches assignManager.
                managers.value.forEach { manager ->
                    Text(
                        manager.name,
                        Modifier.fillMaxWidth().clickable(enabled = !busy.value) { vm.launch { assignManager(vm, room, manager, close, busy) } }
                            .padding(vertical = 12.dp).testTag("roomMenu.manager.${manager.id}"),
                        fontSize = 16.sp,
                    )
                }
            }
        },
    )
}

@Composable
private fun RenameDialog(room: Room, vm: TeldalioViewModel, busy: MutableState<Boolean>, close: () -> Unit) {
    // Seeded once from the room's current name; Save stays disabled while the text is blank.
    val name = remember { mutableStateOf(room.name) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) close() },
        confirmButton = {
            TextButton(
                onClick = {
                    vm.launch {
                        // busy is set inside the coroutine. close runs only after rename returns,
                        // and the finally block clears busy even if rename throws.
                        busy.value = true
                        try {
                            vm.rename(room, name.value)
                            close()
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value && name.value.isNotBlank(),
                colors = neutralTextButtonColors(),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(close, enabled = !busy.value, colors = neutralTextButtonColors()) { Text("Отмена") } },
        title = { Text("Переименовать") },
        text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true, enabled = !busy.value) },
    )
}
