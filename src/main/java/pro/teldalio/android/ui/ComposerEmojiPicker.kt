/*
 * Shows a bottom-sheet emoji picker above the composer draft. The sheet has a search field, a row
 * of ten tabs (recent emoji plus nine catalog categories) and a grid of matching emoji. The
 * catalog loads once on the IO dispatcher; until it arrives the grid area shows a spinner, or an
 * error text if loading returns null. The picker owns the recent list, the selected category, the
 * query and the emoji whose variants are open, and passes them as mutable state to the chips, grid
 * items and variants dialog, which write back to them. Each pick ends in insertEmoji, which puts
 * the emoji first in the recent list, saves the list to shared preferences and then calls
 * onInsert.
 */
package pro.teldalio.android.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import pro.teldalio.android.data.ComposerEmoji
import pro.teldalio.android.data.ComposerEmojiCatalog
import pro.teldalio.android.data.wireJson

/**
 * Пикер эмодзи: вкладки категорий, поиск, выбор вариантов эмодзи.
 * onInsert получает выбранный эмодзи.
 */
@Composable
fun ComposerEmojiPicker(draft: String, onInsert: (String) -> Unit, onDismiss: () -> Unit) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Private preferences file kept across recompositions; every grid item gets this same
    // instance, so all picks write the same "recent_emojis" key.
    val prefs = remember { context.getSharedPreferences("teldalio.composer", Context.MODE_PRIVATE) }

    // Recent emoji are read once, when the picker enters composition, from a JSON list of strings.
    // A missing key falls back to "[]" and any decode failure gives an empty list, so a bad stored
    // value does not stop the picker from opening.
    val recent = remember {
        mutableStateOf<List<String>>(
            runCatching { wireJson.decodeFromString<List<String>>(prefs.getString("recent_emojis", "[]") ?: "[]") }
                .getOrDefault(emptyList()),
        )
    }
    // Holds a category number, not a chip index: -1 is the recent tab and 0 and up are catalog
    // categories. With saved recents the picker opens on -1; otherwise it opens on the first
    // catalog category.
    val selectedTab = remember { mutableIntStateOf(if (recent.value.isEmpty()) 0 else -1) }
    val query = remember { mutableStateOf("") }
    // Non-null while the variants dialog is open, holding the emoji whose options it lists.
    val variantsFor = remember { mutableStateOf<ComposerEmoji?>(null) }
    val failed = remember { mutableStateOf(false) }

    // failed is set right after value, so it becomes true only once loading has finished and
    // returned null; while catalog is null and failed is false, the spinner shows.
    val catalog by produceState<ComposerEmojiCatalog?>(null) {
        value = withContext(Dispatchers.IO) { loadComposerEmojiCatalog(context) }
        failed.value = value == null
    }
    // Recomputed when the catalog arrives, when the tab or query changes, or when a pick reorders
    // recent, so the recent tab updates right after an insert.
    val visible = remember(catalog, selectedTab.intValue, query.value, recent.value) {
        catalog?.filtered(selectedTab.intValue, query.value, recent.value).orEmpty()
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = palette.card) {
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.7f).imePadding(),
        ) {
            // Заголовок + черновик + «Готово».
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Эмодзи",
                    color = palette.text,
                    fontSize = 18.sp,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("composer.emoji.done"),
                    colors = ButtonDefaults.textButtonColors(contentColor = palette.text),
                ) { composerEmojiDoneLabel() }
            }
            // The draft preview appears only for non-empty text and is cut to two lines with an
            // ellipsis.
            if (draft.isNotEmpty()) {
                Text(
                    text = draft,
                    color = palette.text,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .testTag("composer.emoji.draft"),
                )
            }

            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = { composerEmojiSearchPlaceholder() },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("composer.emoji.search"),
                shape = RoundedCornerShape(14.dp),
            )

            // Вкладки категорий.
            LazyRow(
                modifier = Modifier.padding(vertical = 6.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Chip i maps to category i - 1, so chips 0..9 cover categories -1..8; the
                // catalog's symbols and categories must each hold at least nine entries or
                // indexing throws.
                items(10) { i -> CategoryChip(i, selectedTab, query, palette) }
            }

            // Сетка эмодзи.
            when {
                catalog == null -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    if (failed.value) Text("Не удалось загрузить эмодзи", color = palette.secondary)
                    else CircularProgressIndicator()
                }
                // With an empty query, an empty list means the chosen tab has nothing in it, for
                // example the recent tab before any pick; with a query, it means nothing matched.
                visible.isEmpty() -> Text(
                    text = if (query.value.isEmpty()) "Здесь появятся выбранные эмодзи" else "Эмодзи не найдены",
                    color = palette.secondary,
                    modifier = Modifier.padding(24.dp),
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(44.dp),
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    // Lazy grid keys must be unique, so visible must not contain the same value
                    // twice or the grid throws.
                    items(visible.size, key = { visible[it].value }, itemContent = { EmojiGridItemContent(visible.map(ComposerEmoji::value), prefs, onInsert, recent, variantsFor)(this, it) })
                }
            }
        }
    }

    // Диалог выбора вариантов эмодзи.
    variantsFor.value?.let { emoji ->
        AlertDialog(
            onDismissRequest = { variantsFor.value = null },
            confirmButton = { TextButton(onClick = { variantsFor.value = null }) { composerEmojiCloseLabel() } },
            title = { composerEmojiVariantsTitle() },
            text = {
                val options = listOf(emoji.value) + emoji.variants
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(48.dp),
                    modifier = Modifier.heightIn(max = 260.dp),
                ) {
                    // Options list the base emoji first and then its variants, and they are
                    // rendered with the same item content as the main grid.
                    items(options.size, itemContent = { EmojiGridItemContent(options, prefs, onInsert, recent, variantsFor)(this, it) })
                }
            },
        )
    }
}

private fun insertEmoji(
    prefs: android.content.SharedPreferences,
    onInsert: (String) -> Unit,
    recent: MutableState<List<String>>,
    value: String,
) {
    // Move to front with no duplicates, capped at 32 entries: with [A, B, C], picking B gives [B,
    // A, C], and a 33rd distinct pick drops the oldest one.
    recent.value = (listOf(value) + recent.value.filterNot { it == value }).take(32)
    // apply() writes in the background; the in-memory state is already updated, so the UI does not
    // wait for the disk write.
    prefs.edit().putString("recent_emojis", wireJson.encodeToString(recent.value)).apply()
    // onInsert runs only after recent has been updated and the save queued.
    onInsert(value)
}

/** A pick from the grid or the variants dialog: recorded and inserted, and the dialog closed. */
internal class EmojiInsertAction(
    private val emoji: String,
    private val preferences: android.content.SharedPreferences,
    private val onInsert: (String) -> Unit,
    private val recent: MutableState<List<String>>,
    private val variants: MutableState<ComposerEmoji?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing this hides the variants dialog on the next recomposition; for a pick from the
        // main grid the value is already null, so this changes nothing.
        variants.value = null
        insertEmoji(preferences, onInsert, recent, emoji)
    }
}

/** Tab [index] of the picker: 0 is the recent emoji (category -1), then the catalog's categories. */
@Composable
private fun CategoryChip(index: Int, selectedTab: MutableIntState, query: MutableState<String>, palette: Palette) {
    val category = index - 1
    // No chip shows as selected while a search is typed; clicking a chip switches the category and
    // clears the query.
    val selected = selectedTab.intValue == category && query.value.isEmpty()
    Text(
        text = if (category < 0) "🕘" else ComposerEmojiCatalog.symbols[category],
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) palette.input else Color.Transparent)
            .clickable { selectedTab.intValue = category; query.value = "" }
            .semantics { contentDescription = if (category < 0) "Недавние" else ComposerEmojiCatalog.categories[category] }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        fontSize = 20.sp,
    )
}

/**
 * Each label helper emits one Text, so it can be passed where the sheet and dialog expect
 * composable slot content.
 */
@Composable
private fun composerEmojiDoneLabel() = Text("Готово")

@Composable
private fun composerEmojiSearchPlaceholder() = Text("Поиск эмодзи")

@Composable
private fun composerEmojiCloseLabel() = Text("Закрыть")

@Composable
private fun composerEmojiVariantsTitle() = Text("Варианты")
