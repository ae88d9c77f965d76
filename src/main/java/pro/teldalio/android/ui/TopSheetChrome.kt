/*
 * Lays out a full sheet's header row: a close control at the start, a single-line title in the
 * middle, then the caller's actions at the end. Each time the row is measured it reports through
 * onHeaderHeight how far its height goes past the 56dp bar, so the caller can place content below
 * the extra part.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The header of a full sheet: close, the title and the sheet's actions; it reports the height of what it adds below the bar. */
@Composable
fun TopSheetChrome(
    closeLabel: String?,
    onClose: () -> Unit,
    onHeaderHeight: (Int) -> Unit,
    actions: @Composable RowScope.() -> Unit,
    title: String,
    centerTitle: Boolean,
    glassTitle: Boolean,
) {
    val p = LocalPalette.current
    // The bar height in whole pixels. The reported value is the row height minus this, floored at
    // 0. At density 2 the bar is 112 px, so a 140 px row reports 28 and a 112 px row reports 0.
    val bar = with(LocalDensity.current) { 56.dp.roundToPx() }
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (glassTitle) Modifier.frostedBar() else Modifier)
            .heightIn(min = 56.dp)
            .padding(horizontal = 8.dp)
            .onSizeChanged { onHeaderHeight((it.height - bar).coerceAtLeast(0)) }
            .testTag("sheet.header"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A text button is used when a close label is given; with a null label a frosted close
        // icon takes its place.
        if (closeLabel != null) {
            TextButton(onClose, colors = neutralTextButtonColors()) { Text(closeLabel) }
        } else {
            Box(Modifier.frostedControl(22.dp)) { Glyph(Icons.Outlined.Close, "Закрыть", onClose) }
        }
        // Weight 1f gives the title all the width that the close control and actions leave free,
        // which keeps the actions at the end. A long title stays on one line and ends in an
        // ellipsis.
        Text(
            title,
            Modifier.weight(1f),
            color = p.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = if (centerTitle) TextAlign.Center else TextAlign.Start,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}
