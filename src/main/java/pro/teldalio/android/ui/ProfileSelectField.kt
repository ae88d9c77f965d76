/*
 * Shows a labelled field with the profile whose uuid equals `selected`, and opens a full-screen
 * sheet with a searchable list to choose another. Tapping the field clears the query and sets the
 * local `expanded` flag. Choosing a row reports its uuid through `onSelect` and closes the sheet.
 * The selection is not stored here: the caller owns `selected` and must pass the new value back
 * before the field text and check mark change.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.Profile

@Composable
fun ProfileSelectField(profiles: List<Profile>, selected: String, onSelect: (String) -> Unit, enabled: Boolean = true) {
    // Held with `remember` rather than `rememberSaveable`, so an open sheet is not restored after
    // recreation. The saved query does survive, but each open clears it.
    var expanded by remember { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    val p = LocalPalette.current
    // Null when no profile has the `selected` uuid. The field then shows the placeholder, with no
    // icon and no subtitle line.
    val current = profiles.firstOrNull { it.uuid == selected }
    Column {
        Text("Профиль", color = p.secondary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        // When `enabled` is false the row only displays the current profile and cannot open the
        // sheet.
        Row(Modifier.fillMaxWidth().border(1.dp, p.separator, RoundedCornerShape(12.dp)).background(p.input.copy(alpha = .45f), RoundedCornerShape(12.dp)).clickable(enabled = enabled, role = Role.Button) { query = ""; expanded = true }.semantics { contentDescription = "Выбрать профиль" }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (current != null) PlatformIcon(current.channel, 24.dp)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(current?.name ?: "Выберите профиль", maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // A blank phone falls back to the uuid, so the subtitle reads as the channel
                // label, a dot, then the phone or the uuid.
                if (current != null) Text(listOf(current.channel.label, current.phone.ifBlank { current.uuid }).joinToString(" · "), color = p.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
            }
            Icon(Icons.Outlined.UnfoldMore, null, tint = p.secondary, modifier = Modifier.size(20.dp))
        }
    }
    if (expanded) FullSheet("Выбор профиля", { expanded = false }) {
        SearchField(query, { query = it }, "Имя, телефон или ID", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
        // Keyed on `profiles` and `query`, so filtering reruns only when either changes. The
        // trimmed query is matched case-insensitively against the name, phone, uuid and channel
        // label joined by spaces. A query containing a space can therefore match across two
        // fields, such as the end of the name and the start of the phone.
        val filtered = remember(profiles, query) { val q = query.trim(); profiles.filter { q.isEmpty() || "${it.name} ${it.phone} ${it.uuid} ${it.channel.label}".contains(q, ignoreCase = true) } }
        Text("Найдено: ${filtered.size}", color = p.secondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
            // The empty state is an item of the same list, so the search field and the zero count
            // stay visible above it.
            if (filtered.isEmpty()) item { EmptyState("Профили не найдены", fillContent = false) }
            // Using uuids as keys keeps row identity as the filter changes. Keys must be unique,
            // so two profiles with the same uuid would make the list fail.
            items(filtered, key = { it.uuid }) { profile ->
                Row(Modifier.fillMaxWidth().background(if (profile.uuid == selected) LocalPalette.current.accent.copy(.07f) else p.background, RoundedCornerShape(12.dp)).selectable(profile.uuid == selected, onClick = { onSelect(profile.uuid); expanded = false }, role = Role.RadioButton).padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    PlatformIcon(profile.channel, 26.dp)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(profile.name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(listOf(profile.channel.label, profile.phone.ifBlank { profile.uuid }).joinToString(" · "), color = p.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                    }
                    // The check mark follows the caller's `selected`. Tapping the row that is
                    // already selected still calls `onSelect` and closes the sheet.
                    if (profile.uuid == selected) Icon(Icons.Outlined.CheckCircle, "Выбран", tint = LocalPalette.current.accent, modifier = Modifier.size(21.dp))
                }
            }
        }
    }
}
