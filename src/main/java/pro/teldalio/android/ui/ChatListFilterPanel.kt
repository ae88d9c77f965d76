/*
 * Builds the header above a chat list: a row that opens the chat archive, and a filter panel with
 * a profile link, a read-all button, a tag-management control and toggleable tag chips. One text
 * measurer sets the layout before drawing. It decides whether the profile label and title share a
 * line, and whether the tags fit on one line. When they do not, a toggle switches between a
 * scrolling row with faded edges and a wrapping FlowRow. The panel keeps only its expanded flag,
 * scroll position and a lingering loading flag. Tag selection belongs to the caller and is
 * reported as tag ids through onToggle.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pro.teldalio.android.data.Tag
import kotlin.math.min

/**
 * The background is applied before any padding, so the pinned or plain color spans the full width.
 * The clip and clickable come after the outer padding, so the ripple is rounded and inset. The
 * minimum height and inner padding come last, so the tap target includes the inner padding.
 */
@Composable
fun ChatArchiveEntry(open: () -> Unit, hasPinned: Boolean = false) {
    val p = LocalPalette.current
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (hasPinned) p.pinned else p.background)
            .padding(top = 4.dp).padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(12.dp)).clickable(onClick = open)
            .heightIn(min = 40.dp).padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("chatList.archive"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Outlined.Inventory2, null, Modifier.size(18.dp), tint = p.secondary)
        // The weight pushes the arrow to the far end of the row.
        Text("Архив чатов", color = p.secondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(16.dp), tint = p.secondary)
    }
}

/**
 * A chip shows as checked when its tag id is in selected. When onProfiles is null, the profile
 * link cannot be clicked, its title turns secondary and it loses its underline.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatListFilterPanel(
    tags: List<Tag>,
    selected: Set<String>,
    readingAll: Boolean,
    canReadAll: Boolean,
    onReadAll: () -> Unit,
    onManage: () -> Unit,
    onToggle: (String) -> Unit,
    profileTitle: String = "Выбрать профили",
    onProfiles: (() -> Unit)? = null,
    hasPinned: Boolean = false,
    loading: Boolean = false,
) {
    val p = LocalPalette.current
    // This has an effect only while the tags overflow. It is held with remember, so it resets when
    // the composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    val tagScroll = rememberScrollState()
    val measurer = rememberTextMeasurer()
    val gap = 6.dp
    // The bar appears as soon as loading turns true and hides 180 ms after it turns false. If
    // loading turns true again within those 180 ms, the effect restarts and cancels the delay, so
    // the bar never flickers off. If loading starts false, nothing is shown.
    var showsLoading by remember { mutableStateOf(false) }
    LaunchedEffect(loading) {
        if (loading) showsLoading = true else if (showsLoading) { delay(180); showsLoading = false }
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The constraints here are the width left after the read-all button and spacer.
                // The measurement below is compared against them.
                BoxWithConstraints(Modifier.weight(1f).heightIn(min = 36.dp)) {
                    val profileLink = Modifier.clip(RoundedCornerShape(6.dp))
                        .clickable(enabled = onProfiles != null, role = Role.Button) { onProfiles?.invoke() }
                        .semantics { contentDescription = "Показать чаты: $profileTitle" }
                        .testTag("chatList.profileFilter")
                    // This style must match the 12sp Text below, and the 4dp added to needed
                    // matches the row's spacedBy(4.dp). Otherwise the inline or stacked choice
                    // would differ from what is drawn. For example, a label of 90px plus a title
                    // of 120px plus a 4dp gap of 11px gives 221px, so at a maxWidth of 220px the
                    // stacked Column is used.
                    val st = TextStyle(fontSize = 12.sp)
                    val density = LocalDensity.current
                    // Label and title on one line if they fit, otherwise stacked.
                    val needed = measurer.measure(AnnotatedString("Показать чаты:"), st).size.width +
                        measurer.measure(AnnotatedString(profileTitle), st).size.width + with(density) { 4.dp.roundToPx() }
                    // The accent color marks the title as a link only when a profile handler
                    // exists.
                    val nameColor = if (onProfiles != null) p.accent else p.secondary
                    // In the inline layout only the title can ellipsize, because the label was
                    // counted at full width.
                    if (needed <= constraints.maxWidth) Row(
                        profileLink.align(Alignment.CenterStart),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Показать чаты:", color = p.secondary, fontSize = 12.sp, maxLines = 1)
                        Text(
                            profileTitle,
                            Modifier.filterLinkUnderline(nameColor, onProfiles != null),
                            color = nameColor,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    else Column(profileLink.align(Alignment.CenterStart), verticalArrangement = Arrangement.spacedBy(1.dp),
                        horizontalAlignment = Alignment.Start) {
                        // In the stacked layout each line ellipsizes on its own if the space is
                        // narrower than even one of them.
                        Text("Показать чаты:", color = p.secondary, fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Text(
                            profileTitle,
                            Modifier.filterLinkUnderline(nameColor, onProfiles != null),
                            color = nameColor,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // The button is disabled while a read-all is running or when the caller disallows
                // it. Disabled content drops to 40% alpha of the accent.
                TextButton(
                    onClick = onReadAll, modifier = Modifier.heightIn(min = 36.dp).testTag("chatList.readAll"),
                    enabled = !readingAll && canReadAll,
                    colors = ButtonDefaults.textButtonColors(contentColor = p.accent, disabledContentColor = p.accent.copy(alpha = 0.4f)),
                    contentPadding = PaddingValues(horizontal = 9.dp, vertical = 4.dp),
                ) {
                    // The spinner shows only while readingAll is true. At that time the button is
                    // also disabled, so onReadAll cannot fire again.
                    if (readingAll) { CircularProgressIndicator(Modifier.size(14.dp), color = p.accent, strokeWidth = 2.dp); Spacer(Modifier.width(7.dp)) }
                    // LocalContentColor here is the color TextButton supplies, so the dashed
                    // underline fades along with the text when disabled.
                    Text(
                        "Прочитать все чаты",
                        Modifier.filterLinkUnderline(LocalContentColor.current),
                        fontSize = 12.sp,
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                FilterPanelControl("Управление тегами", onManage, Modifier.testTag("chatList.manageTags")) { Icon(Icons.Outlined.Sell, null, Modifier.size(17.dp), tint = p.text) }
                BoxWithConstraints(Modifier.weight(1f)) {
                    // This matches the archive entry's background. Chips composite their
                    // translucent tint over it to get an opaque fill.
                    val base = if (hasPinned) p.pinned else p.background
                    // The SemiBold weight matches a selected chip. Every tag is measured in this
                    // style, including tags drawn in the Normal weight.
                    val chipStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Width of all tags in a single line, chip padding and gaps included.
                    val lineWidth = tags.sumOf { measurer.measure(AnnotatedString(it.name), chipStyle).size.width } +
                        with(LocalDensity.current) { (24.dp * tags.size + gap * (tags.size - 1).coerceAtLeast(0)).roundToPx() }
                    // For example, three tags measuring 60, 80 and 100px at density 2 give 240 +
                    // (3×24dp + 2×6dp)×2 = 408px, which overflows a maxWidth of 400px. With no
                    // tags, the sum and the gap count are both zero, so nothing overflows. The
                    // width tested includes the space the toggle later takes.
                    val overflows = lineWidth > constraints.maxWidth
                    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                        // The FlowRow needs both flags. If the tags shrink enough to fit, expanded
                        // stays true but the scrolling row returns and the toggle is hidden.
                        if (expanded && overflows) FlowRow(
                            Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(gap),
                            verticalArrangement = Arrangement.spacedBy(gap),
                        ) {
                            // Chips only report the tapped id. selected changes only when the
                            // caller passes a new set.
                            tags.forEach { tag -> FilterTag(tag, tag.id in selected, base) { onToggle(tag.id) } }
                        }
                        else Row(
                            Modifier.weight(1f).tagScrollFades(tagScroll).horizontalScroll(tagScroll),
                            horizontalArrangement = Arrangement.spacedBy(gap),
                        ) {
                            // In this row, tagScrollFades is placed before horizontalScroll. That
                            // way the fades sit on the fixed viewport edges instead of scrolling
                            // away with the chips.
                            tags.forEach { tag -> FilterTag(tag, tag.id in selected, base) { onToggle(tag.id) } }
                        }
                        // The toggle exists only while the tags overflow. Its label doubles as the
                        // content description through FilterPanelControl.
                        if (overflows) FilterPanelControl(if (expanded) "Свернуть теги" else "Все теги", { expanded = !expanded }) {
                            // Rotating the right arrow by 90° points it down for "show all", and
                            // by -90° points it up for "collapse".
                            Icon(
                                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                                null,
                                Modifier.size(17.dp).rotate(if (expanded) -90f else 90f),
                                tint = p.text,
                            )
                        }
                    }
                }
            }
        }
        // The 2dp bar is overlaid at the bottom of the Box, in the Column's 2dp bottom padding. It
        // does not push the content down.
        if (showsLoading) LinearProgressIndicator(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .padding(horizontal = 12.dp).height(2.dp).testTag("chatList.tagLoading"),
            color = p.accent, trackColor = p.accent.copy(alpha = 0.15f))
    }
}

/**
 * Fill alpha is 0.28 when selected and 0.08 when not. Border alpha is 1 when selected and 0.6 when
 * not. The text uses the palette text color when selected and the tag tint otherwise. toggleable
 * passes the new state, which is ignored, so the caller's onToggle decides the result.
 */
@Composable
private fun FilterTag(tag: Tag, selected: Boolean, base: Color, onClick: () -> Unit) {
    val color = tagTint(tag.color)
    Text(tag.name, Modifier.clip(RoundedCornerShape(18.dp))
        .background(color.copy(alpha = if (selected) .28f else .08f).compositeOver(base))
        .border(1.dp, color.copy(alpha = if (selected) 1f else .6f), RoundedCornerShape(18.dp))
        .toggleable(selected, role = Role.Checkbox) { onClick() }.heightIn(min = 32.dp)
        .padding(horizontal = 11.dp, vertical = 8.dp).testTag("chatList.filterTag.${tag.id}"), if (selected) LocalPalette.current.text else color, 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

/**
 * This draws a 32dp circular button whose label exists only as its content description. Callers
 * pass icons with a null description, so the label is what accessibility services read.
 */
@Composable
private fun FilterPanelControl(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: @Composable () -> Unit) {
    Box(modifier.size(32.dp).clip(CircleShape).frostedControl(16.dp).clickable(onClick = onClick).semantics { contentDescription = label }, contentAlignment = Alignment.Center) {
        icon()
    }
}

/**
 * Offscreen compositing makes the DstIn blend mask only this layer's own pixels. The fade width is
 * 16dp, capped at half the width so the two fades never overlap. For example, a 20dp-wide row gets
 * 10dp fades. Each edge fades only while content can scroll past it.
 */
private fun Modifier.tagScrollFades(scroll: ScrollState): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent { drawContent(); val fade = min(16.dp.toPx(), size.width / 2)
        // With DstIn, the drawn content keeps alpha scaled by the gradient. The content is fully
        // hidden at the left edge and fully shown at the fade's end.
        if (fade > 0f && scroll.canScrollBackward) drawRect(Brush.horizontalGradient(listOf(Color.Transparent, Color.Black), 0f, fade), size = Size(fade, size.height), blendMode = BlendMode.DstIn)
        // s is the x where the right-hand fade strip starts, so the strip ends exactly at the
        // right edge.
        if (fade > 0f && scroll.canScrollForward) { val s = size.width - fade; drawRect(Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), s, size.width), topLeft = Offset(s, 0f), size = Size(fade, size.height), blendMode = BlendMode.DstIn) } }

/**
 * The 2dp bottom padding is always added, even when enabled is false. This keeps the text the same
 * height whether or not the underline is drawn.
 */
private fun Modifier.filterLinkUnderline(color: Color, enabled: Boolean = true): Modifier =
    padding(bottom = 2.dp).drawWithContent { drawContent(); if (enabled) {
        val stroke = 1.dp.toPx()
        // The dash pattern is one stroke width on and two stroke widths off, drawn along the
        // bottom edge of the padded box.
        drawLine(color, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(stroke, stroke * 2f)))
    } }
