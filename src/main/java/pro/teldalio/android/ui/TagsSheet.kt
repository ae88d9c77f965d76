/*
 * Shows a full-height sheet listing tags in one of three modes: choosing a chat's tags, choosing
 * the chat list filter, or managing tags. TagsSheet holds the working selection, the tag list, the
 * search query and the busy and error state. It reloads tags from the view model on entry, filters
 * them by the query, and passes the selection to the caller's onApply. Setting `editing` opens
 * TagEditor, which saves through the view model and reports the stored tag back so the sheet can
 * merge it into its list. Setting `deleting` opens a confirmation dialog that removes the tag from
 * the list, from every room and from the selection.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.Tag
import pro.teldalio.android.data.TagColors
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.loadTags
import pro.teldalio.android.data.saveTag
import pro.teldalio.android.data.updateTag
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CancellationException

// Sheet for a chat's tags, the chat list tag filter, or tag management.
@Composable
fun TagsSheet(
  s: AppState,
  vm: TeldalioViewModel,
  room: Room?,
  onClose: () -> Unit,
  onApply: suspend (Set<String>) -> Unit,
  managementOnly: Boolean = false,
) {
  // The starting selection is the room's tag ids when a room is given, otherwise the current list
  // filter. `remember` has no key, so later changes to `room` or `s` do not reset a selection the
  // user is editing.
  val selected = remember { mutableStateOf(room?.tags?.map { it.id }?.toSet() ?: s.filterTags) }
  // Seeds the list before the load finishes: the app's tag list, or if that is empty, every room's
  // tags de-duplicated by id, where the first occurrence wins. This lets rows appear at once
  // instead of an empty sheet.
  val tags = remember { mutableStateOf(s.tags.ifEmpty { s.rooms.flatMap { it.tags }.distinctBy { it.id } }) }
  // Only the query is saveable, so it survives a configuration change while the other state here
  // starts over.
  val query = rememberSaveable { mutableStateOf("") }
  val loading = remember { mutableStateOf(true) }
  val busy = remember { mutableStateOf(false) }
  val message = remember { mutableStateOf<String?>(null) }
  // The load effect is keyed on this counter, so any change to its value reruns the load.
  val reloadKey = remember { mutableIntStateOf(0) }
  // A non-null value shows TagEditor. A tag with an empty id means a new tag is being created.
  val editing = remember { mutableStateOf<Tag?>(null) }
  val deleting = remember { mutableStateOf<Tag?>(null) }
  val p = LocalPalette.current

  // Runs on first composition. Tags already on screen stay visible while loading, so the loading
  // text shows only when the list is empty.
  LaunchedEffect(reloadKey.intValue) {
    loading.value = true
    @Suppress("TooGenericExceptionCaught")
    try {
      tags.value = vm.loadTags()
      message.value = null
    } catch (cause: CancellationException) {
      throw cause
    } catch (cause: Exception) {
      // The seeded tags stay in place on failure. A null message shows no error text.
      message.value = cause.message
    } finally {
      // Clears the flag on success, failure and cancellation alike.
      loading.value = false
    }
  }

  // managementOnly decides the title even when a room is passed. Close requests are ignored while
  // an apply or delete is running.
  FullSheet(
    title = when {
      managementOnly -> "Управление тегами"
      room == null -> "Фильтр по тегам"
      else -> "Теги чата"
    },
    close = { if (!busy.value) onClose() },
    actions = {
      TextButton(onClick = {
        if (managementOnly) onClose() else vm.launch { busy.value = true; message.value = null
          // onApply runs in the view model's scope. While busy, the button and the rows are
          // disabled. A failure shows its message and leaves the sheet open; closing after success
          // is left to onApply or its caller.
          @Suppress("TooGenericExceptionCaught")
          try { onApply(selected.value) } catch (cause: Exception) { message.value = cause.message } finally { busy.value = false } } },
        enabled = !busy.value,
        colors = neutralTextButtonColors(),
      ) { Text(if (managementOnly) "Готово" else if (room == null) "Показать" else "Гото­во") }
    },
  ) {
    Column(
      Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 20.dp),
      verticalArrangement = Arrangement.spacedBy(20.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = TestId("mobile.tags.search-row", "Поиск тегов").fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // The clear button exists only while the query is non-empty, so it never sits in an
        // already empty field.
        OutlinedTextField(query.value, { query.value = it }, placeholder = { Text("Поиск", fontSize = 17.sp) },
          modifier = TestId("mobile.tags.query", "Поиск тегов").weight(1f).heightIn(min = 48.dp),
          leadingIcon = { TeldalioIcon(TeldalioSymbol.Search, Modifier.size(24.dp), tint = p.secondary) },
          trailingIcon = if (query.value.isEmpty()) null else { { TeldalioIconButton(TeldalioSymbol.SquareXmark, "Очистить поиск") { query.value = "" } } },
          textStyle = TextStyle(fontSize = 17.sp), singleLine = true, shape = androidx.compose.foundation.shape.RoundedCornerShape(50))
        // Opens the editor with an empty id and name and the crimson preset's color. A tag saved
        // from here is also added to the selection.
        IconButton(
          onClick = {
            editing.value = Tag(id = "", name = "", color = TagColors.burgundy)
          },
          modifier = TestId("mobile.tags.add", "Добавить тег").size(48.dp),
          colors = IconButtonDefaults.iconButtonColors(
            containerColor = appCircleColor(),
            contentColor = p.text,
          ),
          enabled = !busy.value,
        ) {
          TeldalioIcon(TeldalioSymbol.Add, Modifier.size(24.dp))
        }
      }
      // Shows the latest error from loading, applying or deleting.
      message.value?.let { Text(it, color = androidx.compose.material3.MaterialTheme.colorScheme.error, fontSize = 13.sp) }

      // Matches a case-insensitive substring against the name or the id, using the trimmed query.
      // A blank query shows all tags. For example, " ord " matches a tag named "Orders".
      val shown = tags.value.filter { tag ->
        query.value.isBlank() ||
          tag.name.lowercase().contains(query.value.trim().lowercase()) ||
          tag.id.lowercase().contains(query.value.trim().lowercase())
      }
      when {
        // Branch order matters: the loading text shows only when nothing is loaded yet, the
        // empty-list hint only when no tags exist, and the no-match text only when the query hides
        // every tag.
        loading.value && tags.value.isEmpty() -> Text("Загрузка тегов…", color = p.secondary, fontSize = 13.sp, modifier = appPagePadding(vertical = 18).fillMaxWidth(), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        tags.value.isEmpty() -> Text("Создайте теги в Teldalio Kit, чтобы сортировать чаты.", color = p.secondary, fontSize = 13.sp)
        shown.isEmpty() -> Text("Ничего не найдено.", color = p.secondary, fontSize = 13.sp)
        // In management mode a row opens the editor instead of toggling selection.
        managementOnly -> Column(
          Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          // Deletion is offered from the editor opened by a row.
          shown.forEach { tag ->
            Row(
              TestId("mobile.tags.manage.${tag.id}", tag.name).fillMaxWidth().clickable(enabled = !busy.value) { editing.value = tag }
                .background(appCircleColor(), androidx.compose.foundation.shape.RoundedCornerShape(24.dp)).padding(horizontal = 18.dp, vertical = 14.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
              Box(Modifier.size(24.dp).background(tagTint(tag.color), CircleShape))
              Text(tag.name, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, color = p.text)
            }
          }
        }
        else -> Column(
          modifier = TestId("mobile.tags.selection", "Выбор тегов").fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          shown.forEach { tag ->
            val checked = tag.id in selected.value
            // Each tap adds or removes the id from the selected set. The row's description and
            // click label follow the current state for accessibility.
            Row(
              TestId("mobile.tags.picker.${tag.id}", if (checked) "${tag.name}, выбран" else tag.name).fillMaxWidth().clickable(
                enabled = !busy.value,
                role = Role.Checkbox,
                onClickLabel = if (checked) "Снять фильтр ${tag.name}" else "Выбрать фильтр ${tag.name}",
                onClick = { selected.value = if (checked) selected.value - tag.id else selected.value + tag.id },
              ).background(appCircleColor(), androidx.compose.foundation.shape.RoundedCornerShape(24.dp)).padding(horizontal = 18.dp, vertical = 14.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
              // onCheckedChange is null, so the row alone handles taps and a tap on the box
              // toggles the tag only once.
              Checkbox(
                checked = checked,
                onCheckedChange = null,
                enabled = !busy.value,
                colors = CheckboxDefaults.colors(
                  checkedColor = AppMaroonIcon,
                  checkmarkColor = Color.White,
                ),
              )
              Box(Modifier.size(20.dp).background(tagTint(tag.color), CircleShape))
              Text(tag.name, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, color = p.text)
            }
          }
        }
      }
    }
  }

  // `saved` replaces any tag with the same id and re-sorts by id, so an edited tag updates in
  // place and a new one is inserted. Only a newly created tag, whose original id is empty, is
  // auto-selected.
  editing.value?.let { tag ->
    TagEditor(
      tag = tag,
      vm = vm,
      close = { editing.value = null },
      delete = { editing.value = null; deleting.value = tag },
      saved = { updated ->
        tags.value = (tags.value.filterNot { it.id == updated.id } + updated).sortedBy(Tag::id)
        if (tag.id.isEmpty()) selected.value = selected.value + updated.id
        editing.value = null
      },
    )
  }

  // The dialog cannot be dismissed while the delete is running.
  deleting.value?.let { tag ->
    AlertDialog(
      onDismissRequest = { if (!busy.value) deleting.value = null },
      confirmButton = {
        TextButton(onClick = {
          vm.launch { busy.value = true; message.value = null
            @Suppress("TooGenericExceptionCaught")
            try {
              // The third argument is the tag's current list index formatted to four digits: index
              // 3 gives "0003", and an id not in the list gives -1, which formats as "-001".
              // Locale.US keeps the digits ASCII on any device locale.
              vm.updateTag(tag.id, null, "%04d".format(Locale.US, tags.value.indexOfFirst { it.id == tag.id }))
              // Removes the tag locally, from every room in the view model's state and from the
              // selection. This keeps the rows, the chat list and a later apply consistent without
              // a reload.
              tags.value = tags.value.filterNot { it.id == tag.id }
              vm.replaceRooms(vm.state.value.rooms.map { room -> room.copy(tags = room.tags.filterNot { it.id == tag.id }) })
              selected.value = selected.value - tag.id
              // The dialog closes only on success. On failure it stays open and the error appears
              // in the sheet.
              deleting.value = null
            } catch (cause: Exception) { message.value = cause.message } finally { busy.value = false } } },
          enabled = !busy.value,
          colors = neutralTextButtonColors(),
        ) { Text("Удалить") }
      },
      dismissButton = { TextButton(onClick = { deleting.value = null }, enabled = !busy.value, colors = neutralTextButtonColors()) { Text("Отмена") } },
      title = { Text("Удалить тег?") },
      text = { Text("«${tag.name}» будет удалён из всех чатов.") },
    )
  }
}

// Editor for a new tag (empty id) or an existing one.
@Composable
private fun TagEditor(
  tag: Tag,
  vm: TeldalioViewModel,
  close: () -> Unit,
  delete: () -> Unit,
  saved: (Tag) -> Unit,
) {
  // Name and color start from the tag once and survive configuration changes. Later edits stay
  // local until saved.
  val name = rememberSaveable { mutableStateOf(tag.name) }
  val color = rememberSaveable { mutableStateOf(tag.color) }
  val busy = remember { mutableStateOf(false) }
  val message = remember { mutableStateOf<String?>(null) }

  // The color grid is built from these presets.
  val palette = TagColors.presets

  FullSheet(
    title = if (tag.id.isEmpty()) "Новый тег" else "Изменить тег",
    close = { if (!busy.value) close() },
    actions = {
      TextButton(onClick = { vm.launch { busy.value = true; message.value = null
              // An empty id is passed for a new tag. The stored tag returned by saveTag goes to
              // `saved`, which closes the editor. On failure the editor stays open with the
              // message.
              @Suppress("TooGenericExceptionCaught")
            try { val updated = vm.saveTag(tag.id, name.value, color.value); saved(updated) } catch (cause: Exception) { message.value = cause.message } finally { busy.value = false } } },
        enabled = !busy.value,
        colors = neutralTextButtonColors(),
      ) { Text("Готово") }
    },
  ) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    Column(
      Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(20.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Typing clears the previous error. Done drops focus and hides the keyboard.
      OutlinedTextField(name.value, { name.value = it; message.value = null }, label = { Text("Название") }, placeholder = { Text("Например, Заказ Teldalio Pay") }, singleLine = true, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { focus.clearFocus(); keyboard?.hide() }), shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
      Text("Цвет", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
      Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Lays the presets out five per row, so 12 presets give rows of 5, 5 and 2.
        palette.chunked(5).forEach { row ->
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            row.forEach { preset ->
              val selectedPreset = TagColors.preset(color.value)?.id == preset.id
              Box(
                Modifier.size(44.dp).clip(CircleShape).selectable(selectedPreset, enabled = !busy.value, role = Role.RadioButton) { focus.clearFocus(); keyboard?.hide(); color.value = preset.light }
                  .semantics { contentDescription = preset.name },
                contentAlignment = Alignment.Center,
              ) {
                Box(Modifier.size(30.dp).background(tagTint(preset.light), CircleShape))
                // Draws a ring around the chosen swatch, between the 30 dp swatch and the 44 dp
                // touch target.
                if (selectedPreset) Box(Modifier.size(38.dp).border(2.dp, LocalPalette.current.text, CircleShape))
              }
            }
          }
        }
      }
      // A color that matches no preset is kept as it is until the user picks one from the palette.
      if (TagColors.preset(color.value) == null) Text("Сохранён текущий цвет. Можно выбрать новый из палитры.", color = LocalPalette.current.secondary, fontSize = 12.sp)
      Text("Предпросмотр", color = LocalPalette.current.secondary, fontSize = 12.sp)
      // The preview falls back to the placeholder name while the field is blank.
      TagChip(
        tag.copy(name = name.value.ifBlank { "Новый тег" }, color = color.value),
      )
      // Delete is offered only for tags that already exist.
      if (tag.id.isNotEmpty()) TextButton(onClick = delete, enabled = !busy.value) { Text("Удалить тег", color = MaterialTheme.colorScheme.error) }
      message.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
      if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
  }
}

/**
 * Sets a test tag and a content description, so a single modifier serves both UI tests and screen
 * readers.
 */
private fun TestId(tag: String, label: String): Modifier =
  Modifier.testTag(tag).semantics { contentDescription = label }

/**
 * Maps the sheet's symbol names to Material outlined icons.
 */
private object TeldalioSymbol {
  val Search: ImageVector get() = Icons.Outlined.Search
  val SquareXmark: ImageVector get() = Icons.Outlined.Cancel
  val Add: ImageVector get() = Icons.Outlined.Add
}

/**
 * Passes no content description, so the icon is treated as decorative.
 */
@Composable
private fun TeldalioIcon(symbol: ImageVector, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
  Icon(symbol, null, modifier, tint)

/**
 * The label becomes the icon's content description, since the button has no visible text.
 */
@Composable
private fun TeldalioIconButton(symbol: ImageVector, label: String, onClick: () -> Unit) =
  IconButton(onClick) { Icon(symbol, label) }

private val AppMaroonIcon = Color(0xFF8C2F39)

/**
 * The light color of the preset with id "crimson". `first` throws NoSuchElementException if no
 * such preset exists.
 */
private val TagColors.burgundy: String get() = presets.first { it.id == "crimson" }.light

@Composable
private fun appCircleColor(): Color = LocalPalette.current.input

private fun appPagePadding(vertical: Int): Modifier = Modifier.padding(vertical = vertical.dp)

@Composable
private fun TagChip(tag: Tag) {
  // The chip uses its tint at 18% alpha as the fill, with the full tint for the border and the
  // text.
  val color = tagTint(tag.color)
  Text(
    tag.name,
    Modifier.clip(RoundedCornerShape(18.dp)).background(color.copy(alpha = .18f)).border(1.dp, color, RoundedCornerShape(18.dp))
      .padding(horizontal = 11.dp, vertical = 6.dp),
    color = color,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    maxLines = 1,
  )
}
