/*
 * Draws one row of a lazy tag list in one of two modes, chosen by managementOnly. In management
 * mode a click on the row opens the tag for editing. Otherwise the row toggles the tag through the
 * shared ids set, and selected tags show a checked box and an accent-tinted background. The caller
 * holds the ids, busy and editor states, and every row shares them; while busy is true, each
 * control in the row is disabled.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.Tag

/**
 * One instance serves all rows, and items is indexed by the position the lazy list passes in.
 */
internal class TagsSheetItemContent(
    private val items: List<Tag>,
    private val managementOnly: Boolean,
    private val palette: Palette,
    private val ids: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val editor: MutableState<Tag?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        it: Int,
    ) {
        // it must be a valid index into items, or the lookup throws.
        val tag = items[it]
        val tint = tagTint(tag.color)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (!managementOnly && tag.id in ids.value) {
                        // Мягкое выделение уже помеченных — лёгкий акцентный фон карточки.
                        LocalPalette.current.accent.copy(alpha = 0.08f)
                    } else {
                        // Unselected tags, and every tag in management mode, use the plain card
                        // colour.
                        palette.card
                    },
                    RoundedCornerShape(12.dp),
                )
                .then(
                    if (managementOnly) {
                        // remember(tag) keeps the same handler instance across recompositions and
                        // builds a new one only when the tag changes.
                        Modifier.clickable(
                            enabled = !busy.value,
                            onClick = remember(tag) { TagsSheetEditClick(tag, editor) },
                        )
                    } else {
                        // Role.Checkbox lets accessibility services announce the whole row as a
                        // checkbox with its selected state.
                        Modifier.toggleable(
                            value = tag.id in ids.value,
                            enabled = !busy.value,
                            role = Role.Checkbox,
                            onValueChange = remember(tag) { TagsSheetToggle(tag, ids) },
                        )
                    },
                )
                .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!managementOnly) {
                // With onCheckedChange null, the checkbox only shows the state, and taps are
                // handled by the row's toggleable.
                Checkbox(
                    checked = tag.id in ids.value,
                    onCheckedChange = null,
                    enabled = !busy.value,
                )
            }
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(tint, CircleShape),
            )
            // weight(1f) gives the name all the width left after the dot and the glyph, which
            // keeps the glyph at the row's end; longer names are cut after two lines with an
            // ellipsis.
            Text(
                text = tag.name,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The edit glyph appears in both modes and uses the same edit handler as the
            // management-mode row click.
            Glyph(
                Icons.Outlined.Edit,
                "Изменить тег ${tag.name}",
                remember(tag) { TagsSheetEditClick(tag, editor) },
                tint = palette.secondary,
                enabled = !busy.value,
            )
        }
    }
}
