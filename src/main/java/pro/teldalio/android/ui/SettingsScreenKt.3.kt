package pro.teldalio.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel

// State getters and setters used by the profiles screen, the close-or-discard check, and the
// wrappers that re-invoke the screens and dialog.

private fun getSelected(selected: MutableState<Set<String>>): Set<String> { return selected.value }

private fun setSelected(selected: MutableState<Set<String>>, set: Set<String>) { selected.value = set }

private fun getQuery(query: MutableState<String>): String { return query.value }

private fun setQuery(query: MutableState<String>, s: String) { query.value = s }

private fun getOnlySelected(onlySelected: MutableState<Boolean>): Boolean { return onlySelected.value }

private fun setOnlySelected(onlySelected: MutableState<Boolean>, z: Boolean) { onlySelected.value = z }

private fun getChannels(channels: MutableState<Set<String>>): Set<String> { return channels.value }

private fun setChannels(channels: MutableState<Set<String>>, set: Set<String>) { channels.value = set }

private fun getBusy(busy: MutableState<Boolean>): Boolean { return busy.value }

private fun setBusy(busy: MutableState<Boolean>, z: Boolean) { busy.value = z }

private fun getError(error: MutableState<String>): String { return error.value }

private fun setError(error: MutableState<String>, s: String) { error.value = s }

private fun getDiscard(discard: MutableState<Boolean>): Boolean { return discard.value }

private fun setDiscard(discard: MutableState<Boolean>, z: Boolean) { discard.value = z }

// Ignored while busy; with unsaved changes asks to discard them, otherwise closes.
private fun closeOrDiscard(dirty: Boolean, close: () -> Unit, busy: MutableState<Boolean>, discard: MutableState<Boolean>) {
    // Checked before the dirty flag, so a close request during work neither raises the discard
    // prompt nor closes.
    if (busy.value) return
    // Only raises the flag, so close runs only when nothing is unsaved.
    if (dirty) discard.value = true
    else close()
}

/**
 * Returns the raw number in dp units, not pixels. For example, 12.dp gives 12f.
 */
private fun getHeaderInset(headerInset: MutableState<androidx.compose.ui.unit.Dp>): Float { return headerInset.value.value }

/**
 * Takes that number as dp again, so 12f stores 12.dp.
 */
private fun setHeaderInset(headerInset: MutableState<androidx.compose.ui.unit.Dp>, f: Float) { headerInset.value = androidx.compose.ui.unit.Dp(f) }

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
 * Declared as Nothing, so it can stand where a value is expected. It throws the same instance,
 * keeping that instance's original stack trace.
 */
private fun rethrow(thrown: Throwable): Nothing = throw thrown
