package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

// Read and write helpers for the settings screen's state values: wallpaper,
// deleted-content busy, logout, team busy, impersonate and header inset.
private fun getWallpaper(wallpaper: MutableState<Boolean>): Boolean =
    wallpaper.value

/**
 * Assigning .value on a MutableState makes every composable that read this state recompose, so
 * setting the same value again is the only write that causes no redraw.
 */
internal fun setWallpaper(wallpaper: MutableState<Boolean>, value: Boolean) {
    wallpaper.value = value
}

/**
 * Reading .value during composition subscribes the caller to later changes of this flag.
 */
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

private fun getHeaderInset(headerInset: MutableState<Dp>): Dp =
    headerInset.value

/**
 * The inset is stored in Dp, not pixels.
 */
private fun setHeaderInset(headerInset: MutableState<Dp>, value: Dp) {
    headerInset.value = value
}
