/*
 * Builds the Compose content for message rows in two lists: the conversation, through
 * ConversationRow and MessageRowContent, and the pinned list, through MessageRowItem. Both go
 * through DatedRow, which reports the row's position to the shared StickyDateCoordinates and draws
 * a date pill from the StickyDateTimeline band keyed by row id. The conversation path adds the
 * unread divider, the arrival animation and the selection wrapper, and it passes the bubble
 * callbacks as handler objects kept in remember. The pinned path uses callbacks from its caller
 * and calls onBack before it seeks a reply. Selection, viewer and menu states are MutableStates
 * owned by the caller and handed down.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.canSelect
import pro.teldalio.android.data.seekReply
import pro.teldalio.android.media.AudioController

/** One row of the conversation: its date pill, the unread divider, then the message with its arrival animation. */
@Composable
internal fun ConversationRow(
    row: MessageRow,
    room: Room,
    appState: AppState,
    vm: TeldalioViewModel,
    audio: AudioController,
    originals: Map<String, Message>,
    dateCoordinates: StickyDateCoordinates,
    dateTimeline: StickyDateTimeline,
    listState: LazyListState,
    messageArrivals: MessageArrivalTracker,
    arrivalPreview: MessageArrivalPreview,
    headerInset: Dp,
    visibleUnreadAnchor: String?,
    selectedIds: MutableState<List<String>>,
    selecting: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    viewerIndex: MutableIntState,
    viewer: MutableState<List<MediaFile>?>,
    rows: List<MessageRow>,
    menu: MutableState<MessageContextSelection?>,
    capturingMenu: MutableState<Boolean>,
) {
    // Everything below is inside the dated column, so the date pill is drawn above the divider and
    // the message.
    DatedRow(row, dateCoordinates, dateTimeline, listState, headerInset, vm.isOfflineFixture) {
        // A grouped row holds several members, so the divider shows when the anchor names any one
        // of them.
        if (row.members.any { it.rowId == visibleUnreadAnchor }) {
            UnreadMessagesDivider()
        }
        // Hidden system rows keep their date pill and divider, because only the bubble is inside
        // this check.
        if (!(row.first.system && !appState.settings.showSystem)) {
            // The current time is in milliseconds from the monotonic clock, for example
            // 5_000_000_000 ns gives 5000 ms.
            val animateArrival = messageArrivals.shouldAnimate(
                row,
                appState.messageArrivalTimes,
                System.nanoTime() / 1_000_000,
            )
            // The animation is keyed by row id, and its direction comes from whether the first
            // member is the user's own.
            MessageArrivalAnimation(
                id = row.id,
                outgoing = row.first.own,
                tracker = messageArrivals,
                preview = arrivalPreview,
                animateArrival = animateArrival,
            ) {
                MessageRowContent(
                    row,
                    room,
                    selectedIds,
                    selecting,
                    appState,
                    audio,
                    originals,
                    keyboard,
                    scope,
                    vm,
                    viewerIndex,
                    viewer,
                    rows,
                    menu,
                    capturingMenu,
                )
            }
        }
    }
}

/** The message of a row, joined to what it offers: the menu, reactions, replies, media and retry; in selection mode, a tap selects it. */
@Composable
internal fun MessageRowContent(
    row: MessageRow,
    room: Room,
    selectedIds: MutableState<List<String>>,
    selecting: MutableState<Boolean>,
    appState: AppState,
    audio: AudioController,
    originals: Map<String, Message>,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    vm: TeldalioViewModel,
    viewerIndex: MutableIntState,
    viewer: MutableState<List<MediaFile>?>,
    rows: List<MessageRow>,
    menu: MutableState<MessageContextSelection?>,
    capturingMenu: MutableState<Boolean>,
) {
    // Members that cannot be selected are ignored, and one selectable member is enough to enable
    // the row.
    val selectable = row.members.any { canSelect(it, room) }
    // The row counts as selected only when every selectable member's rowId is in selectedIds. For
    // example, with A and B selectable and C not, [A] gives false and [A, B] gives true. The
    // selectable check stops a row with no selectable members from counting as selected, because
    // all() on an empty list is true.
    MessageSelectionRow(
        active = selecting.value,
        selected = selectable && row.members.filter { canSelect(it, room) }.all { it.rowId in selectedIds.value },
        enabled = selectable,
        label = row.first.preview,
        onToggle = remember(row, room, selectedIds) { SelectRowMembers(row, room, selectedIds) },
    ) {
        // The highlight follows the seek target and the hiding follows the open menu's message,
        // each matched against any member. Each handler is remembered with its keys, so a new one
        // is built only when one of those keys changes.
        MessageBubble(
            row,
            room,
            appState,
            audio,
            highlighted = row.members.any { it.rowId == appState.seekRow },
            contextHidden = row.members.any { it.rowId == menu.value?.message?.rowId },
            originals = originals,
            onMenu = remember(keyboard, scope, vm) { OpenMenuReference(keyboard, scope, capturingMenu, menu, vm) },
            onReact = remember(vm, room) { ReactionHandler(vm, room) },
            onReply = remember(vm, room) { SeekReplyHandler(vm, room) },
            onFile = remember(vm, room, audio, row, rows) { OpenMediaHandler(vm, room, audio, row, viewerIndex, viewer, rows) },
            onRetry = remember(vm) { RetryHandler(vm) },
            vm = vm,
        )
    }
}

/** One row of the pinned list: its date pill, then the message; a reply goes back to the chat. */
@Composable
internal fun MessageRowItem(
    row: MessageRow,
    rows: List<MessageRow>,
    s: AppState,
    room: Room,
    vm: TeldalioViewModel,
    audio: AudioController,
    originals: Map<String, Message>,
    stickyDateCoordinates: StickyDateCoordinates,
    stickyDateTimeline: StickyDateTimeline,
    listState: LazyListState,
    stickyHeaderHeight: Dp,
    onOpenFile: (MessageRow, MediaFile) -> Unit,
    onOpenMenu: (Message, MessageContextAnchor) -> Unit,
    onBack: () -> Unit,
) {
    // The pinned list uses the same dated column as the conversation, so its date pills and
    // position reports work the same way.
    DatedRow(row, stickyDateCoordinates, stickyDateTimeline, listState, stickyHeaderHeight, vm.isOfflineFixture) {
        // Returning early from the content lambda keeps the date pill and the position report of a
        // hidden system row and drops only its bubble.
        if (row.first.system && !s.settings.showSystem) return@DatedRow
        // There is no selection wrapper, highlight or menu hiding here. The reply callback leaves
        // the pinned list before seeking, and the reply and file lambdas are built anew on each
        // composition.
        MessageBubble(
            row,
            room,
            s,
            audio,
            originals = originals,
            onMenu = onOpenMenu,
            onReact = remember(vm, room) { ReactionHandler(vm, room) },
            onReply = { id -> onBack(); vm.seekReply(room, id) },
            onFile = { onOpenFile(row, it) },
            onRetry = remember(vm) { RetryHandler(vm) },
            vm = vm,
        )
    }
}

/** A row of a dated list: it keeps the sticky date told of its place, and shows its date pill above [content]. */
@Composable
private fun DatedRow(
    row: MessageRow,
    dateCoordinates: StickyDateCoordinates,
    dateTimeline: StickyDateTimeline,
    listState: LazyListState,
    headerInset: Dp,
    offline: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The remembered effect restarts when row.id or the coordinates change, and the previous one
    // is disposed first.
    DisposableEffect(row.id, dateCoordinates, remember(dateCoordinates, row) {
        RowDisposeEffect(dateCoordinates, row)
    })
    // The position reported after each layout is that of the whole column, pill included, and the
    // reporter is remembered so the modifier is not rebuilt on every recomposition.
    Column(Modifier.onGloballyPositioned(remember(dateCoordinates, row) {
        RowPositionReporter(dateCoordinates, row)
    }), Arrangement.Top) {
        // Only rows with an entry in bands get a pill, and the other rows show just their content.
        dateTimeline.bands[row.id]?.let { band ->
            InlineDatePill(band, listState, dateCoordinates, headerInset, offline)
        }
        // The content sits below the pill in the same column, stacked from the top.
        content()
    }
}
