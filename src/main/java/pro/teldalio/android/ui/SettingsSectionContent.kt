/*
 * Renders the chat options of the settings screen as an extension on ColumnScope, so it has to be
 * called inside a Column. Each control reads its current value from the AppState snapshot. A
 * change is written by copying the whole local or settings object with one field altered and
 * passing that copy to the view model. The section keeps no state of its own except the drag
 * preview. The deleted-content toggle shares a busy flag with the asynchronous call it starts.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.LocalSettings
import pro.teldalio.android.data.Settings
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.local
import pro.teldalio.android.data.settings

/**
 * Holds the state snapshot, the view model and a busy flag owned by the caller. The flag is a
 * MutableState whose value is read during composition, so a change made by the asynchronous call
 * recomposes this section.
 */
internal class ChatsSection(
    private val s: AppState,
    private val vm: TeldalioViewModel,
    private val deletedContentBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Unlike the other toggles, this value lives in the local object and is written through
        // vm.local rather than vm.settings.
        SettingToggle(
            "Автоматически отмечать чаты прочитанными",
            s.local.autoRead,
            { vm.local(s.local.copy(autoRead = it)) },
            "Чат станет прочитанным, когда вы увидите последние сообщения. " +
                "Если выключить, отмечайте чаты прочитанными через меню чата или список чатов.\n\n" +
                "Действует только на этом устройстве.",
        )
        DividerLine()
        SettingToggle("Показывать группы", s.settings.groups, { vm.settings(s.settings.copy(groups = it)) })
        DividerLine()
        SettingToggle(
            "Закреплять непрочитанные чаты",
            s.settings.pinUnread,
            { vm.settings(s.settings.copy(pinUnread = it)) },
        )
        DividerLine()
        SettingToggle(
            "Показывать системные сообщения",
            s.settings.showSystem,
            { vm.settings(s.settings.copy(showSystem = it)) },
        )
        DividerLine()
        SettingToggle(
            "Показывать удалённые сообщения",
            s.settings.showDeleted,
            { vm.settings(s.settings.copy(showDeleted = it)) },
        )
        // The content toggle appears only when deleted messages are shown and both admin flags are
        // set. Turning showDeleted off hides the toggle but leaves showDeletedContent unchanged.
        if (s.settings.showDeleted && s.settings.admin && s.settings.canViewDeletedContent) {
            DividerLine()
            // The toggle stays disabled while deletedContentBusy is true. The same flag is passed
            // to setDeletedContentVisibility.
            SettingToggle(
                "Показывать содержимое удалённых сообщений",
                s.settings.showDeletedContent,
                { enabled -> vm.launch { setDeletedContentVisibility(vm, enabled, deletedContentBusy) } },
                "Файлы в удалённых сообщениях хранятся 2 дня. После этого загрузить их будет невозможно.",
                enabled = !deletedContentBusy.value,
            )
        }
        DividerLine()
        // Day count shown while the slider is being dragged, null when not dragging
        var previewDays by remember { mutableStateOf<Int?>(null) }
        // Stored days are clamped to 1..30 for display, and while dragging the preview value takes
        // priority. For example, days 15 gives progress 14/29. Seeking to 0.5 stores 1 +
        // round(14.5) = 16. The ends map to 1 and 30, and 28 steps give 30 stop positions, one per
        // day.
        val sliderDays = previewDays ?: s.settings.days.coerceIn(1, 30)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted label takes the remaining width, which pushes the day count to the end
            // of the row.
            Text("Показывать чаты за", fontSize = 16.sp, modifier = Modifier.weight(1f).padding(end = 12.dp))
            Text("$sliderDays дн.", color = LocalPalette.current.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        // Slider position 0..1 maps to 1..30 days
        CompactSlider(
            progress = (s.settings.days.coerceIn(1, 30) - 1) / 29f,
            enabled = true,
            onSeek = { vm.settings(s.settings.copy(days = 1 + (29 * it).roundToInt())) },
            color = LocalPalette.current.accent,
            modifier = Modifier.padding(vertical = 4.dp),
            label = "Показывать чаты за",
            steps = 28,
            valueDescription = "$sliderDays дн.",
            onPreview = { previewDays = it?.let { value -> 1 + (29 * value).roundToInt() } },
        )
    }
}
