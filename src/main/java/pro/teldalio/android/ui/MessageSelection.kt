/*
 * Draws the multi-select chrome for a message list: a wrapper that turns any message composable
 * into a selectable row, and a toolbar that acts on the current selection. Neither keeps selection
 * state. The caller owns the active, selected, enabled and busy flags and the count, and changes
 * them in response to onToggle and the bar's callbacks. Both read colours from LocalPalette, and a
 * row's tint comes from the messageSelection extension when it is both active and selected.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Message multi-select: the selectable row wrapper and the selection toolbar.
 */

/** Background of a selected row: the palette background blended toward the
 *  accent, fully opaque. */
val Palette.messageSelection: Color
    get() = lerp(background, accent, if (night) 0.26f else if (dark) 0.22f else 0.14f)
        .copy(alpha = 1f)

/**
 * One message row that can become a multi-select target. While [active], it
 * shows a check column, shifts the content and lays a whole-row tap layer over
 * it that calls [onToggle].
 *
 * While inactive, the selection chrome renders nothing: no slot, no tint, no
 * tap layer.
 */
@Composable
fun MessageSelectionRow(
    active: Boolean,
    selected: Boolean,
    enabled: Boolean,
    label: String,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
) {
    val palette = LocalPalette.current
    // The tint is painted on the outer Box, so it spans both the check slot and the content. When
    // the colour is transparent, the rounded shape draws nothing visible.
    Box(
        Modifier.fillMaxWidth().background(
            if (active && selected) palette.messageSelection else Color.Transparent,
            RoundedCornerShape(16.dp),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Padding of 4dp horizontally and 3dp vertically applies only while active, which insets
        // the content inside the tint. Together with the 28dp slot, entering selection mode moves
        // content 4 + 28 = 32dp to the right.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = if (active) 4.dp else 0.dp, vertical = if (active) 3.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (active) {
                // The slot is reserved for every active row, so the content of all rows lines up
                // whether or not a check icon is drawn.
                Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                    // A disabled row keeps the slot but draws no check icon.
                    if (enabled) {
                        Icon(
                            if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                            contentDescription = null,
                            tint = if (selected) palette.accent else palette.secondary,
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
            }
            // weight(1f) gives the content whatever width remains after the check slot. When the
            // slot appears, the content narrows instead of overflowing the row.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // While active, the content's own semantics are hidden; the tap
                // layer carries the row's label instead.
                Box(if (active) Modifier.clearAndSetSemantics { } else Modifier) { content() }
            }
        }
        // The tap layer is declared after the Row, so it draws above it, and matchParentSize makes
        // it cover the whole Box. Taps aimed at links or buttons inside the content therefore
        // reach onToggle instead. An active but disabled row gets no layer, so it neither reacts
        // to taps nor announces a label.
        if (active && enabled) {
            // With indication set to null, no ripple is drawn on toggle. The interaction source is
            // remembered across recompositions.
            val source = remember { MutableInteractionSource() }
            Box(
                Modifier.matchParentSize()
                    .clickable(interactionSource = source, indication = null, onClick = onToggle)
                    .semantics(mergeDescendants = false) {
                        // Exposing the label and the selected state here gives screen readers one
                        // description per row in place of the hidden content semantics.
                        contentDescription = label
                        this.selected = selected
                    },
            )
        }
    }
}

/**
 * Toolbar shown while messages are selected: the count, forward, delete and
 * cancel. While [busy], a progress indicator replaces forward and delete and
 * cancel is disabled.
 */
@Composable
fun MessageSelectionBar(
    count: Int,
    canDelete: Boolean,
    canForward: Boolean,
    busy: Boolean,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    onForward: () -> Unit,
) {
    val palette = LocalPalette.current
    // Outer padding comes before background, so the card sits 12dp in from the screen edges. The
    // inner padding is 14dp at the start but only 4dp at the end, because the trailing buttons
    // bring their own 44dp touch area.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(palette.card, RoundedCornerShape(22.dp))
            .border(0.75.dp, palette.text.copy(alpha = 0.1f), RoundedCornerShape(22.dp))
            .padding(start = 14.dp, end = 4.dp)
            .heightIn(min = 52.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the count take the free space and push the buttons to the end, while
        // maxLines 1 stops a long label from growing the bar's height.
        Text(
            "Выбрано: $count",
            color = palette.text,
            fontSize = 14.sp,
            maxLines = 1,
            modifier = Modifier.weight(1f).testTag("selection.count"),
        )
        if (busy) {
            // Padding of 12dp around a 20dp indicator makes it 44dp wide, the width of one
            // IconButton. It stands in for the two 44dp action buttons.
            CircularProgressIndicator(Modifier.padding(12.dp).size(20.dp), strokeWidth = 2.dp)
        } else {
            IconButton(
                onClick = onForward,
                modifier = Modifier.size(44.dp).testTag("selection.forward"),
                enabled = canForward,
            ) {
                // The explicit tint replaces the colour IconButton would supply for its enabled
                // state, so dimming is done here from canForward.
                Icon(
                    Icons.AutoMirrored.Outlined.Forward,
                    contentDescription = "Переслать выбранные сообщения",
                    tint = if (canForward) palette.text else palette.secondary,
                )
            }
            IconButton(
                onClick = onDelete,
                modifier = Modifier.size(44.dp).testTag("selection.delete"),
                enabled = canDelete,
            ) {
                // As with forward, the tint is chosen from canDelete because an explicit tint
                // ignores the button's own disabled colour.
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = "Удалить выбранные сообщения",
                    tint = if (canDelete) palette.text else palette.secondary,
                )
            }
        }
        // Cancel is shown in both states and is disabled only while busy, so the selection cannot
        // be cleared while the running action is in progress.
        IconButton(
            onClick = onCancel,
            modifier = Modifier.size(44.dp).testTag("selection.cancel"),
            enabled = !busy,
        ) {
            Icon(Icons.Outlined.Close, contentDescription = "Отменить выделение", tint = palette.text)
        }
    }
}
