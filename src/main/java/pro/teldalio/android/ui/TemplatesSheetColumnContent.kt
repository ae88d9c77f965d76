/*
 * Renders the body of a templates sheet as a search field, a horizontally scrolling row of tag
 * chips built from the loaded templates, and then one of these: a spinner, an error with a retry
 * button, an empty state, a no-match state, or a lazy list of template cards. Every piece of state
 * lives in MutableState objects handed to TemplatesSheetColumnContent, and the composable only
 * reads and writes them. Tapping a card sends the template through the view model and closes the
 * sheet. The card menu puts the template into editor or deleting. Retry bumps revision, and
 * "create" puts a blank Template into editor. FilterListRow and singleLineText are private helpers
 * that draw each card.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.Template
import pro.teldalio.android.data.sendTemplate

/**
 * Holds no state of its own; the caller owns every MutableState passed in, so a value written
 * here, such as query or editor, is seen wherever else that same state object is read.
 */
class TemplatesSheetColumnContent(
  private val palette: Palette,
  private val query: MutableState<String>,
  private val tag: MutableState<String>,
  private val vm: TeldalioViewModel,
  private val close: () -> Unit,
  private val templates: MutableState<List<Template>>,
  private val loading: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val revision: MutableIntState,
  private val editor: MutableState<Template?>,
  private val deleting: MutableState<Template?>,
) {
    /**
     * Declared as a ColumnScope extension so that Modifier.weight(1f) and align can be used, which
     * means it must be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.weight(1f).fillMaxWidth().background(palette.grouped),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SearchField(
                query.value,
                { query.value = it },
                "Поиск по тексту или тегу",
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                palette.card,
            )
            // Blank tags are dropped, duplicates removed and the rest sorted, so tags "b", "",
            // "a", "b" give chips "a" and "b"; with no tags at all the chip row is not drawn.
            val tags = templates.value.map { it.tag }.filter { it.isNotBlank() }.distinct().sorted()
            if (tags.isNotEmpty()) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The empty entry selects all tags
                    for (item in listOf("") + tags) {
                        // A chip is selected when its value equals tag.value, and the empty entry
                        // is labelled "Все". Tapping an already selected chip writes the same
                        // value again, so it stays selected.
                        FilterChip(tag.value == item, { tag.value = item }, label = { Text(item.ifEmpty { "Все" }) })
                    }
                }
            }
            // A template passes when no tag is chosen or its tag matches exactly, and the trimmed
            // query is found case-insensitively in its text plus a space plus its tag. For
            // example, the query " Hello " matches the text "hello world", and an empty query
            // matches every template.
            val filtered = templates.value.filter { template ->
                (tag.value.isEmpty() || tag.value == template.tag) &&
                    (template.text + " " + template.tag).contains(query.value.trim(), ignoreCase = true)
            }
            when {
                // Branch order matters: loading hides everything else, then an error, then an
                // empty list, and only then the no-match state, so the filter message appears only
                // when templates exist.
                loading.value -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }
                error.value != null -> {
                    EmptyState("Не удалось загрузить шаблоны", error.value.orEmpty())
                    // The retry button only increments revision and does no loading itself.
                    TextButton({ revision.intValue++ }, modifier = Modifier.align(Alignment.CenterHorizontally), colors = neutralTextButtonColors()) { Text("Повторить", fontWeight = FontWeight.SemiBold) }
                }
                templates.value.isEmpty() -> {
                    EmptyState("Пока нет шаблонов", "Сохраните ответы, которые используете чаще всего", Icons.Outlined.Notes)
                    // Opens the editor on a new template with id 0 and empty text.
                    TextButton({ editor.value = Template(0, "") }, modifier = Modifier.align(Alignment.CenterHorizontally), colors = neutralTextButtonColors()) { Text("Создать шаблон", fontWeight = FontWeight.SemiBold) }
                }
                filtered.isEmpty() -> {
                    EmptyState("Шаблоны не найдены", "Измените поиск или выбранный тег", Icons.Outlined.Search)
                    // Clears both the query and the tag so that every template is shown again.
                    TextButton({ query.value = ""; tag.value = "" }, modifier = Modifier.align(Alignment.CenterHorizontally), colors = neutralTextButtonColors()) { Text("Сбросить фильтр", fontWeight = FontWeight.SemiBold) }
                }
                else -> LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp, 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The key joins scope and id, so two templates that share an id in different
                    // scopes still get distinct keys, which LazyColumn requires.
                    items(filtered, key = { "${it.scope}:${it.id}" }) { template ->
                        var menu by remember { mutableStateOf(false) }
                        // The whole card is the send action, and the sheet closes right after
                        // sending.
                        FilterListRow(
                            onClick = { vm.sendTemplate(template); close() },
                            containerColor = palette.card,
                            contentPadding = PaddingValues(14.dp),
                        ) {
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // Newlines become spaces so that up to three lines wrap as
                                    // running text, and weight(1f) leaves room for the icons on
                                    // the right.
                                    singleLineText(template.text.replace("\n", " "), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f), maxLines = 3)
                                    Spacer(Modifier.width(8.dp))
                                    Icon(Icons.Outlined.Send, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(19.dp))
                                    Spacer(Modifier.width(4.dp))
                                    // The Box anchors the dropdown menu to the overflow button.
                                    Box {
                                        IconButton({ menu = true }, modifier = Modifier.size(32.dp)) {
                                            Icon(Icons.Outlined.MoreVert, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
                                        }
                                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                            // Both menu items close the menu before handing the
                                            // template on, so it does not stay open behind the
                                            // editor or the delete prompt.
                                            DropdownMenuItem(text = { Text("Редактировать шаблон") }, onClick = { menu = false; editor.value = template })
                                            DropdownMenuItem(text = { Text("Удалить шаблон") }, onClick = { menu = false; deleting.value = template })
                                        }
                                    }
                                }
                                Spacer(Modifier.height(6.dp))
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // A blank tag gives null, which draws nothing, including its
                                    // weighted slot, so in that case the attachment count sits at
                                    // the start of the row.
                                    singleLineText(if (template.tag.isBlank()) null else "#${template.tag}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                                    // files may be null, so the count is shown only when the list
                                    // exists and is non-empty.
                                    if (!template.files.isNullOrEmpty()) singleLineText("Вложения: ${template.files!!.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                        }
                    }
                }
            }
        }
    }
}

/** A tappable card of the template list. */
@Composable
private fun FilterListRow(onClick: () -> Unit, containerColor: Color, contentPadding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before background and clickable, so the fill and the touch feedback follow
    // the rounded corners. Padding comes last, so the padded area is also tappable.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(containerColor).clickable(onClick = onClick).padding(contentPadding),
        content = content,
    )
}

/** A text cut with an ellipsis after [maxLines] lines; a null text draws nothing. */
@Composable
private fun singleLineText(text: String?, color: Color, style: TextStyle, modifier: Modifier = Modifier, maxLines: Int = 1) {
    // Despite the name, maxLines is honoured; it defaults to 1, and text past the limit ends in an
    // ellipsis.
    if (text != null) Text(text, modifier, color = color, style = style, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}
