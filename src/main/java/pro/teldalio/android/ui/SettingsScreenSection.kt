/*
 * Renders the appearance part of the settings screen: a theme-mode selector, a row that opens
 * theme customisation, a text-size slider and a profile-name toggle. Each control reads its
 * current value from AppState and writes changes through TeldalioViewModel, mostly by copying
 * `state.local` with one field changed. The text-size value label can show a step that is still
 * being dragged, held in local Compose state, before the model stores it.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TextSize
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.appearance
import pro.teldalio.android.data.local

/**
 * The shared `wallpaper` flag is only ever set to true here, by the theme customisation row.
 */
internal class ThemeSection(
    private val state: AppState,
    private val model: TeldalioViewModel,
    private val wallpaper: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Theme mode selector; unknown stored values fall back to the first option.
        Box(Modifier.padding(vertical = 16.dp), contentAlignment = Alignment.TopStart) {
            // Both lists share one order, so an index maps straight to a mode code. A local
            // `appearanceMode` takes precedence over `settings.theme`. For example, if it is null
            // and the theme is "dark", index 2 is selected.
            Segments(
                options = listOf("Системная", "Светлая", "Тёмная", "Ночная"),
                selected = listOf("auto", "light", "dark", "night").indexOf(state.local.appearanceMode ?: state.settings.theme).coerceAtLeast(0),
                onSelect = { model.appearance(listOf("auto", "light", "dark", "night")[it]) },
            )
        }
        DividerLine()
        ActionRow("Настройка темы", { wallpaper.value = true }, icon = Icons.Outlined.Palette)
        DividerLine()

        // Text size: a compact slider between small and large A labels; while dragging,
        // the previewed step replaces the saved one in the value label.
        var textPreview by remember { mutableStateOf<Int?>(null) }
        // The preview value wins while it is non-null. Once the preview is cleared with null, the
        // label returns to the saved step as passed through `TextSize.step`.
        val textStep = textPreview ?: TextSize.step(state.local.textSizeStep)
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("Размер текста", Modifier.weight(1f).padding(end = 12.dp), fontSize = 16.sp)
            Text(
                TextSize.title(textStep),
                Modifier.testTag("settings.textSizeValue"),
                fontSize = 13.sp,
                color = LocalPalette.current.secondary,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("А", fontSize = 12.sp)
            // Progress is step/4, so steps 0..4 map to 0, 0.25 … 1. Seeking reverses this with
            // rounding: 0.74 × 4 = 2.96 → step 3. The slider's progress always comes from the
            // saved step, not the preview.
            CompactSlider(
                progress = TextSize.step(state.local.textSizeStep) / 4f,
                enabled = true,
                onSeek = { model.local(state.local.copy(textSizeStep = (it * 4f).roundToInt())) },
                color = LocalPalette.current.accent,
                modifier = Modifier.weight(1f).testTag("settings.textSize"),
                label = "Размер текста",
                steps = 3,
                valueDescription = TextSize.title(textStep),
                onPreview = { textPreview = it?.let { v -> (v * 4f).roundToInt() } },
            )
            Text("А", fontSize = 22.sp)
        }
        Text(
            "Для всего интерфейса. Сохраняется только на этом устройстве.", Modifier.padding(bottom = 14.dp),
            fontSize = 13.sp, color = LocalPalette.current.secondary,
        )
        DividerLine()
        val showProfile = state.local.showProfile
        // Writes a copy of the local settings with only `showProfile` replaced.
        SettingToggle("Показывать название профиля", showProfile, { model.local(state.local.copy(showProfile = it)) }, "Под названием чата в переписке")
    }
}
