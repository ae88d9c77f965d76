/*
 * Shows a full-screen picker for material shared into the app, where the user filters chats, picks
 * one, edits a comment and sends. IncomingShareDialog owns the picker state and derives the chosen
 * room and any validation message, then hands everything to IncomingShareContent, which lays out
 * the header, the search field and one lazy list. The private row composables read and write the
 * same MutableState objects. A tap in RoomRow or an edit in CommentField therefore recomposes the
 * dialog and re-evaluates whether Send is enabled.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pro.teldalio.android.data.IncomingShare
import pro.teldalio.android.data.PendingFile
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.shareDestinations
import pro.teldalio.android.data.validateIncomingShare

/**
 * Share picker content: a header row with cancel and send, the account, a chat
 * search field, and a list with the shared material followed by the chat destinations.
 */
@Composable
internal fun IncomingShareContent(
    account: String,
    palette: Palette,
    share: IncomingShare,
    query: MutableState<String>,
    comment: MutableState<String?>,
    validation: String?,
    rooms: List<Room>,
    selected: MutableState<String?>,
    close: () -> Unit,
    target: Room?,
    send: (Room?, String?) -> Unit,
) {
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {
          // Cancel uses the same close callback the dialog passes as onDismissRequest, so both
          // ways of leaving end the picker identically.
          TextButton(onClick = close, modifier = Modifier.testTag("share.close")) { Text("Cancel") }
          // The weight takes all free width in the row, pushing Send to the far end.
          Text(
              "Teldalio",
              modifier = Modifier.weight(1f),
              color = palette.text,
          )
          // Send stays disabled until a chat is chosen, loading has finished and neither the
          // share's own error nor the validation message is set; a chosen room while share.loading
          // is true still leaves it disabled.
          val canSend = target != null && !share.loading && share.error == null && validation == null
          TextButton(
              onClick = { target?.let { send(it, comment.value) } },
              modifier = Modifier.testTag("share.send"),
              enabled = canSend) {
                Text("Send")
              }
        }
    if (account.isNotBlank()) {
      Text(
          account,
          modifier = Modifier.padding(horizontal = 16.dp),
          color = palette.secondary,
          style = MaterialTheme.typography.labelMedium,
      )
    }
    if (share.loading) {
      LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(16.dp))
    }
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("share.search"),
        label = { Text("Search chats") },
        singleLine = true,
    )
    // weight(1f) gives the list whatever height remains below the header and search field, so it
    // scrolls rather than overflowing the Column.
    LazyColumn(
        modifier = Modifier.weight(1f).testTag("share.chats"),
        contentPadding = PaddingValues(bottom = 16.dp)) {
          if (share.files.isNotEmpty()) {
            item { SharedFilesHeader(share, palette) }
            // Rows are keyed by file path, so paths must be distinct within share.files, because
            // LazyColumn rejects duplicate keys.
            items(share.files.size, key = { share.files[it].path }) { i ->
              PendingFileRow(share.files, i)
            }
          }
          // A comment field is offered when there are files or non-blank shared text; a share with
          // neither gets none.
          if (share.files.isNotEmpty() || share.text.isNotBlank()) {
            item { CommentField(comment, share) }
          }
          // The share's own error takes precedence over the validation message, and at most one of
          // them is shown.
          val problem = share.error ?: validation
          if (problem != null) {
            item { ErrorText(problem) }
          }
          item { ChatsHeader(palette) }
          // Destinations are recomputed from the current query on each recomposition; an empty
          // result shows a placeholder row instead of chat rows.
          val shown = shareDestinations(rooms, query.value)
          if (shown.isEmpty()) item { NoRoomsItem(palette, query) }
          items(shown.size, key = { shown[it].key }) { i ->
            RoomRow(shown[i], selected, palette)
          }
        }
  }
}

/** The share picker over the app: choose a chat, add a comment, send. */
@Composable
fun IncomingShareDialog(share: IncomingShare, rooms: List<Room>, account: String, close: () -> Unit, send: (Room, String?) -> Unit) {
    // The query is not keyed to share.id, so search text typed for one share stays when a new
    // share arrives while the dialog remains composed.
    val query = remember { mutableStateOf("") }
    // Comment and selection are keyed to share.id, so a new share resets them: the comment starts
    // as the shared text and no chat is selected.
    val comment = remember(share.id) { mutableStateOf<String?>(share.text) }
    val selected = remember(share.id) { mutableStateOf<String?>(null) }
    // The lookup uses the full rooms list, not the filtered one, so a chosen chat stays the target
    // even when the search hides its row; if the room leaves rooms, target becomes null and Send
    // disables.
    val target = rooms.firstOrNull { it.key == selected.value }
    // Validation runs only for a chosen room after loading ends, using the edited comment or, when
    // that is null, the original shared text.
    val validation = target?.takeIf { !share.loading }?.let { validateIncomingShare(it, share.files, comment.value ?: share.text) }
    // Turning off the platform default width lets the Surface below fill the whole screen.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val palette = LocalPalette.current
        Surface(Modifier.fillMaxSize(), color = palette.background) {
            // The trailing lambda narrows the content's nullable room to the non-null Room the
            // caller's send expects, and drops a null.
            IncomingShareContent(account, palette, share, query, comment, validation, rooms, selected, close, target) { room, text ->
                room?.let { send(it, text) }
            }
        }
    }
}

@Composable
private fun SharedFilesHeader(share: IncomingShare, palette: Palette) {
    Text("Файлы: ${share.files.size}", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = palette.secondary, style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun PendingFileRow(files: List<PendingFile>, index: Int) {
    val file = files[index]
    // Integer sizes are divided by 1024 and one is added, so 0 bytes shows 1 КБ, 1023 shows 1 КБ
    // and 2048 shows 3 КБ.
    Text("${file.name} · ${file.size / 1024 + 1} КБ", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
}

@Composable
private fun CommentField(comment: MutableState<String?>, share: IncomingShare) {
    OutlinedTextField(
        value = comment.value ?: share.text,
        onValueChange = { comment.value = it },
        modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("share.comment"),
        label = { Text("Комментарий") },
    )
}

@Composable
private fun ErrorText(problem: String) {
    Text(problem, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error)
}

@Composable
private fun ChatsHeader(palette: Palette) {
    Text("Чаты", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = palette.secondary, style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun RoomRow(room: Room, selected: MutableState<String?>, palette: Palette) {
    // The selected row is tinted with palette.input. A tap only sets the selection, so tapping the
    // selected row again does not clear it.
    Row(
        Modifier.fillMaxWidth().background(if (selected.value == room.key) palette.input else palette.background)
            .clickable { selected.value = room.key }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(room, 40.dp, badge = false)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(room.name, color = palette.text)
            Text(room.profile.name, color = palette.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
