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
import pro.teldalio.android.media.AudioController

private class MessageRowItemContent(
    private val items: List<MessageRow>,
    private val dateCoordinates: StickyDateCoordinates,
    private val dateTimeline: StickyDateTimeline,
    private val listState: LazyListState,
    private val vm: TeldalioViewModel,
    private val appState: AppState,
    private val messageArrivals: MessageArrivalTracker,
    private val arrivalPreview: MessageArrivalPreview,
    private val headerInset: MutableState<Dp>,
    private val visibleUnreadAnchor: String?,
    private val room: Room,
    private val selectedIds: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
    private val audio: AudioController,
    private val originals: Map<String, Message>,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val viewerIndex: MutableIntState,
    private val viewer: MutableState<MediaFile?>,
    private val rows: List<MessageRow>,
    private val menu: MutableState<MessageContextSelection?>,
    private val capturingMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        innerLazyListScope: LazyItemScope,
        innerIndex: Int,
    ) {
        val row = items[innerIndex]
        DisposableEffect(row.id, dateCoordinates, remember(dateCoordinates, row) {
            MessageRowDateDisposable(dateCoordinates, row)
        })
        Column(Modifier.onGloballyPositioned(remember(dateCoordinates, row) {
            MessageRowPositionListener(dateCoordinates, row)
        }), Arrangement.Top) {
            dateTimeline.bands[row.id]?.let { band ->
                InlineDatePill(
                    band,
                    listState,
                    dateCoordinates,
                    headerInset.value,
                    vm.isOfflineFixture(),
                )
            }
            if (row.members.any { it.rowId == visibleUnreadAnchor }) {
                UnreadMessagesDivider()
            }
            if (!(row.first.system && !appState.settings.showSystem)) {
                val animateArrival = messageArrivals.shouldAnimate(
                    row,
                    appState.messageArrivalTimes,
                    System.nanoTime() / 1_000_000,
                )
                MessageArrivalAnimation(
                    rowId = row.id,
                    own = row.first.own,
                    tracker = messageArrivals,
                    preview = arrivalPreview,
                    shouldAnimate = animateArrival,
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
}
