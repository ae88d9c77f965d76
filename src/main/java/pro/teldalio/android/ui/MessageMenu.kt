/*
 * Shows the long-press menu for a chat message as a full-screen dimmed overlay. A message bubble
 * wears messageContextSource, which keeps recording its drawing into an anchor's graphics layer
 * and reports the bubble's window bounds. While the anchor is hidden, the bubble stops drawing in
 * place. MessageMenu works out which action groups apply, tracks the overlay's window position and
 * two measured heights, and passes all of it to MessageMenuBoxContent. Tapping the backdrop calls
 * close, and deleting goes through a confirmation dialog.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Message
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.delete

/**
 * True only for non-blank text with no files, recording, location or contact-style type; a
 * captioned photo gives false because files is not empty.
 */
val Message.contextTextOnly: Boolean
    get() = files.isEmpty()
        && recording == null
        && text.isNotBlank()
        && latitude == null
        && type !in setOf("contact", "vcard", "contacts", "array_vcard")

@Composable
fun rememberMessageContextAnchor(): MessageContextAnchor {
    // The anchor is keyed on the layer, so it is rebuilt only when a new layer is returned.
    val layer = rememberGraphicsLayer()
    return remember(layer) { MessageContextAnchor(layer) }
}

/**
 * Bounds are stored in window coordinates, the same space as the overlay origin that MessageMenu
 * reads with positionInWindow.
 */
fun Modifier.messageContextSource(anchor: MessageContextAnchor): Modifier =
    this
        .onGloballyPositioned { anchor.bounds = it.boundsInWindow() }
        .semantics(mergeDescendants = false) {
            // Keeps accessibility in step with the visuals, so a hidden bubble is also hidden from
            // accessibility services.
            if (anchor.hidden) hideFromAccessibility()
        }
        .drawWithContent {
            // Always record into the anchor layer; draw in place only while not hidden.
            anchor.layer.record { this@drawWithContent.drawContent() }
            // Recording runs on every draw, even while hidden, so the layer always holds the
            // bubble's latest content.
            if (!anchor.hidden) drawLayer(anchor.layer)
        }

@Composable
fun MessageMenu(
    selection: MessageContextSelection,
    room: Room,
    s: AppState,
    vm: TeldalioViewModel,
    close: () -> Unit,
    forward: () -> Unit,
    pinnedListOnly: Boolean = false,
    onSelect: (() -> Unit)? = null
) {
    val m = selection.message
    val clipboard = LocalClipboardManager.current
    val haptic = LocalHapticFeedback.current
    val p = LocalPalette.current
    val density = LocalDensity.current
    // These states are handed to MessageMenuBoxContent, which reads and updates them.
    val confirmDelete = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    // Window position of the overlay, refreshed on every layout pass.
    val origin = remember { mutableStateOf(Offset.Zero) }
    val reactionHeight = remember { mutableStateOf(0.dp) }
    val actionHeight = remember { mutableStateOf(0.dp) }

    // Reactions do not require ownership, so they are also offered on other people's messages that
    // did not fail.
    val reactions = !pinnedListOnly && room.channel.modify && m.failure.isEmpty()
    // For example, an own, sent, non-failed message of type "location" still gets false here
    // because of its type.
    val canModify = !pinnedListOnly &&
        m.own &&
        !m.pending &&
        m.failure.isEmpty() &&
        room.channel.modify &&
        m.id.isNotBlank() &&
        m.type !in setOf("contact", "vcard", "location", "geo")

    // The Unit key makes the long-press haptic fire once each time the menu enters composition.
    LaunchedEffect(Unit) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { origin.value = it.positionInWindow() }
            .contextBackdrop()
            .background(p.contextDim.copy(alpha = if (p.dark) 0.48f else 0.18f))
            .clickable(onClick = close)
            .testTag("message.context")
    ) {
        MessageMenuBoxContent(
            density, reactions, m, selection, origin, reactionHeight, actionHeight, p, expanded, vm, room, close, s,
            pinnedListOnly, forward, canModify, clipboard, onSelect, confirmDelete,
        )
    }
    // The dialog sits outside the box, so the menu stays composed behind it.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Удалить сообщение?") },
            text = { Text("Это действие нельзя отменить.") },
            confirmButton = {
                TextButton({ vm.delete(room, m); close() }, colors = neutralTextButtonColors()) { Text("Удалить") }
            },
            dismissButton = {
                TextButton({ confirmDelete.value = false }, colors = neutralTextButtonColors()) { Text("Отмена") }
            }
        )
    }
}
