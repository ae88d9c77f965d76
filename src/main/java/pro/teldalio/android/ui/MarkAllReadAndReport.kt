/*
 * Marks the visible rooms that have unread messages as read and reports the failure count through
 * caller-held error state, with a progress flag raised around the work.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.markAllRead

suspend fun markAllReadAndReport(
    vm: TeldalioViewModel,
    visibleRooms: List<Room>,
    readingAll: MutableState<Boolean>,
    filterError: MutableState<String?>,
) {
    readingAll.value = true
    // Cleared first so a message from an earlier run does not linger.
    filterError.value = null
    try {
        val failures = vm.markAllRead(visibleRooms.filter { it.unread > 0 }).toInt()
        if (failures > 0) {
            filterError.value = "Не удалось прочитать чатов: $failures. Повторите попытку."
        }
    } finally {
        readingAll.value = false
    }
}
