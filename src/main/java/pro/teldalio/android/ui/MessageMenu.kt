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

/**
 * True only for plain text: no files, recording, location or contact type, and non-blank text.
 */
val Message.contextTextOnly: Boolean
    get() = files.isEmpty()
        && recording == null
        && text.isNotBlank()
        && latitude == null
        && type !in setOf("contact", "vcard", "contacts", "array_vcard")

@Composable
fun rememberMessageContextAnchor(): MessageContextAnchor {
    val layer = rememberGraphicsLayer()
    return remember(layer) { MessageContextAnchor(layer) }
}

fun Modifier.messageContextSource(anchor: MessageContextAnchor): Modifier =
    this
        .onGloballyPositioned { anchor.bounds = it.boundsInWindow() }
        .semantics(mergeDescendants = false) {
            // A hidden source is dropped from accessibility so it is not announced while hidden.
            if (anchor.hidden) hideFromAccessibility()
        }
        .drawWithContent {
            // Always record into the anchor layer; draw in place only while not hidden.
            anchor.layer.record { this@drawWithContent.drawContent() }
            // The layer is re-recorded on every draw, even while hidden, so it always holds
            // current content; hidden only stops drawing it here.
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
    val confirmDelete = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val origin = remember { mutableStateOf(Offset.Zero) }
    // Both heights stay 0dp until first measured, so early frames place the bubble as if the bar
    // and column were absent.
    val reactionHeight = remember { mutableStateOf(0.dp) }
    val actionHeight = remember { mutableStateOf(0.dp) }

    // Reactions need channel modify rights and no failure, but work on others' messages too.
    val reactions = !pinnedListOnly && room.channel.modify && m.failure.isEmpty()
    // Editing and pinning need an own, sent, non-failed message with a non-blank id, and never a
    // contact or location type.
    val canModify = !pinnedListOnly &&
        m.own &&
        !m.pending &&
        m.failure.isEmpty() &&
        room.channel.modify &&
        m.id.isNotBlank() &&
        m.type !in setOf("contact", "vcard", "location", "geo")

    // Keyed on Unit, so the haptic fires once each time the menu enters composition.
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
        // Action column height plus a 16dp gap, in whole pixels: a 200dp column at density 2 gives
        // 400 + 32 = 432px.
        val actionLift = with(density) {
            (actionHeight.value.roundToPx() + 16.dp.roundToPx()).toFloat()
        }
        val scale = rememberContextScale(expanded.value)
        // Keyed on selection and palette mode; inside, snapshotFlow re-emits whenever scale,
        // origin or a measured height changes, with no new remember needed.
        val preview = remember(selection, p.wallpaperMode) {
            snapshotFlow {
                val focus = ContextFocus(selection.bounds)
                val maxScale = focus.maxScale(
                    viewportWidth = constraints.maxWidth,
                    viewportHeight = constraints.maxHeight
                )
                val transform = focusedTransform(
                    bounds = selection.bounds,
                    scale = scale.value,
                    maxScale = maxScale,
                    origin = origin.value,
                    density = density,
                    liftOut = actionLift,
                    reactionHeight = with(density) { reactionHeight.value.toPx() },
                    visualHeight = with(density) { reactionHeight.value.toPx() } + actionLift
                )
                scale.value to transform
            }
        }.collectAsState(initial = 0f to FocusTransform(0f, 0f, 1f)).value

        ContextBubble(
            selection = selection,
            palette = p,
            transform = preview.second,
            progress = preview.first
        )

        if (reactions) {
            ReactionBar(
                m, s, vm, close,
                Modifier.onGloballyPositioned { reactionHeight.value = with(density) { it.size.height.toDp() } }
            )
        }

        Column(
            Modifier
                .padding(horizontal = 18.dp)
                .widthIn(max = 260.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(p.surface.copy(alpha = if (p.dark) 0.92f else 0.88f))
                .onGloballyPositioned { actionHeight.value = with(density) { it.size.height.toDp() } }
        ) {
            if (m.text.isNotBlank() && canCopy(m)) MItem(Glyphs.CopyOut, l.copy) {
                clipboard.setText(AnnotatedString(m.text)); close()
            }
            if (pinnedListOnly && onSelect != null) MItem(Glyphs.Check, l.select) {
                onSelect(); close()
            }
            // Forward does not call close; closing is left to the forward callback.
            if (!pinnedListOnly && m.text.isNotBlank()) MItem(
                Glyphs.Forward,
                l.forward
            ) { forward() }
            if (canModify) MItem(Glyphs.Edit, l.edit) { vm.beginEdit(m); close() }
            if (canModify) MItem(
                if (m.pinned != null) Glyphs.BookmarkOutline else Glyphs.Bookmark,
                if (m.pinned != null) l.unpin else l.pin
            ) {
                // Pins when unpinned, unpins when pinned.
                vm.pin(m, m.pinned == null); close()
            }
            // Outside the pinned list, selection runs onSelect only if it is given, then closes.
            if (!pinnedListOnly && m.own && !m.pending && m.failure.isEmpty()) MItem(
                Glyphs.Select,
                l.select
            ) { onSelect?.invoke(); close() }
            // Delete is shown even in the pinned list and only opens a confirmation.
            if (m.own && !m.pending && m.failure.isEmpty()) MItem(Glyphs.Trash, l.dl, danger = true) {
                confirmDelete.value = true
            }
        }
    }
    // Confirm deletes and closes the menu; dismiss hides only the dialog and keeps the menu open.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text(l.dl) },
            text = { Text(l.dlQ) },
            confirmButton = {
                TextButton({ vm.delete(room, m); close() }, colors = neutralTextButtonColors()) { Text(l.yes) }
            },
            dismissButton = {
                TextButton({ confirmDelete.value = false }, colors = neutralTextButtonColors()) { Text(l.no) }
            }
        )
    }
}
