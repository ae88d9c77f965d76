/*
 * Builds the account rows of a settings column from the current AppState: an impersonation row for
 * superusers only, a return row while an origin account is set, and a logout row. The
 * impersonation and logout rows only set the caller's MutableState flags to true, leaving the
 * caller to act on them, while the return row calls vm.returnToOrigin directly.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.returnToOrigin

// Account section rows: impersonation (superusers only), return to the origin account, logout.
@Composable
internal fun ColumnScope.AccountSection(
    s: AppState,
    vm: TeldalioViewModel,
    impersonate: MutableState<Boolean>,
    logout: MutableState<Boolean>,
) {
    if (s.account.superuser) {
        val impersonateClick = remember { { impersonate.value = true } }
        ActionRow(
            title = "Войти по ID пользователя",
            onClick = impersonateClick,
            subtitle = "Только для администратора. Открывает кабинет другого пользователя по его ID.",
            icon = Icons.Outlined.AdminPanelSettings
        )
    }
    val origin = s.origin
    if (origin != null) {
        // An empty origin name falls back to the id, so an id of 42 yields a label ending in 42.
        val returnLabel = when {
            origin.name.isNotEmpty() -> "Вернуться в кабинет ${origin.name}"
            else -> "Вернуться в кабинет ${origin.id}"
        }
        // Keyed on vm, so a new view model gets a fresh click lambda rather than the first one.
        val returnClick = remember(vm) { { vm.returnToOrigin() } }
        ActionRow(title = returnLabel, onClick = returnClick)
    }
    val logoutClick = remember { { logout.value = true } }
    ActionRow(title = "Выйти", onClick = logoutClick, tint = MaterialTheme.colorScheme.error)
}
