/*
 * Compose sheets for browsing, sending, creating, editing and deleting message templates through
 * the view model. TemplatesSheet holds the loaded list, the search and tag filters, and the
 * template being edited or deleted, and passes them to TemplateBrowser. Setting editor opens
 * TemplateEditor, and setting deleting opens a confirmation dialog. A save in the editor and a
 * successful delete both increment revision, which restarts the LaunchedEffect and fetches the
 * list again. Every server call runs through vm.launch, and a busy flag disables the buttons while
 * a call is in progress.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.Template
import pro.teldalio.android.data.createTemplate
import pro.teldalio.android.data.deleteTemplate
import pro.teldalio.android.data.templates
import pro.teldalio.android.data.updateTemplate

@Composable
fun TemplatesSheet(vm: TeldalioViewModel, close: () -> Unit) {
    // The whole list is replaced on each successful fetch, and it stays empty until the first
    // fetch succeeds.
    val templatesState = remember { mutableStateOf<List<Template>>(emptyList()) }
    var templates by templatesState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Query and tag use rememberSaveable so they survive configuration changes, while the list,
    // dialogs and revision reset and the list is fetched again.
    val query = rememberSaveable { mutableStateOf("") }
    val tag = rememberSaveable { mutableStateOf("") }
    // A non-null value opens the editor, and a Template with id 0 marks a new one.
    val editorState = remember { mutableStateOf<Template?>(null) }
    var editor by editorState
    val deletingState = remember { mutableStateOf<Template?>(null) }
    var deleting by deletingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Bumping the revision reloads the template list
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    var busy by remember { mutableStateOf(false) }
    val palette = LocalPalette.current
    // The effect is keyed on revision, so it runs on first composition and again after each
    // increment, and a newer revision cancels a fetch that is still running.
    LaunchedEffect(revision) {
        loading = true
        try {
            templates = vm.templates()
            error = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than shown as an error text, and the finally block
            // still clears loading.
            throw e
        } catch (e: Exception) {
            // On failure the previously loaded templates are kept, so the list does not go blank.
            error = e.message
        } finally {
            loading = false
        }
    }

    FullSheet(
        title = "Шаблоны",
        close = close,
        actions = { Glyph(Icons.Outlined.Add, "Добавить шаблон", { editor = Template(0, "") }) },
        closeLabel = "Закрыть"
    ) {
        with(TemplatesSheetColumnContent(palette, query, tag, vm, close, templatesState, loadingState, errorState, revisionState, editorState, deletingState)) {
            Content()
        }
    }

    // Cancelling only clears editor, while saving also increments revision so the list shows the
    // saved template.
    editor?.let {
        TemplateEditor(
            it,
            vm,
            { editor = null },
            { editor = null; revision += 1 }
        )
    }

    // The dialog ignores outside dismissal while busy, so it cannot close in the middle of a
    // delete.
    deleting?.let { value ->
        AlertDialog(
            onDismissRequest = { if (!busy) deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.launch {
                        busy = true
                        // Deleting is cleared and revision incremented only if deleteTemplate
                        // returns normally. On failure the dialog stays open and the message goes
                        // to the sheet's error, which TemplateBrowser receives.
                        runCatching {
                            vm.deleteTemplate(value.id)
                            deleting = null
                            revision += 1
                        }.onFailure { error = it.message }
                        // Busy is reset after both success and failure, which enables the buttons
                        // again.
                        busy = false
                    }
                }, enabled = !busy, colors = neutralTextButtonColors()) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }, enabled = !busy, colors = neutralTextButtonColors()) { Text("Отмена") } },
            title = { Text("Удалить шаблон?") },
            text = { Text("Шаблон будет удалён без возможности восстановления") }
        )
    }
}

@Composable
fun TemplateEditor(t: Template, vm: TeldalioViewModel, close: () -> Unit, saved: () -> Unit) {
    var text by rememberSaveable { mutableStateOf(t.text) }
    var tag by rememberSaveable { mutableStateOf(t.tag) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Id 0 is the same marker for a new template that TemplatesSheet uses.
    val s = if (t.id == 0L) "Новый шаблон" else "Изменить шаблон"

    FullSheet(
        title = s,
        close = { if (!busy) close() },
        actions = {
            TextButton({
                vm.launch {
                    busy = true
                    error = null
                    runCatching {
                        // Text and tag are trimmed before sending. Save is enabled only for
                        // non-blank text, so the trimmed text is never empty.
                        if (t.id == 0L) vm.createTemplate(text.trim(), tag.trim()) else vm.updateTemplate(t.id, text.trim(), tag.trim())
                        // saved runs only if the create or update call did not throw, and the
                        // parent then removes this editor and reloads.
                        saved()
                    }.onFailure { error = it.message }
                    busy = false
                }
            }, enabled = !busy && text.isNotBlank(), colors = neutralTextButtonColors()) { Text("Сохранить") }
        }
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Any edit clears the last save error.
            OutlinedTextField(text, { text = it; error = null }, Modifier.fillMaxWidth().heightIn(min = 150.dp), enabled = !busy, label = { Text("Текст") }, placeholder = { Text("Текст шаблона") }, shape = RoundedCornerShape(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The placeholder is always appended at the end of the text, not at the cursor.
                TextButton({ text += "{{contact_name}}" }, enabled = !busy, colors = neutralTextButtonColors()) { Text("{{contact_name}}") }
                Spacer(Modifier.weight(1f))
                // The count is taken before trimming, so "Hi " shows 3 characters although 2 are
                // saved.
                Text("${text.length} символов", color = LocalPalette.current.secondary, fontSize = 11.sp)
            }
            OutlinedTextField(tag, { tag = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Тег") }, placeholder = { Text("Например, приветствие") }, singleLine = true, shape = RoundedCornerShape(12.dp))
            Text("Тег помогает быстро найти шаблон в списке", color = LocalPalette.current.secondary, fontSize = 12.sp)
            // The attachment is only displayed: the save calls send only text and tag.
            if (t.fileUrl.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.AttachFile, null, Modifier.size(18.dp), tint = LocalPalette.current.text)
                    Text(t.fileName.ifBlank { "Прикреплённый файл" }, Modifier.padding(start = 8.dp), fontSize = 13.sp)
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}
