/*
 * Builds the profile list UI: a lazy list of selectable profile rows and a summary row of the
 * active profiles. ProfileRowContent adds one ProfileRow per profile to a lazy list. Selection
 * lives in a caller-owned MutableState holding a set of uuids, and each row's mark is derived from
 * membership in that set. ProfileRow only draws the row and reports taps, and ProfilesSection
 * summarizes AppState through ActionRow.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.Profile

private fun LazyListScope.ProfileRowContent(
    items: List<Profile>,
    busy: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
) {
    // Each profile becomes one lazy item, and its checked state is recomputed from the shared uuid
    // set on every recomposition.
    items(items) { item ->
        // Toggles the profile's selection
        val onTap = remember(item) {
            {
                // The set is replaced with a new one rather than mutated, and that assignment is
                // what lets Compose see the change; for example {a, b} with b tapped becomes {a},
                // and with c tapped becomes {a, b, c}.
                selected.value = if (item.uuid in selected.value) {
                    selected.value - item.uuid
                } else {
                    selected.value + item.uuid
                }
            }
        }
        // Rows stop responding to taps while busy is true, so the selection cannot change during
        // that time.
        ProfileRow(item, item.uuid in selected.value, !busy.value, onTap)
    }
}

/** One profile with its channel and a selection mark; a tap toggles it. */
@Composable
fun ProfileRow(item: Profile, isSelected: Boolean, enabled: Boolean, onTap: () -> Unit) {
    val p = LocalPalette.current
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(p.card)
                .clickable(enabled = enabled, onClick = onTap)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(p.grouped, RoundedCornerShape(12.dp)),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) { PlatformIcon(item.channel, 28.dp) }
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(item.name, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The channel label comes first, and the phone is added only when it is non-empty;
                // for example label "X" with phone "123" gives "X · 123", and with an empty phone
                // it gives just "X".
                val sub = item.channel.label + (
                    item.phone.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""
                )
                Text(sub, color = p.secondary, fontSize = 12.sp)
            }
            Icon(
                imageVector = if (isSelected) {
                    Icons.Outlined.CheckCircle
                } else {
                    Icons.Outlined.RadioButtonUnchecked
                },
                contentDescription = if (isSelected) "Выбран" else "Не выбран",
                tint = if (isSelected) p.accent else p.secondary,
                modifier = Modifier.size(25.dp),
            )
        }
        // The divider sits under the row in the same Column, on the card background so it shows no
        // gap, inset 68dp at the start and 16dp at the end.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .background(p.card)
                .padding(start = 68.dp, end = 16.dp),
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) { DividerLine() }
    }
}

/** The active profiles; a tap opens the profiles screen. */
@Composable
internal fun ColumnScope.ProfilesSection(open: () -> Unit, s: AppState) {
    // The count before "из" is the size of activeIds, while the subtitle lists only profiles whose
    // uuid is in that set, so an id with no matching profile raises the count but adds no name.
    ActionRow(
        title = "Активные профили: ${s.activeIds.size} из ${s.profiles.size}",
        onClick = open,
        subtitle = s.profiles.filter { it.uuid in s.activeIds }.joinToString { it.name }.ifEmpty { null },
        icon = Icons.Outlined.Groups,
    )
}
