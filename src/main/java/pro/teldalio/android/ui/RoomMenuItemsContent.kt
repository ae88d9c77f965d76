/*
 * Renders the rows of a chat's action menu as a composable callable object, choosing between a
 * mute-duration picker and the main action list based on durationStage. Main-list rows take one of
 * four paths: they pass an action string to performRoomAction, pass seconds to muteRoom, set one
 * of the shared flags (muteStage, transfer, rename, tags), or call the view model and then close.
 * The room parameter decides the distribution, pin, archive and blacklist rows, while current
 * decides the reorder, mute, read and unread rows. While busy is set, taps on back, reorder and
 * mute do nothing.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.BackHand
import androidx.compose.material.icons.outlined.Drafts
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.MarkChatRead
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PersonAddAlt1
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.MuteDuration
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.isMutedAt
import pro.teldalio.android.data.mutate

/*
 * Пункты меню действий с чатом из RoomMenu.
 *
 * muteStage, muteError, busy, transfer, rename, tags передаются
 * MutableState-объектами (не значениями), чтобы изменения были видны в RoomMenu.
 * muteRoom и performRoomAction — действия RoomMenu (отключение уведомлений на
 * заданное число секунд и выполнение действия над room).
 */
internal class RoomMenuItemsContent(
    private val durationStage: Boolean,
    private val muteStage: MutableState<Boolean>,
    private val muteError: MutableState<String?>,
    private val appState: AppState,
    private val room: Room,
    private val vm: TeldalioViewModel,
    private val close: () -> Unit,
    private val reorder: (() -> Unit)?,
    private val current: Room,
    private val reorderEnabled: Boolean,
    private val fromChatList: Boolean,
    private val busy: MutableState<Boolean>,
    private val transfer: MutableState<Boolean>,
    private val rename: MutableState<Boolean>,
    private val tags: MutableState<Boolean>,
    private val muteRoom: (Long) -> Unit,
    private val performRoomAction: (String) -> Unit,
) : @Composable () -> Unit {

    /**
     * Runs on each composition. busy.value is read during composition only for the reorder row's
     * enabled flag. The other busy checks run when the row is tapped.
     */
    @Composable
    override fun invoke() {
        // In the duration stage, a back row comes first, followed by one row per MuteDuration
        // entry in enum declaration order. Each of those rows passes that entry's seconds to
        // muteRoom.
        if (durationStage) {
            // Back returns to the main list and clears any earlier mute error, but only when busy
            // is false.
            ChatMenuActionRow("Назад", {
                if (!busy.value) {
                    muteStage.value = false
                    muteError.value = null
                }
            }, icon = Icons.AutoMirrored.Outlined.KeyboardArrowLeft)
            MuteDuration.entries.forEach { value ->
                ChatMenuActionRow(value.title, { muteRoom(value.seconds) }, icon = Icons.Outlined.Schedule)
            }
        } else {
            // With the distribution setting on, a room with no manager offers only "accept". A
            // room with a manager offers transfer, which only sets the flag, and "release".
            if (appState.settings.distribution) {
                if (room.manager == null) {
                    ChatMenuActionRow("Принять диалог", { performRoomAction("accept") }, icon = Icons.Outlined.HowToReg)
                } else {
                    ChatMenuActionRow("Передать диалог", {
                        transfer.value = true
                    }, icon = Icons.Outlined.PersonAddAlt1)
                    ChatMenuActionRow("Закрыть диалог", { performRoomAction("release") }, icon = Icons.Outlined.MarkChatRead)
                }
            }
            // Pinning and unpinning both send "pin". Only the label and icon follow room.pinned.
            ChatMenuActionRow(
                if (room.pinned) "Открепить" else "Закрепить",
                { performRoomAction("pin") },
                icon = if (room.pinned) ChatUnpinIcon else Icons.Outlined.PushPin,
            )
            // The reorder row needs a callback, a pinned current room and chat controls enabled.
            // It also appears when reorderEnabled is false, just disabled. It closes the menu
            // before starting reorder.
            if (reorder != null && current.pinned && appState.chatControlsEnabled) {
                ChatMenuActionRow("Поменять порядок", {
                    if (!busy.value) {
                        close()
                        reorder()
                    }
                }, enabled = reorderEnabled && !busy.value, icon = Icons.Outlined.SwapVert)
            }
            // When current is muted, a tap unmutes by calling muteRoom(0L). Otherwise it switches
            // to the duration stage and clears the old error, so the actual mute happens from a
            // duration row.
            if (appState.chatControlsEnabled) {
                ChatMenuActionRow(
                    if (current.isMutedAt()) "Включить уведомления" else "Отключить уведомления",
                    {
                        if (!busy.value) {
                            if (current.isMutedAt()) {
                                muteRoom(0L)
                            } else {
                                muteStage.value = true
                                muteError.value = null
                            }
                        }
                    },
                    icon = if (current.isMutedAt()) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsOff,
                )
            }
            ChatMenuActionRow("Переименовать", { rename.value = true }, icon = Icons.Outlined.Edit)
            ChatMenuActionRow("Теги", { tags.value = true }, icon = Icons.Outlined.Sell)
            // A read error text is shown only while current has unread messages and readErrors
            // holds an entry for its key.
            if (current.unread > 0) {
                appState.readErrors[current.key]?.let { error ->
                    Text(error, Modifier.padding(horizontal = 18.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
            // Manual read is offered for unread rooms when auto-read is off or a read error is
            // recorded. For example, with auto-read on and no error the row is hidden, but after a
            // read error for current.key it appears.
            if ((!appState.local.autoRead || appState.readErrors.containsKey(current.key)) && current.unread > 0) {
                ChatMenuActionRow("Прочитать", {
                    vm.manualRead(current)
                    close()
                }, icon = Icons.Outlined.Drafts)
            }
            // "Mark as new" requires zero unread. It always shows when opened from the chat list;
            // elsewhere it shows only when auto-read is off.
            if (current.unread == 0 && (fromChatList || !appState.local.autoRead)) {
                ChatMenuActionRow("Пометить как новый", {
                    vm.mutate(current, "unread")
                    close()
                }, icon = Icons.Outlined.MarkEmailUnread)
            }
            // A blacklisted room offers only removal from the blacklist. Other rooms get the
            // archive or restore toggle plus the blacklist row.
            if (room.blacklisted) {
                ChatMenuActionRow("Убрать из чёрного списка", { performRoomAction("unblacklist") }, icon = Icons.Outlined.BackHand)
            } else {
                ChatMenuActionRow(
                    if (room.archived) "Восстановить из архива" else "В архив",
                    { performRoomAction(if (room.archived) "restore" else "archive") },
                    icon = if (room.archived) Icons.Outlined.Unarchive else Icons.Outlined.Archive,
                )
                // The blacklist row is tinted with the theme error color, unlike the other rows
                // here.
                ChatMenuActionRow("В чёрный список", { performRoomAction("blacklist") }, color = MaterialTheme.colorScheme.error, icon = Icons.Outlined.BackHand)
            }
        }
    }
}
