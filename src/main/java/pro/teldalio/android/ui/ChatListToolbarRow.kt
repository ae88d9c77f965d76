/*
 * Builds the chat list toolbar as one frosted row of up to three actions: filter, settings and
 * create chat. The filter action asks the view model to toggle the filter panel. The settings
 * action runs the supplied callback. The create action sets the shared create flag to true. All
 * three receive actionsEnabled. The create action is added only when newChatProfiles is non-empty.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.teldalio.android.R
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.newChatProfiles

internal class ChatListToolbarRow(
    private val state: AppState,
    private val filtersOpened: Boolean,
    private val vm: TeldalioViewModel,
    private val actionsEnabled: Boolean,
    private val settings: () -> Unit,
    private val palette: Palette,
    private val create: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Row(
            Modifier.frostedControl(22.dp, true),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The plain icon appears only when no tags are selected and the panel is closed; an
            // open panel with zero tags still gets the selected icon.
            val iconRes =
                if (state.filterTags.isEmpty() && !filtersOpened) R.drawable.ic_toolbar_filter else R.drawable.ic_toolbar_filter_selected
            // With three selected tags, the label ends with the number 3.
            val label = if (state.filterTags.isEmpty()) "Фильтр" else "Фильтр, выбрано тегов: ${state.filterTags.size}"
            val hasFilters = state.filterTags.isNotEmpty()
            // The onClick lambda negates the filtersOpened value this row was built with, so each
            // tap requests the opposite of the state last rendered.
            ChatListToolbarAction(
                iconRes,
                label,
                { vm.setChatListFiltersOpened(!filtersOpened) },
                actionsEnabled,
                highlighted = hasFilters
            )
            ChatListToolbarAction(
                R.drawable.ic_toolbar_settings,
                "Настройки",
                settings,
                actionsEnabled,
                size = 23.dp
            )
            if (state.newChatProfiles.isNotEmpty()) ChatListToolbarAction(
                R.drawable.ic_toolbar_plus,
                "Создать чат",
                { create.value = true },
                actionsEnabled,
                palette.accent,
                24.dp
            )
        }
    }
}
