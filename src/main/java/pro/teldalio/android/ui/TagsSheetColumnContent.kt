/*
 * Draws the body of a tag sheet inside a caller's column: a search field, a header row with the
 * selection count and actions, an optional error with a retry button, and a lazy list of tags
 * filtered by the query. All state lives in the MutableState holders passed to the constructor and
 * shared with the caller; this class reads them while composing and writes back only from user
 * actions. In selection mode a tap toggles the tag's id in ids, and in management mode it puts the
 * tag into editor. While busy is true, most buttons and row clicks are disabled.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.Tag

/** ColumnContent лямбды из [TagsSheet]. */
internal class TagsSheetColumnContent(
    private val palette: Palette,
    private val query: MutableState<String>,
    private val managementOnly: Boolean,
    private val ids: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val editor: MutableState<Tag?>,
    private val error: MutableState<String?>,
    private val revision: MutableIntState,
    private val tags: MutableState<List<Tag>>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Declared as an operator extension on ColumnScope so the caller can invoke it inside its own
     * Column, which is what makes Modifier.weight available here.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun ColumnScope.invoke() {
        // weight(1f) lets this block take the height left in the parent column after its
        // unweighted siblings are measured.
        val islandMod = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(palette.grouped)
        Column(
            modifier = islandMod,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // Each keystroke writes straight into query, so the filter below picks up the new text on
        // the next recomposition.
        SearchField(
            query = query.value,
            onChange = { query.value = it },
            placeholder = "Найти тег",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            palette.card,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count shows only in selection mode; in management mode the Spacer takes the
            // weight instead, so the buttons stay pushed to the end of the row.
            if (!managementOnly) {
                Text(
                    "Выбрано: ${ids.value.size}",
                    color = palette.secondary,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            // Reset appears only when at least one id is selected and clears the whole set at
            // once.
            if (!managementOnly && ids.value.isNotEmpty()) {
                TextButton(
                    onClick = { ids.value = emptySet() },
                    enabled = !busy.value,
                    colors = neutralTextButtonColors(),
                ) { Text("Сбросить") }
            }
            // A blank Tag with an empty id and name and a fixed colour string goes into editor. In
            // management mode the list then highlights only a tag whose id is also empty.
            TextButton(
                onClick = {
                    editor.value = Tag("", "", "#1876D2")
                },
                enabled = !busy.value,
                colors = neutralTextButtonColors(),
            ) { Text("Новый тег") }
        }
        // Retry is not gated by busy, unlike the other buttons; each tap just increments revision
        // and leaves error as it is.
        error.value?.let { message ->
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            TextButton(
                onClick = { revision.intValue++ },
                colors = neutralTextButtonColors(),
            ) { Text("Повторить") }
        }
        // The query is trimmed and matched case-insensitively; an empty or blank query matches
        // every tag, since contains("") is true. For example "  work " matches "Homework".
        val filtered = tags.value.filter { it.name.contains(query.value.trim(), ignoreCase = true) }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The loading text appears only before any tags exist, so a reload keeps the current
            // list on screen.
            if (loading.value && tags.value.isEmpty()) {
                item {
                    Text(
                        "Загрузка…",
                        color = palette.secondary,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            // If loading is true while tags exist but none match, neither message is shown.
            if (!loading.value && filtered.isEmpty()) {
                item {
                    Text(
                        if (tags.value.isEmpty()) "Тегов пока нет" else "Не найдено",
                        color = palette.secondary,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            // Items are keyed by tag id, so two tags with the same id in filtered would make
            // LazyColumn throw.
            items(
                key = { filtered[it].id },
                count = filtered.size,
            ) { idx ->
                val tag = filtered[idx]
                // In management mode "selected" means the tag being edited; otherwise it means
                // membership in ids.
                val selected = if (managementOnly) {
                    editor.value?.id == tag.id
                } else {
                    tag.id in ids.value
                }
                // In selection mode a long press also opens the tag in editor; in management mode
                // it does nothing.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (selected) palette.accent.copy(alpha = 0.18f) else palette.card,
                            shape = RoundedCornerShape(12.dp),
                        )
                        .combinedClickable(
                            enabled = !busy.value,
                            onClick = {
                                if (managementOnly) {
                                    editor.value = tag
                                } else {
                                    // A new set is always assigned rather than mutated, so the
                                    // state sees a changed value and recomposes; tapping twice
                                    // returns ids to its original content.
                                    ids.value = if (tag.id in ids.value) ids.value - tag.id else ids.value + tag.id
                                }
                            },
                            onLongClick = {
                                if (!managementOnly) editor.value = tag
                            },
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (!managementOnly) {
                        Text(
                            if (selected) "✓" else "○",
                            color = if (selected) palette.accent else palette.secondary,
                            fontSize = 18.sp,
                        )
                    }
                    // parseColor throws on strings it does not recognise, and runCatching then
                    // falls back to the secondary palette colour.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(
                                runCatching { Color(android.graphics.Color.parseColor(tag.color)) }
                                    .getOrDefault(palette.secondary),
                                CircleShape,
                            ),
                    )
                    // weight(1f) lets the name take the remaining width, keeping the buttons on
                    // the right.
                    Text(
                        tag.name,
                        color = palette.text,
                        fontSize = 15.sp,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .weight(1f),
                    )
                    // The toggle button repeats the row tap, and the edit button works in both
                    // modes.
                    Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                        if (!managementOnly) {
                            TextButton(
                                onClick = {
                                    ids.value = if (tag.id in ids.value) ids.value - tag.id else ids.value + tag.id
                                },
                                enabled = !busy.value,
                                colors = neutralTextButtonColors(),
                            ) { Text(if (selected) "Снять" else "+") }
                        }
                        TextButton(
                            onClick = { editor.value = tag },
                            enabled = !busy.value,
                            colors = neutralTextButtonColors(),
                        ) { Text("изм") }
                    }
                }
            }
        }
        }
    }
}
