/*
 * Renders the placeholder shown as a lazy list item when there are no chat rows to display. It
 * shows one of four states: a search in progress, a search error with a retry, a prompt to choose
 * profiles, or an empty-list message. The branches are checked in order, so a pending search hides
 * any search error. The profile prompt appears only when no IDs are active and there is no
 * connection error. Retry runs the view model search again with the current query text, and both
 * the prompt area and its button call the same chooseProfiles callback.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel

internal class ChatListItemContent(
    private val s: AppState,
    private val vm: TeldalioViewModel,
    private val query: MutableState<String>,
    private val chooseProfiles: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only the first matching branch renders: with searchPending true and searchError also
        // set, only the pending state is shown.
        when {
            s.searchPending -> {
                EmptyState("Ищем чаты…", icon = Icons.Outlined.Search)
            }

            s.searchError != null -> {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    EmptyState(
                        "Не удалось выполнить поиск",
                        s.searchError,
                        icon = Icons.Outlined.ErrorOutline
                    )
                    // query.value is read when the button is clicked, so a retry searches for what
                    // the field holds then, not the text that failed.
                    TextButton({ vm.search(query.value) }, colors = neutralTextButtonColors()) {
                        Text("Повторить")
                    }
                }
            }

            s.activeIds.isEmpty() && !s.connectionError -> {
                // fillParentMaxSize needs the LazyItemScope receiver; it makes the box fill the
                // list's viewport so the prompt is centred there instead of sizing to its content.
                Box(with(item) { Modifier.fillParentMaxSize() }, contentAlignment = Alignment.Center) {
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable(onClick = chooseProfiles)
                            .testTag("chatList.chooseProfiles")
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        EmptyState(
                            "Выберите профили",
                            "Выберите подключённые профили, чтобы увидеть чаты",
                            icon = Icons.Outlined.Contacts,
                        )
                        // The button repeats the column's own click action; heightIn keeps its
                        // height at 44 dp or more.
                        Button(
                            onClick = chooseProfiles,
                            modifier = Modifier.heightIn(min = 44.dp),
                        ) {
                            Text("Выбрать профили")
                        }
                    }
                }
            }

            else -> EmptyState(
                when {
                    // The title is chosen in order: connection error, then a non-empty query, then
                    // active tag filters. With both a query and tags set, the nothing-found title
                    // wins. The subtitle below depends only on connectionError.
                    s.connectionError -> "Не удалось загрузить чаты"
                    query.value.isNotEmpty() -> "Ничего не найдено"
                    s.filterTags.isNotEmpty() -> "Нет чатов с выбранными тегами"
                    else -> "Нет чатов"
                },
                if (s.connectionError) "Проверьте соединение и попробуйте обновить список"
                else "Обновите список или загрузите более старые чаты"
            )
        }
    }
}
