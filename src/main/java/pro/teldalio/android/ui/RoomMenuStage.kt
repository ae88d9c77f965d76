/*
 * Renders one stage of a room's menu inside a layout that is told whether an anchor rectangle
 * exists, tagging the stage as actions or mute durations.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntRect
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel

@Composable
internal fun AnimatedContentScope.RoomMenuStage(
    durationStage: Boolean,
    anchor: IntRect?,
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
    RoomMenuActionsLayout(
        anchored = anchor != null,
        modifier = Modifier.testTag(if (durationStage) "roomMenu.muteDurations" else "roomMenu.actions"),
    ) {
        // Every parameter except the anchor is passed straight through; the anchor only sets the
        // anchored flag.
        RoomMenuActions(durationStage, muteStage, muteError, s, room, vm, close, reorder, current, reorderEnabled, fromChatList, busy, transfer, rename, tags)
    }
}
