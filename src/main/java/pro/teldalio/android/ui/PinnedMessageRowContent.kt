/*
 * Renders one entry of a lazy list. The entry at the given index is taken as a message row, and
 * its on-screen position is reported to the sticky-date coordinate tracker. An inline date pill is
 * drawn when the timeline has a band for that row, and then the message bubble is shown. The
 * bubble's handlers are built from the shared view model, room and mutable state holders. Each
 * handler is remembered, so it keeps its identity across recompositions until its keys change.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.media.AudioController

class PinnedMessageRowContent(
    private val items: List<ChatListItem>,
    private val dateCoordinates: StickyDateCoordinates,
    private val dateTimeline: StickyDateTimeline,
    private val state: AppState,
    private val room: Room,
    private val audioController: AudioController,
    private val originals: Map<String, Original?>,
    private val scope: CoroutineScope,
    private val vm: TeldalioViewModel,
    private val onBack: () -> Unit,
    private val rows: List<MessageRow>,
    private val list: LazyListState,
    private val headerInset: Dp,
    private val selectionState: MutableState<MessageContextSelection?>,
    private val capturingMenuState: MutableState<Boolean>,
    private val viewerIndexState: MutableIntState,
    private val viewerState: MutableState<ImmersiveViewerRequest?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Assumes the entry is a MessageRow, and any other ChatListItem type throws a
        // ClassCastException, so only message-row indexes may reach this lambda.
        val row = items[index] as MessageRow
        // The effect re-runs when the row id or the coordinate tracker changes, and the effect
        // object is remembered per tracker and row.
        DisposableEffect(row.id, dateCoordinates, remember(dateCoordinates, row) { DateCoordinatesEffect(dateCoordinates, row) })
        Column(
            Modifier.onGloballyPositioned(remember(dateCoordinates, row) {
                DateCoordinatesPositioner(dateCoordinates, row)
            }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The pill is emitted before the system-row check, so a hidden system row still shows
            // its date band, and rows without a band get no pill.
            dateTimeline.bands[row.id]?.let { band ->
                InlineDatePill(
                    band,
                    list,
                    dateCoordinates,
                    headerInset,
                    vm.isOfflineFixture(),
                )
            }
            // System rows are shown only when the settings allow it.
            if (row.first.system && !state.settings.showSystem) return@invoke
            // The bubble is marked selected when any member of this grouped row has the rowId of
            // the message held in the selection state.
            MessageBubble(
                row, room, state, audioController,
                selected = row.members.any { it.rowId == selectionState.value?.message?.rowId },
                onAction = remember(scope, vm) { MessageMenuAction(scope, capturingMenuState, selectionState, vm) },
                selectionMode = true,
                onOpenDocument = remember(vm, room) { RoomReactionHandler(vm, room) },
                onOpenMediaViewer = remember(vm, room, onBack) { RoomExitHandler(vm, room, onBack) },
                onOpenImage = remember(vm, room, audioController, rows, row) {
                    // The keys leave out viewerIndexState and viewerState, so the handler keeps
                    // the holders it was first given until vm, room, audioController, rows or row
                    // change.
                    RowActionHandler(row, vm, room, audioController, rows, viewerIndexState, viewerState)
                },
                onToggleReaction = remember(vm) { VmHandler(vm) },
                resolver = vm,
                originals = originals,
            )
        }
    }
}
