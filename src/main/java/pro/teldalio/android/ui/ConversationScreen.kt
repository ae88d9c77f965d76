/*
 * Draws the open room as a bottom-anchored timeline with overlays and drives its scrolling and
 * read reporting. AppState flows in as `s`; the view model's extension calls carry actions back
 * out. The header and footer float over the list and report their measured heights, which become
 * the list's padding and position the sticky date and preview panel. Most local state is keyed on
 * `room.key`, so switching rooms starts it fresh. Read reports wait until the one-time initial
 * scroll has finished. OlderLoader and WhatsAppStatus sit at the top of the list and ask for more
 * history.
 */
package pro.teldalio.android.ui

import android.app.Activity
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import pro.teldalio.android.BuildConfig
import pro.teldalio.android.data.mutate
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.WhatsAppHistoryState
import pro.teldalio.android.data.call
import pro.teldalio.android.data.canDeleteSelection
import pro.teldalio.android.data.canForwardSelection
import pro.teldalio.android.data.canSelect
import pro.teldalio.android.data.cancelReplySearch
import pro.teldalio.android.data.clearSeek
import pro.teldalio.android.data.groupedRows
import pro.teldalio.android.data.isMutedAt
import pro.teldalio.android.data.loadPinnedMessages
import pro.teldalio.android.data.stopVideos
import pro.teldalio.android.data.wireJson
import pro.teldalio.android.media.AudioController

@Composable
fun ConversationScreen(s: AppState, vm: TeldalioViewModel, audio: AudioController) {
    // With no selected room nothing is drawn and none of the effects below are started.
    val room = s.selected ?: return
    val palette = LocalPalette.current
    // Keyed on the room, so opening another room closes the pins screen; being saveable, it
    // survives activity recreation.
    var showingPins by rememberSaveable(room.key) { mutableStateOf(false) }
    // Loads the pins when the room opens, then refreshes them every 15 seconds while it is shown.
    // The loop is cancelled when the room changes or the screen leaves composition.
    LaunchedEffect(room.key) {
        while (true) {
            vm.loadPinnedMessages(room)
            delay(15_000)
        }
    }
    var info by rememberSaveable(room.key) { mutableStateOf(false) }
    var roomMenu by remember { mutableStateOf(false) }
    // Kept as a state object, not a delegate, because ConversationRow receives it and opens the
    // menu by setting it.
    val menu = remember { mutableStateOf<MessageContextSelection?>(null) }
    val capturingMenu = remember { mutableStateOf(false) }
    // A MediaFile list can't go into saved state as it is, so it is stored as a wireJson string
    // and decoded on restore. Unlike the selection state it has no room key.
    val viewerState = rememberSaveable(
        stateSaver = Saver<List<MediaFile>?, String>(
            save = { wireJson.encodeToString(it) },
            restore = { wireJson.decodeFromString(it) },
        ),
    ) { mutableStateOf<List<MediaFile>?>(null) }
    var viewer by viewerState
    // Passed to rows as a state object so that opening media can set the start index together with
    // `viewerState`.
    val viewerIndexState = rememberSaveable { mutableIntStateOf(0) }
    var viewerIndex by viewerIndexState
    // A non-null list opens ForwardSheet; it is set both from the selection bar and from a single
    // message's menu.
    var forwarding by remember { mutableStateOf<List<Message>?>(null) }
    // Selection mode and the selected row ids are per room and go down as state objects, so rows
    // and deleteSelectionBatch can change them.
    val selectingState = rememberSaveable(room.key) { mutableStateOf(false) }
    var selecting by selectingState
    val selectedIDsState = rememberSaveable(room.key) { mutableStateOf(emptyList<String>()) }
    var selectedIDs by selectedIDsState
    // Set by deleteSelectionBatch while it runs; the selection back handler is disabled meanwhile.
    val deletingSelectionState = remember { mutableStateOf(false) }
    var deletingSelection by deletingSelectionState
    var confirmSelectionDelete by remember { mutableStateOf(false) }
    // Recomputed on every composition: only loaded, still selectable messages count, one per
    // message id. Ids are stored as `rowId` but deduplicated by `id`, so two selected rows sharing
    // id "m" make a batch of one.
    val selectedBatch = s.messages.filter { it.rowId in selectedIDs && canSelect(it, room) }.distinctBy { it.id }
    fun cancelSelection() { selecting = false; selectedIDs = emptyList() }
    // The anchor's `hidden` flag is reset before the menu is dropped so the message the menu was
    // lifted from is shown again.
    fun closeMenu() { menu.value?.anchor?.hidden = false; menu.value = null }
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    DisposableEffect(room.key) {
        // Drop the open message menu when the room changes.
        onDispose {
            menu.value = null
        }
    }

    // Scroll position is saved per room with LazyListState's own saver, so a room change gets a
    // new list state.
    val listState = rememberSaveable(room.key, saver = LazyListState.Saver) { LazyListState() }
    val density = LocalDensity.current
    // Fallback sizes until the first onSizeChanged measurement arrives; the footer is not drawn
    // while selecting, so the list's bottom inset drops to zero then.
    var headerInset by remember { mutableStateOf(64.dp) }
    var footerInset by remember { mutableStateOf(60.dp) }
    val composerInset = if (selecting) 0.dp else footerInset
    // Rebuilt only when the message list changes; the pin banner below looks pinned messages up in
    // it by id.
    val originals = remember(s.messages) { messageAliasIndex(s.messages) }
    // Only these three inputs invalidate the grouping; `room.channel` is not a key, since the room
    // key already resets the screen's state.
    val rows = remember(s.messages, s.unreadAnchor, s.settings.showDeleted) {
        groupedRows(s.messages, room.channel, s.unreadAnchor, s.settings.showDeleted)
    }
    // Drops every message before the unread anchor, then takes the first one that would be shown.
    // With messages a, b (deleted), c, anchor b and showDeleted off, the filter keeps b and c and
    // the result is c; with no match it is null.
    val visibleUnreadAnchor = remember(s.messages, s.unreadAnchor, s.settings.showDeleted) {
        var found = false
        s.messages
            .filter {
                // `found` flips on the anchor's own row, so the anchor and everything after it
                // pass.
                if (found) true else { if (it.rowId == s.unreadAnchor) found = true; it.rowId == s.unreadAnchor }
            }
            .firstOrNull { s.settings.showDeleted || !it.deleted }?.rowId
    }
    // Row index 0 is the newest row and sits at the bottom of the reversed list, so "scroll to 0"
    // means "go to the bottom".
    val newest = rows.asReversed()
    val messageArrivals = remember(room.key) { MessageArrivalTracker() }
    val context = LocalContext.current
    // Created once for the screen; enabled only in debug builds whose launching intent carries the
    // boolean extra set to true.
    val arrivalPreview = remember {
        MessageArrivalPreview(
            context.applicationContext,
            BuildConfig.DEBUG &&
                (context as? Activity)?.intent?.getBooleanExtra("teldalio.arrival.preview", false) == true,
        )
    }

    // Both read only the first item and its offset. At index 0 an offset up to 24 px counts as
    // following, over 44 px shows the down button, and 25 to 44 px gives neither.
    val following by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset <= 24 } }
    val showDown by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 44 } }
    // Runs after every successful composition, so the tracker sees each new set of rows together
    // with the current scroll position; a reader following the bottom is kept there.
    SideEffect {
        // Time is taken from the monotonic nano clock and converted to milliseconds.
        messageArrivals.update(rows, s.messageArrivalTimes, System.nanoTime() / 1_000_000, following)
        // A follow request is consumed when taken, so each request scrolls to the bottom once.
        if (messageArrivals.takeFollowRequest()) scope.launch { listState.animateScrollToItem(0) }
    }
    // The clock is read on every composition; the timeline is rebuilt only when the rows, the
    // local date or the zone change, so labels move on the first recomposition after midnight.
    val clock = ZonedDateTime.now()
    val nowLocalDate = clock.toLocalDate()
    val nowZone = clock.zone
    val dateTimeline = remember(rows, nowLocalDate, nowZone) {
        stickyDateTimeline(rows, clock)
    }
    val dateCoordinates = remember(room.key) { StickyDateCoordinates() }
    // Saveable, so a rotated screen keeps its scroll position instead of jumping back to the
    // unread anchor.
    var initial by rememberSaveable(room.key) { mutableStateOf(false) }
    // Relaunched on row count and loading changes, so it fires once rows exist and loading has
    // stopped; it then opens at the row holding the visible unread anchor, or at the bottom.
    LaunchedEffect(room.key, rows.size, s.historyLoading) {
        if (!initial && rows.isNotEmpty() && !s.historyLoading) {
            val anchorIndex = newest.indexOfFirst { row -> row.members.any { it.rowId == visibleUnreadAnchor } }
            if (anchorIndex >= 0) listState.scrollToItem(anchorIndex) else listState.scrollToItem(0)
            initial = true
        }
    }

    // Emits only when the combined condition changes. A transition before `initial` is set is
    // ignored here, and the effect below covers that case because it is keyed on `initial`.
    LaunchedEffect(room.key) {
        snapshotFlow { following && !listState.isScrollInProgress && !showingPins }
            .distinctUntilChanged()
            .collect { if (it && initial) vm.atBottom(room) }
    }
    // Relaunched when the newest message, loading, following, initial positioning or the autoRead
    // setting changes, so new messages arriving while the reader follows are reported again.
    LaunchedEffect(s.messages.lastOrNull()?.rowId, s.historyLoading, following, initial, s.local.autoRead) {
        if (following && initial && !s.historyLoading && !showingPins) vm.atBottom(room)
    }
    // Used as a counter: each increase relaunches the effect and scrolls down, and zero never
    // scrolls.
    LaunchedEffect(s.forceBottom) { if (s.forceBottom > 0 && newest.isNotEmpty()) listState.animateScrollToItem(0) }
    val seekRow = s.seekRow
    // Animates to the row containing the target, holds it for 1400 ms, then clears the seek. If no
    // loaded row contains the target, nothing happens and the seek stays set.
    LaunchedEffect(seekRow) {
        seekRow?.let { target ->
            val anchorIndex = newest.indexOfFirst { row -> row.members.any { it.rowId == target } }
            if (anchorIndex >= 0) {
                listState.animateScrollToItem(anchorIndex)
                delay(1400)
                vm.clearSeek()
            }
        }
    }

    LiveBackdropHost {
        Box(Modifier.fillMaxSize().contextBackdropSource(menu.value != null)) {
            Box(
                Modifier
                    .fillMaxSize()
                    .chromeBackdropSource()
                    .then(if (showingPins) Modifier.clearAndSetSemantics { } else Modifier)
                    .pointerInput(Unit) { detectTapGestures { keyboard?.hide() } },
            ) {
                ChatWallpaper()
                // With `reverseLayout` the first item is drawn at the bottom. The top and bottom
                // padding reserve room under the floating header and composer.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("timeline")
                        .onGloballyPositioned(dateCoordinates::onListPositioned),
                    contentPadding = PaddingValues(
                        start = 8.dp, top = headerInset + 8.dp, end = 8.dp,
                        bottom = composerInset + 8.dp,
                    ),
                    reverseLayout = true,
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom),
                ) {
                    // The spinner appears only when nothing is loaded yet; later pages use
                    // OlderLoader.
                    if (s.historyLoading && newest.isEmpty()) {
                        item(key = "initial-loader") { CircularProgressIndicator() }
                    }
                    // Keyed by row id so rows keep their identity and scroll position when older
                    // pages are added.
                    itemsIndexed(newest, key = { _, r -> r.id }) { _, row ->
                        ConversationRow(
                            row, room, s, vm, audio, originals, dateCoordinates, dateTimeline, listState, messageArrivals,
                            arrivalPreview, headerInset, visibleUnreadAnchor, selectedIDsState, selectingState, keyboard, scope,
                            viewerIndexState, viewerState, rows, menu, capturingMenu,
                        )
                    }
                    // Items declared after the rows are drawn above them in the reversed list, so
                    // the history status and older loader sit at the top. OlderLoader is left out
                    // while a WhatsApp status is shown.
                    val remoteHistory = s.whatsAppHistory
                    if (remoteHistory != null) item(key = "remote-history-status") { WhatsAppStatus(remoteHistory, vm) }
                    if (s.historyMore && newest.isNotEmpty() && s.whatsAppHistory == null) {
                        item(key = "older-loader") { OlderLoader(s, vm) }
                    }
                }
            }

            if (!showingPins) {
                StickyDateOverlay(dateTimeline, listState, dateCoordinates, headerInset)
            }

            // The measured height includes the selection bar or header and the pin banner, and
            // becomes `headerInset`.
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .then(if (showingPins) Modifier.clearAndSetSemantics { } else Modifier)
                    .onSizeChanged { headerInset = with(density) { it.height.toDp() } },
            ) {
                if (selecting) {
                    // Delete and forward need a non-empty batch in which every message passes the
                    // check, so an empty selection disables both.
                    MessageSelectionBar(
                        selectedBatch.size,
                        selectedBatch.isNotEmpty() && selectedBatch.all { canDeleteSelection(it, room) },
                        selectedBatch.isNotEmpty() && selectedBatch.all { it.canForwardSelection },
                        deletingSelection,
                        ::cancelSelection,
                        { confirmSelectionDelete = true },
                        { forwarding = selectedBatch },
                    )
                } else {
                    Row(
                        Modifier
                            .testTag("chat.header.bar")
                            .fillMaxWidth()
                            .frostedBar()
                            .heightIn(min = 64.dp)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(
                            Modifier.size(44.dp).frostedControl(22.dp).testTag("chat.header.back"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Glyph(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "Назад", vm::back)
                        }
                        Box(
                            Modifier.weight(1f).testTag("chat.header.corridor"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(
                                Modifier
                                    .testTag("chat.header.title")
                                    .frostedControl()
                                    .clickable { info = true }
                                    .heightIn(min = 48.dp)
                                    .padding(horizontal = 14.dp, vertical = 6.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(room.name, Modifier.weight(1f, fill = false), color = palette.text, fontSize = 16.sp,
                                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    if (room.isMutedAt()) {
                                        Icon(Icons.Outlined.NotificationsOff, "Уведомления отключены",
                                            Modifier.padding(start = 4.dp).size(13.dp), tint = palette.secondary)
                                    }
                                }
                                if (s.local.showProfile) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        PlatformIcon(room.channel, 12.dp)
                                        Text(room.profile.name, Modifier.weight(1f, fill = false).padding(start = 4.dp),
                                            color = palette.secondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                        Row(
                            Modifier.testTag("chat.header.actions").frostedControl().padding(horizontal = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The call button appears only when the room has a caller recipient.
                            if (room.callerRecipient != null) {
                                IconButton({ vm.call(room) }, Modifier.size(44.dp, 48.dp)) {
                                    Icon(Icons.Outlined.Call, "Позвонить", tint = palette.text)
                                }
                            }
                            Box(
                                Modifier
                                    .size(44.dp, 48.dp)
                                    .clickable { roomMenu = true }
                                    .semantics { contentDescription = "Меню чата" },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The avatar receives the inverse of `showProfile`.
                                Avatar(room, 32.dp, !s.local.showProfile)
                            }
                        }
                    }
                }
                // Each pin is replaced by the loaded message with the same id when there is one,
                // then deleted pins are dropped unless showDeleted is on. Tapping hides the
                // keyboard and opens the pins screen.
                val pins = s.pinnedMessages.map { originals[it.id] ?: it }.filter { s.settings.showDeleted || !it.deleted }
                if (!selecting && pins.isNotEmpty()) PinnedMessageBanner(pins) { keyboard?.hide(); showingPins = true }
            }

            if (!selecting) {
                // `onSizeChanged` comes before `imePadding`, so the measured footer includes the
                // keyboard padding and the list's bottom inset grows while the keyboard is open.
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .then(if (showingPins) Modifier.clearAndSetSemantics { } else Modifier)
                        .fillMaxWidth()
                        .onSizeChanged { footerInset = with(density) { it.height.toDp() } }
                        .imePadding()
                        .frostedBar(FrostedBarEdge.BOTTOM),
                ) {
                    // The accept button appears only with the distribution setting on and no
                    // manager set on the room.
                    if (s.settings.distribution && room.manager == null) {
                        TextButton({ vm.mutate(room, "accept") }, Modifier.fillMaxWidth(), colors = neutralTextButtonColors()) {
                            Text("Принять управление")
                        }
                    }
                    if (!selecting) Composer(s, vm, audio)
                }
            }
            if (showDown) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = composerInset + 12.dp)
                        .frostedControl()
                        .testTag("chat.scrollDown"),
                ) {
                    // Jumps to the bottom without animation, unlike the follow and forced scrolls.
                    Glyph(Icons.Outlined.KeyboardArrowDown, "Вниз к новым сообщениям",
                        { scope.launch { listState.scrollToItem(0) } }, palette.text)
                }
            }

            // The empty-chat pill needs no rows, no loading in progress and no WhatsApp status.
            if (rows.isEmpty() && !s.historyLoading && s.whatsAppHistory == null) {
                Box(Modifier.align(Alignment.Center)) {
                    DatePill("Начало переписки")
                }
            }

            // Hidden while selecting or viewing pins; ReplayArrivalAction gets the same
            // newest-first rows the list shows.
            if (BuildConfig.DEBUG && arrivalPreview.enabled && !selecting && !showingPins) {
                MessageArrivalPreviewPanel(
                    arrivalPreview,
                    ReplayArrivalAction(listState, arrivalPreview, newest),
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = 12.dp, top = headerInset + 8.dp, end = 12.dp)
                        .fillMaxWidth(),
                )
            }
            // Shown while a reply target is being searched; Cancel calls cancelReplySearch.
            if (s.replySearching) {
                Row(
                    Modifier
                        .align(Alignment.Center)
                        .background(palette.card, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("Ищем сообщение…", Modifier.padding(horizontal = 8.dp))
                    TextButton(vm::cancelReplySearch, colors = neutralTextButtonColors()) { Text("Отмена") }
                }
            }
        }

        // Drawn inside the backdrop host after the timeline, so it covers it; its close callback
        // only resets the flag.
        if (showingPins) PinnedMessagesScreen(s, vm, audio) { showingPins = false }

        menu.value?.let { selection ->
            MessageMenu(selection, room, s, vm, ::closeMenu, {
                forwarding = listOf(selection.message)
                closeMenu()
            }) {
                // "Select" starts with the whole grouped row holding the message, or the message
                // alone if no row has it. Only selectable members' row ids are stored.
                val row = rows.firstOrNull { r -> r.members.any { it.rowId == selection.message.rowId } }
                selectedIDs = (row?.members ?: listOf(selection.message)).filter { canSelect(it, room) }.map { it.rowId }
                selecting = true
                keyboard?.hide()
                closeMenu()
            }
        }
    }

    if (info) ContactSheet(room) { info = false }
    if (roomMenu) RoomMenu(room, s, vm) { roomMenu = false }
    // Closing the viewer stops videos before dropping the list.
    if (viewer != null) MediaViewer(viewer!!, viewerIndex, { viewerIndex = it }, room, vm) {
        vm.stopVideos(); viewer = null
    }
    forwarding?.let { selected ->
        ForwardSheet(room, selected, s, vm, { forwarding = null }) {
            forwarding = null; cancelSelection()
        }
    }
    if (confirmSelectionDelete) {
        AlertDialog(
            onDismissRequest = {
                confirmSelectionDelete = false
            },
            confirmButton = {
                TextButton({
                    // The batch is captured at confirm time, so the deletion works on that
                    // selection even if state changes while the coroutine runs.
                    val batch = selectedBatch
                    confirmSelectionDelete = false
                    scope.launch {
                        deleteSelectionBatch(vm, room, batch, deletingSelectionState, selectedIDsState, selectingState)
                    }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton({
                    confirmSelectionDelete = false
                }) { Text("Отмена") }
            },
            title = { Text("Удалить выбранные сообщения (${selectedBatch.size})?") },
            text = { Text("Это действие нельзя отменить.") },
        )
    }
    // Disabled while a delete runs, the forward sheet is open or a menu is showing.
    BackHandler(selecting && !deletingSelection && forwarding == null && menu.value == null) { cancelSelection() }
    // Registered after the selection handler, so it takes precedence when both are enabled.
    BackHandler(viewer != null || menu.value != null || info) {
        // Order of closing: media viewer first, then the message menu, then the contact sheet.
        when {
            viewer != null -> viewer = null
            menu.value != null -> closeMenu()
            else -> info = false
        }
    }
}

/** The top of the loaded history: loads the next older page when it comes into view. */
@Composable
fun OlderLoader(s: AppState, vm: TeldalioViewModel) {
    val room = s.selected ?: return
    // Relaunches whenever the oldest loaded message changes, so each added page that leaves the
    // loader in view asks for the next one. It passes false, where the WhatsApp retry passes true.
    LaunchedEffect(room.key, s.messages.firstOrNull()?.rowId) { vm.launch { vm.loadHistory(room, false) } }
    // The box stays in the list even when not loading, so reaching the top still composes the
    // effect.
    Box(Modifier.fillMaxWidth().padding(8.dp).testTag("history.older"), contentAlignment = Alignment.Center) {
        if (s.historyLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}

/** WhatsApp's history loading notice; retry asks for the newest page again. */
@Composable
fun WhatsAppStatus(status: WhatsAppHistoryState, vm: TeldalioViewModel) {
    // The room is read from the view model's current state at tap time, and the tap does nothing
    // when no room is selected.
    WhatsAppHistoryNotice(status) { vm.state.value.selected?.let { room -> vm.launch { vm.loadHistory(room, true) } } }
}
