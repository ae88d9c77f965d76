/*
 * Shows a team-wide switch for splitting chats among staff, with fixed explanatory text below it.
 * The switch reflects s.settings.distribution. On tap it sends the new value through vm.team under
 * the "chat_distribution" key inside vm.launch, and the caller's teamBusy flag disables it until
 * that request ends.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.team

/**
 * Распределение чатов между сотрудниками: тумблер и пояснение под ним.
 *
 * Действует для всей команды во всех каналах.
 */
@Composable
internal fun ColumnScope.ChatDistributionSection(
    s: AppState,
    vm: TeldalioViewModel,
    teamBusy: MutableState<Boolean>
) {
    // The switch shows only what s holds; the tapped value v is sent onward, not stored here.
    val distribution = s.settings.distribution
    SettingToggle(
        title = "Распределять чаты между сотрудниками",
        checked = distribution,
        enabled = !teamBusy.value,
        onToggle = { v ->
            vm.launch {
                // Raised first so that recomposition disables the switch and no overlapping
                // request can start.
                teamBusy.value = true
                // finally clears the flag even when vm.team throws, so the switch does not stay
                // locked.
                try { vm.team("chat_distribution", v) } finally { teamBusy.value = false }
            }
        }
    )
    // The tag lets UI tests find this text, and the bottom padding separates it from the next
    // item.
    Text(
        "Сотрудники видят свои чаты и обращения с тегом «Неразобранное». Когда сотрудник принимает чат, он становится ответственным за него. Администратор видит, кто ведёт каждый диалог.\n\nТег «Неразобранное» и имя ответственного меняются автоматически — убрать их вручную нельзя.\n\nДействует для всей команды во всех каналах.",
        color = LocalPalette.current.secondary,
        fontSize = 13.sp,
        lineHeight = 17.sp,
        modifier = Modifier.padding(bottom = 14.dp).testTag("chat-distribution-description")
    )
}
