/*
 * Renders the chat list's filter tags and decides between two layouts by estimating the chips'
 * total width against the enclosing box's maximum width. Selected tags are measured in semibold
 * and others in normal weight. When the estimate overflows, a control flips the shared expanded
 * state, switching between a horizontally scrolling strip and a wrapping FlowRow. Both layouts
 * draw the same chips through chatListFilterChips, and each change in overflow is passed to
 * chatListFilterOverflowEffect together with the expanded state.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.Tag
import kotlin.math.max

@Composable
/**
 * Полоса тегов фильтра: если теги не помещаются по ширине, показывается кнопка,
 * переключающая прокручиваемую полосу и развёрнутый FlowRow.
 */
private fun BoxWithConstraintsScope.ChatListFilterTagsContent(
    gap: Dp,
    tags: List<Tag>,
    selected: Set<String>,
    measurer: TextMeasurer,
    expanded: MutableState<Boolean>,
    hasPinned: Boolean,
    palette: Palette,
    onToggle: (String) -> Unit,
    tagScroll: ScrollState
) {
    // Density converts the dp padding and gap to pixels so they can be added to measured text
    // widths.
    val density = LocalDensity.current
    // Ширина каждого чипа (текст + 22.dp отступов) ограничена шириной панели
    val estimatedContentWidth =
        tags.sumOf { tag ->
            val weight = if (tag.id in selected) FontWeight.SemiBold else FontWeight.Normal
            (measurer.measure(
                AnnotatedString(tag.name),
                TextStyle(fontSize = 12.sp, fontWeight = weight)
            ).size.width + with(density) { 22.dp.roundToPx() })
                .coerceAtMost(constraints.maxWidth)
        } + max(0, tags.size - 1) * with(density) { gap.roundToPx() }
    // A one-pixel tolerance is allowed: with chips of 100, 120 and 80 px and a 10 px gap, the
    // estimate is 300 + 2 * 10 = 320, which counts as overflow at a maxWidth of 318 but not at
    // 319.
    val panelOverflow = estimatedContentWidth > constraints.maxWidth + 1
    // Keyed on panelOverflow, so the effect restarts only when the overflow verdict flips, not on
    // every recomposition.
    LaunchedEffect(panelOverflow) {
        chatListFilterOverflowEffect(panelOverflow, expanded)
    }
    @Composable
    fun Chips() {
        chatListFilterChips(tags, selected, hasPinned, palette, onToggle)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(gap)
    ) {
        // With no tags the estimate is 0, so panelOverflow is false and the expand control is not
        // shown either.
        if (tags.isEmpty()) {
            Text(
                "Теги пока не добавлены",
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                color = palette.secondary,
                fontSize = 12.sp
            )
        } else if (panelOverflow && expanded.value) {
            // Requires overflow as well as expanded, so if overflow disappears while expanded is
            // still true, the scrolling strip is shown instead.
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalArrangement = Arrangement.spacedBy(gap)
            ) { Chips() }
        } else {
            // The scroll state comes from the caller, so the strip's scroll position is held
            // outside this composable.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .testTag("chatList.tagStrip")
                    .tagScrollFades(tagScroll)
                    .horizontalScroll(tagScroll),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically
            ) { Chips() }
        }
        // The control appears only on overflow, matching the only case in which the FlowRow branch
        // can be reached.
        if (panelOverflow) {
            FilterPanelControl(
                label = if (expanded.value) "Свернуть теги" else "Развернуть все теги",
                onClick = { expanded.value = !expanded.value },
                modifier = Modifier.testTag("chatList.expandTags"),
                content = { chatListFilterControlContent(palette, expanded) }
            )
        }
    }
}
