/*
 * Shows a team-wide switch that puts the employee's name before outgoing messages and file
 * captions, with its checked state taken from s.settings.printName. Taps go through vm.team with
 * the "outgoing_print_name" key, and the caller's teamBusy flag disables the switch while the
 * request runs.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.team

/**
 * Подпись автора (имя сотрудника) перед сообщением/подписью к файлу.
 *
 * Действует для всей команды.
 */
@Composable
internal fun ColumnScope.PrintNameSection(
    s: AppState,
    vm: TeldalioViewModel,
    teamBusy: MutableState<Boolean>
) {
    val printName = s.settings.printName
    SettingToggle(
        title = "Добавлять имя сотрудника в сообщения",
        checked = printName,
        description = "Добавляет имя сотрудника перед сообщением или подписью к файлу. Например: «Анна: Здравствуйте!»\n\nДействует для всей команды.",
        enabled = !teamBusy.value,
        onToggle = { v ->
            vm.launch {
                teamBusy.value = true
                // finally resets the flag even if vm.team throws.
                try { vm.team("outgoing_print_name", v) } finally { teamBusy.value = false }
            }
        }
    )
}
