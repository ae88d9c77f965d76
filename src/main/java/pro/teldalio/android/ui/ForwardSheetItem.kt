/*
 * Draws one row of a lazy list for a room, and the caller owns all the state it uses. Tapping the
 * row or ticking the box edits the shared selection map, keyed by room key, which every other row
 * and the caller see. The busy flag and the attempted set only lock the row, and failures and sent
 * only label it.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.Room

/**
 * Строка выбора чата в списке пересылки: чекбокс, аватар, название
 * и состояние пересылки по этому чату (ошибка или «Переслано»).
 * Пока идёт отправка или чат уже обработан, строка заблокирована.
 */
internal class ForwardSheetItem(
    private val items: List<Room>,
    private val busy: MutableState<Boolean>,
    private val attempted: MutableState<Set<String>>,
    private val selected: MutableState<Map<String, Room>>,
    private val failures: MutableState<Map<String, String>>,
    private val sent: MutableState<Set<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val r = items[index]
        // The row and its checkbox are locked while the whole sheet is busy, or once this room's
        // key is in attempted, even if nothing is being sent.
        val locked = busy.value || r.key in attempted.value
        // Because onClick reads selected.value when it runs, the toggle works on the current map
        // and not on one caught when the lambda was made.
        val onClick: () -> Unit = remember(r) {
            {
                selected.value =
                    if (r.key in selected.value) selected.value - r.key else selected.value + (r.key to r)
            }
        }
        // Unlike onClick, this sets membership from checked: true adds or replaces key to room,
        // and false removes it, which does nothing if the key is absent.
        val onCheck: (Boolean) -> Unit = remember(r) {
            { checked ->
                selected.value = if (checked) selected.value + (r.key to r) else selected.value - r.key
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !locked, onClick = onClick)
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = r.key in selected.value, onCheckedChange = onCheck, enabled = !locked)
            Avatar(r, size = 36.dp)
            Column(Modifier.padding(start = 8.dp).weight(1f)) {
                Text(r.name)
                // An error line shows only when failures holds this room's key.
                failures.value[r.key]?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
                // Sent and failures are checked separately, so if both hold the key, both lines
                // show.
                if (r.key in sent.value) Text("Переслано", color = BrandGreen, fontSize = 12.sp)
            }
        }
    }
}
