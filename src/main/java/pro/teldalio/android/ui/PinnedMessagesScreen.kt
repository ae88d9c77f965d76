/*
 * Shows a banner and a full-screen list for a room's pinned messages, along with helpers for the
 * message context menu and for opening attached files. PinnedMessagesScreen matches each pin to
 * its copy in the loaded history, groups the results into rows and shows them in a reversed
 * LazyColumn with sticky date headers. File taps go to openFile and long presses go to openMenu.
 * The screen owns the remembered menu, capture and viewer states, and closeMenu and openMenu share
 * them. openFile renews an expired or blank file link before it either plays audio or fills the
 * viewer state.
 */
package pro.teldalio.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.availableLocalPreview
import pro.teldalio.android.data.groupedRows
import pro.teldalio.android.data.mediaViewerFiles
import pro.teldalio.android.data.renew
import pro.teldalio.android.data.stopVideos
import pro.teldalio.android.media.AudioController

@Composable
fun PinnedMessageBanner(messages: List<Message>, onClick: () -> Unit) {
    // Returning here renders nothing for an empty list, and it also ensures that messages.first()
    // below cannot throw.
    if (messages.isEmpty()) return
    val p = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 7.dp)
            .height(48.dp)
            .frostedControl(24.dp)
            .clickable(onClick = onClick)
            .testTag("chat.pinned.banner")
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.PushPin, null, Modifier.size(18.dp), tint = p.text)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The pin count follows the label, so three pins end the header with "· 3".
            Text(
                "Закреплённые сообщения · ${messages.size}",
                color = p.secondary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The preview comes from whichever pin is first in the list the caller passes, so the
            // caller's ordering decides which pin appears here.
            Text(
                messages.first().preview,
                color = p.text,
                fontSize = 14.sp,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun PinnedMessagesScreen(
    s: AppState,
    vm: TeldalioViewModel,
    audio: AudioController,
    onBack: () -> Unit,
) {
    // Without a selected room the screen renders nothing, so every later use of room is non-null.
    val room = s.selected ?: return
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf<MessageContextSelection?>(null) }
    val menuCapture = remember { mutableStateOf(false) }
    val viewer = remember { mutableStateOf<List<MediaFile>?>(null) }
    val viewerIndex = remember { mutableIntStateOf(0) }
    // The scroll position is saved per room key, so it survives recreation while a different room
    // starts from a fresh state.
    val listState = rememberSaveable(room.key, saver = LazyListState.Saver) { LazyListState() }
    val history = s.messages
    val historyIndex = remember(history) { messageAliasIndex(history) }
    val pinned = s.pinnedMessages
    // Each pin is shown as its copy from the loaded history when one of its aliases matches
    val source = remember(pinned, historyIndex) {
        // When two pins resolve to the same history message, distinctBy keeps only the first of
        // them, and sortedBy then orders the survivors oldest first.
        pinned
            .map { pinnedMessage -> pinnedMessage.aliases.firstNotNullOfOrNull(historyIndex::get) ?: pinnedMessage }
            .distinctBy { it.id }
            .sortedBy { it.time }
    }
    // This combined index over the resolved pins and the history is handed to each row as its
    // originals.
    val aliasIndex = remember(historyIndex, source) {
        messageAliasIndex(source) + historyIndex
    }
    val rows = remember(source, room.channel, s.settings.showDeleted) {
        // The rows are regrouped only when the pin source, the channel flag or the show-deleted
        // setting changes.
        groupedRows(source, room.channel, null, s.settings.showDeleted)
    }
    // The current time is read on every recomposition. The date plan is rebuilt only when the
    // rows, the day or the zone change, so a later time within the same day reuses the earlier
    // plan.
    val nowDateTime = ZonedDateTime.now()
    val today = nowDateTime.toLocalDate()
    val zone = nowDateTime.zone
    val datePlan = remember(rows, today, zone) { stickyDateTimeline(rows, nowDateTime) }
    val stickyDateCoordinates = remember(room.key) { StickyDateCoordinates() }
    // This height is reserved above the list (top padding 60 + 8 = 68dp) and is passed to both the
    // rows and the overlay so they agree on where the sticky header sits.
    val stickyHeaderHeight = 60.dp

    // Back closes the media viewer first, then the context menu, then the screen
    BackHandler {
        // Videos are stopped before the viewer is cleared, so playback does not continue after the
        // viewer closes.
        if (viewer.value != null) { vm.stopVideos(); viewer.value = null }
        else if (menu.value != null) closeMenu(menu)
        else onBack()
    }

    // Closing the menu on dispose, including when the room key changes, unhides the anchored row
    // so it is not left invisible.
    DisposableEffect(room.key) {
        onDispose { closeMenu(menu) }
    }

    LiveBackdropHost {
        Box(
            Modifier
                .fillMaxSize()
                .background(p.background)
                .testTag("chat.pinned.list"),
        ) {
            // The backdrop source is switched on only while a menu is open. The pointer input
            // block restarts whenever the room key changes.
            Box(
                Modifier
                    .fillMaxSize()
                    .contextBackdropSource(menu.value != null)
                    .pointerInput(room.key) { detectTapGestures { } },
            ) {
                ChatWallpaper()
                // With reverseLayout and bottom alignment, item 0 sits at the bottom, so short
                // lists hug the bottom edge.
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    contentPadding = PaddingValues(start = 8.dp, top = stickyHeaderHeight + 8.dp, end = 8.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom),
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("chat.pinned.timeline")
                        .onGloballyPositioned(stickyDateCoordinates::onListPositioned),
                ) {
                    // The placeholder is added only when grouping produced no rows.
                    if (rows.isEmpty()) item(key = "pins-empty") {
                        Text(
                            "Нет закреплённых сообщений",
                            modifier = Modifier.fillParentMaxWidth().padding(24.dp),
                            color = p.secondary,
                            fontSize = 14.sp,
                        )
                    }
                    // The rows are ordered oldest first, and reversing them makes the newest row
                    // item 0, which the reversed layout draws at the bottom. Each item still
                    // receives the full rows list in its original order.
                    val orderedRows = rows.asReversed()
                    items(orderedRows, key = { it.id }) { row ->
                        MessageRowItem(
                            row = row,
                            rows = rows,
                            s = s,
                            room = room,
                            vm = vm,
                            audio = audio,
                            originals = aliasIndex,
                            stickyDateCoordinates = stickyDateCoordinates,
                            stickyDateTimeline = datePlan,
                            listState = listState,
                            stickyHeaderHeight = stickyHeaderHeight,
                            onOpenFile = { fileRow, file ->
                                openFile(vm, room, audio, rows, viewerIndex, viewer, fileRow, file)
                            },
                            onOpenMenu = { message, anchor ->
                                scope.openMenu(menuCapture, menu, vm, message, anchor)
                            },
                            onBack = onBack,
                        )
                    }
                }
                // The overlay is declared after the list so it draws above the rows.
                StickyDateOverlay(datePlan, listState, stickyDateCoordinates, stickyHeaderHeight)

                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 12.dp, top = 8.dp)
                        .size(44.dp)
                        .frostedControl(22.dp)
                        .testTag("chat.pinned.back"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The back control calls the same onBack as the final branch of BackHandler.
                    Glyph(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "Назад в чат", onBack)
                }
            }

            viewer.value?.let { files ->
                val safeIndex = viewerIndex.intValue
                // Closing the viewer stops videos before clearing it, which matches the Back
                // behaviour.
                MediaViewer(files, safeIndex, { viewerIndex.intValue = it }, room, vm) {
                    vm.stopVideos(); viewer.value = null
                }
            }
            menu.value?.let { selected ->
                val closeSelectedMenu = remember { { closeMenu(menu) } }
                val clearSelectedMenu = remember { { closeMenu(menu) } }
                MessageMenu(selected, room, s, vm, closeSelectedMenu, clearSelectedMenu, true)
            }
        }
    }
}

/**
 * The anchor is unhidden before the selection is cleared. When no menu is open, this only writes
 * null.
 */
internal fun closeMenu(menu: MutableState<MessageContextSelection?>) {
    val current = menu.value
    current?.anchor?.hidden = false
    menu.value = null
}

/**
 * The capture flag is set synchronously before the coroutine starts, so a second long press in the
 * same frame is rejected while a snapshot is being taken. Any open menu also blocks a new one.
 */
internal fun CoroutineScope.openMenu(
    capture: MutableState<Boolean>,
    menu: MutableState<MessageContextSelection?>,
    vm: TeldalioViewModel,
    message: Message,
    anchor: MessageContextAnchor,
) {
    if (capture.value || menu.value != null) return
    capture.value = true
    launch {
        try {
            // Text-only context messages skip the bitmap snapshot and carry a null image.
            val snapshot = if (message.contextTextOnly) null else anchor.layer.toImageBitmap()
            menu.value = MessageContextSelection(message, anchor.bounds, snapshot, anchor)
            // The row is hidden only after the selection is set, and closeMenu reverses this.
            anchor.hidden = true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            vm.error("Не удалось открыть меню сообщения. Попробуйте ещё раз")
        } finally {
            // The finally block clears the flag on success, failure and cancellation alike, so the
            // menu can be opened again.
            capture.value = false
        }
    }
}

/**
 * The work runs in a coroutine launched through the view model, and it may suspend on renew before
 * it decides what to show.
 */
private fun openFile(
    vm: TeldalioViewModel,
    room: Room,
    audio: AudioController,
    rows: List<MessageRow>,
    index: MutableIntState,
    viewer: MutableState<List<MediaFile>?>,
    row: MessageRow,
    file: MediaFile,
) = vm.launch {
    val currentSourceId = file.sourceId
    var targetFile = file
    var targetRow = row
    if (targetFile.expired() || targetFile.url.isBlank()) {
        // The message owning the file is the row member whose aliases contain the file's source
        // id, falling back to the row's first message.
        val owner = row.members.firstOrNull { currentSourceId in it.aliases } ?: row.first
        val result = vm.renew(room, owner)
        // If the user switched rooms while renewal was running, the result is dropped and nothing
        // opens for the old room.
        if (vm.state.value.selected?.key != room.key) return@launch
        // The renewed file is picked by its original source index; when that index is missing, an
        // IllegalStateException is thrown.
        targetFile = result.files.getOrNull(file.sourceIndex)
            ?: throw IllegalStateException("Не удалось загрузить файл заново")
        // The owner is swapped for the renewed message so the viewer list is built from fresh
        // files.
        targetRow = row.copy(members = row.members.map { if (it.rowId == owner.rowId) result else it })
        // check throws if the renewed file still has a blank URL or is still expired.
        check(targetFile.url.isNotBlank() && !targetFile.expired()) { "Не удалось загрузить файл заново" }
    }
    targetFile = availableLocalPreview(targetFile)
    // The room is checked again right before anything is played or shown.
    if (vm.state.value.selected?.key != room.key) return@launch
    // Audio goes to the player and never opens the viewer.
    if (targetFile.audio) {
        audio.play(targetFile, room)
        return@launch
    }

    // The viewer list comes from the row, with a lambda supplying every file in the rows. The
    // tapped file is then replaced by its renewed copy: for a tapped b in [a, b, c] renewed to b',
    // the list becomes [a, b', c] and the start index is 1.
    val files = mediaViewerFiles(targetRow, {
        rows.flatMap { it.files }
    })
        .map { if (it == file) targetFile else it }
    // If the renewed file is not found, indexOf returns -1, and coerceAtLeast turns that into 0.
    val startIndex = files.indexOf(targetFile).coerceAtLeast(0)
    index.intValue = startIndex
    // Images and videos open with the whole list, while any other file type opens on its own.
    viewer.value = if (targetFile.image || targetFile.video) files else listOf(targetFile)
}
