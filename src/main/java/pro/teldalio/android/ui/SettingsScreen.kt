/*
 * Builds the settings screen as a scrollable column of titled sections under a header that
 * overlays it. The wallpaper sheet, logout confirmation and impersonation dialog are drawn outside
 * that layout. Five boolean flags are remembered once per screen and handed to the section
 * composables. The screen reads three of them after the layout to decide which sheet or dialog to
 * show. The header's measured height is fed back as the column's top padding, so the first section
 * starts below it. The rest of the file holds read/write helpers for state values, a
 * close-or-discard check, and wrappers that call the screens and dialog again.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel

/**
 * `back` is passed only to the header and `profiles` only to the profiles section. `s` and `vm` go
 * to most sections.
 */
@Composable
fun SettingsScreen(s: AppState, vm: TeldalioViewModel, back: () -> Unit, profiles: () -> Unit) {
    val context = LocalContext.current
    // When this is true, the wallpaper sheet is shown below. The sheet's close callback sets it
    // back to false.
    val wallpaper = remember { mutableStateOf(false) }
    // Only ChatsSection receives this flag, so only that section can read or change it here.
    val deletedContentBusy = remember { mutableStateOf(false) }
    val impersonate = remember { mutableStateOf(false) }
    val logout = remember { mutableStateOf(false) }
    // Both admin-only sections get this same state object, so each one sees the busy flag the
    // other sets.
    val teamBusy = remember { mutableStateOf(false) }

    // Used inside onSizeChanged to turn the header's measured pixel height into dp.
    val density = LocalDensity.current
    // The header overlays the list; its measured height becomes the list's top padding.
    var headerHeight by remember { mutableStateOf(56.dp) }

    ChromeBackdropHost(background = LocalPalette.current.grouped) {
        Box(Modifier.fillMaxSize().background(LocalPalette.current.grouped).chromeBackdropSource()) {
            // The top padding follows headerHeight. It is 56.dp until the header is first
            // measured, and it changes again on each resize.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = headerHeight, bottom = 32.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Section("Внешний вид") {
                    ThemeSection(s, vm, wallpaper).run { Content() }
                }
                Section("Профили") {
                    ProfilesSection(profiles, s)
                }
                Section("Чаты") {
                    ChatsSection(s, vm, deletedContentBusy).run { invoke() }
                }
                // The team-messages and chat-distribution sections are added only when the
                // settings mark the user as admin. Otherwise they are left out of the column
                // completely.
                if (s.settings.admin) {
                    Section("Сообщения команды") {
                        PrintNameSection(s, vm, teamBusy)
                    }
                    Section("Распределение чатов") {
                        ChatDistributionSection(s, vm, teamBusy)
                    }
                }
                Section("Уведомления") {
                    NotificationsSection(s, vm, context).run { Content() }
                }
                Section("Аккаунт") {
                    AccountSection(s, vm, impersonate, logout)
                }
                Text("Teldalio · 0.2.15-debug", Modifier.padding(32.dp), color = LocalPalette.current.secondary, fontSize = 12.sp)
            }
        }
        // The header is placed after the Box, so it is drawn over the scrolling content. It is
        // aligned to the top, and each size change updates headerHeight. For example, a height of
        // 168 px at density 3 gives 56.dp.
        Header("Настройки", back, false,
            modifier = Modifier.align(Alignment.TopCenter).onSizeChanged { headerHeight = with(density) { it.height.toDp() } },
            overlay = true)
    }

    // The flag is checked on every recomposition. Setting it from ThemeSection opens the sheet,
    // and the sheet's close lambda hides it again.
    if (wallpaper.value) WallpaperSheet(s, vm) { wallpaper.value = false }
    // Only the confirm button calls vm.logout(). Dismissing by the cancel button or outside the
    // dialog just clears the flag.
    if (logout.value) AlertDialog(
        onDismissRequest = { logout.value = false },
        confirmButton = { TextButton({ vm.logout(); logout.value = false }, colors = neutralTextButtonColors()) { Text("Выйти") } },
        dismissButton = { TextButton({ logout.value = false }, colors = neutralTextButtonColors()) { Text("Отмена") } },
        title = { Text("Выйти из аккаунта?") },
    )
    // The dialog gets its own close lambda, which clears the flag that AccountSection was given.
    if (impersonate.value) ImpersonationDialog(vm) { impersonate.value = false }
}

// Read and write helpers for the settings screen's state values: wallpaper,
// deleted-content busy, logout, team busy, impersonate and header inset.
private fun getWallpaper(wallpaper: MutableState<Boolean>): Boolean =
    wallpaper.value

/**
 * These setters write into the Compose state. Anything that read the value recomposes, so
 * setWallpaper(true) makes the sheet appear on the next recomposition.
 */
internal fun setWallpaper(wallpaper: MutableState<Boolean>, value: Boolean) {
    wallpaper.value = value
}

internal fun getDeletedContentBusy(deletedContentBusy: MutableState<Boolean>): Boolean =
    deletedContentBusy.value

internal fun setDeletedContentBusy(deletedContentBusy: MutableState<Boolean>, value: Boolean) {
    deletedContentBusy.value = value
}

private fun getLogout(logout: MutableState<Boolean>): Boolean =
    logout.value

internal fun setLogout(logout: MutableState<Boolean>, value: Boolean) {
    logout.value = value
}

internal fun getTeamBusy(teamBusy: MutableState<Boolean>): Boolean =
    teamBusy.value

internal fun setTeamBusy(teamBusy: MutableState<Boolean>, value: Boolean) {
    teamBusy.value = value
}

private fun getImpersonate(impersonate: MutableState<Boolean>): Boolean =
    impersonate.value

internal fun setImpersonate(impersonate: MutableState<Boolean>, value: Boolean) {
    impersonate.value = value
}

/**
 * Like the other helpers, these only pass the Dp value through its MutableState.
 */
private fun getHeaderInset(headerInset: MutableState<Dp>): Dp =
    headerInset.value

private fun setHeaderInset(headerInset: MutableState<Dp>, value: Dp) {
    headerInset.value = value
}

// State getters and setters used by the profiles screen, the close-or-discard check, and the
// wrappers that re-invoke the screens and dialog.

private fun getSelected(selected: MutableState<Set<String>>): Set<String> { return selected.value }

/**
 * The selection and channel sets are replaced as a whole. Readers recompose only when a new set is
 * assigned.
 */
private fun setSelected(selected: MutableState<Set<String>>, value: Set<String>) { selected.value = value }

private fun getQuery(query: MutableState<String>): String { return query.value }

private fun setQuery(query: MutableState<String>, value: String) { query.value = value }

private fun getOnlySelected(onlySelected: MutableState<Boolean>): Boolean { return onlySelected.value }

private fun setOnlySelected(onlySelected: MutableState<Boolean>, value: Boolean) { onlySelected.value = value }

private fun getChannels(channels: MutableState<Set<String>>): Set<String> { return channels.value }

private fun setChannels(channels: MutableState<Set<String>>, value: Set<String>) { channels.value = value }

private fun getBusy(busy: MutableState<Boolean>): Boolean { return busy.value }

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun getError(error: MutableState<String>): String { return error.value }

private fun setError(error: MutableState<String>, value: String) { error.value = value }

private fun getDiscard(discard: MutableState<Boolean>): Boolean { return discard.value }

private fun setDiscard(discard: MutableState<Boolean>, value: Boolean) { discard.value = value }

// Ignored while busy; with unsaved changes asks to discard them, otherwise closes.
private fun closeOrDiscard(dirty: Boolean, close: () -> Unit, busy: MutableState<Boolean>, discard: MutableState<Boolean>) {
    // The busy check comes first, so nothing is closed or flagged during a pending operation. This
    // holds even when there are unsaved changes.
    if (busy.value) return
    // With dirty=true and busy=false, only the discard flag is set and close is not called. The
    // caller is left to show the confirmation. With dirty=false, close runs at once.
    if (dirty) discard.value = true
    else close()
}

// Re-invokes the settings screen when its scope is recomposed.
@Composable
private fun settingsScreenUpdated(s: AppState, vm: TeldalioViewModel, back: () -> Unit, profiles: () -> Unit) { SettingsScreen(s, vm, back, profiles) }

// Re-invokes the impersonation dialog when its scope is recomposed.
@Composable
private fun impersonationDialogUpdated(vm: TeldalioViewModel, close: () -> Unit) { ImpersonationDialog(vm, close) }

// Re-invokes the profiles screen when its scope is recomposed.
@Composable
private fun profilesScreenUpdated(s: AppState, vm: TeldalioViewModel, close: () -> Unit) { ProfilesScreen(s, vm, close) }

/**
 * Its return type is Nothing, so a call to it can stand where any type is expected, such as after
 * an elvis operator. Code after the call is treated as unreachable.
 */
private fun rethrow(thrown: Throwable): Nothing = throw thrown
