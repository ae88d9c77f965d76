/*
 * Builds the app's top-level screen from state the caller owns. Until the user is signed in it
 * shows only the login screen; after that it shows a column of status banners above a routed main
 * area. The route is a plain string in a MutableState passed in, so callbacks that assign it
 * update the caller's state and cause recomposition. Dialogs for errors, shared content, incoming
 * calls and the active call are declared after the column, outside its inset padding. All actions
 * go through the view model, and the function keeps no remembered state of its own.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import pro.teldalio.android.calls.NativeCallState
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.IncomingShare
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.clearIncomingShare
import pro.teldalio.android.data.incomingShareRooms
import pro.teldalio.android.data.sendIncomingShare
import pro.teldalio.android.media.AudioController

@Composable
internal fun TeldalioAppContent(
    vm: TeldalioViewModel,
    palette: Palette,
    audio: AudioController,
    stateDelegate: State<AppState>,
    nativeCallDelegate: State<NativeCallState?>,
    routeDelegate: MutableState<String>,
    incomingShareDelegate: State<IncomingShare?>,
) {
    // Reading through property delegates makes this composable observe each State, so a change to
    // any of them recomposes it.
    val state by stateDelegate
    val nativeCall by nativeCallDelegate
    // A var delegate writes back into routeDelegate, so assignments in the callbacks below change
    // the caller's route.
    var route by routeDelegate
    val incomingShare by incomingShareDelegate
    // Insets padding keeps the content clear of the status bar and the navigation bar.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (!state.signedIn) {
            LoginScreen(state, vm)
        } else {
            if (state.connectionError) {
                // Banner shown while the connection is lost, with a manual retry.
                Row(Modifier.fillMaxWidth().background(palette.input).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.WifiOff, contentDescription = null, tint = palette.secondary)
                    Text("Соединение восстанавливается…", modifier = Modifier.weight(1f).padding(start = 8.dp), color = palette.secondary)
                    TextButton(onClick = { vm.refreshNow() }, colors = neutralTextButtonColors()) { AppText("Повторить") }
                }
            }

            // The mini player is shown only while audio is active, and tapping it opens the
            // player's room when one is set.
            if (audio.active != null) MiniPlayer(audio) { audio.room?.let { vm.open(it) } }
            nativeCall?.let { NativeCallBanner(it, vm) }
            // weight(1f) gives the main area whatever height the banners leave, so it shrinks
            // while banners are shown.
            Box(Modifier.weight(1f)) {
                // Branch order matters: an explicit route wins over an open conversation. For
                // example, route "settings" with a selected room shows settings. Any other route,
                // such as "chats", falls through to the conversation or the chat list.
                when {
                    route == "settings" -> SettingsScreen(state, vm, { route = "chats" }, { route = "profiles" })
                    route == "profiles" -> ProfilesScreen(state, vm) { route = "settings" }
                    // One screen serves both routes and receives the route string; its last
                    // callback switches to "blacklist".
                    route == "archive" || route == "blacklist" -> ArchiveScreen(route, vm, { route = "chats" }) { route = "blacklist" }
                    state.selected != null -> ConversationScreen(state, vm, audio)
                    else -> ChatListScreen(state, vm, { route = "settings" }, { route = "archive" }) { route = "profiles" }
                }
            }
        }
    }
    // Both dismissing and confirming call vm.error(null), which clears the message and so removes
    // the dialog.
    if (state.error != null) AlertDialog(onDismissRequest = { vm.error(null) }, confirmButton = { TextButton(onClick = { vm.error(null) }, colors = neutralTextButtonColors()) { AppText("OK") } }, title = { AppText("Ошибка") }, text = { state.error?.let { AppText(it) } })
    // While signed out, the share dialog is hidden but the share itself is not cleared here.
    incomingShare?.takeIf { state.signedIn }?.let { share ->
        IncomingShareDialog(share, vm.incomingShareRooms(), state.account.name, vm::clearIncomingShare) { room, text ->
            vm.sendIncomingShare(room, text)
            // After sending, the route returns to "chats", so the main area shows the open
            // conversation or the chat list.
            route = "chats"
        }
    }
    // The incoming-call dialog only appears when no call is active in the app or natively.
    if (state.incoming.isNotEmpty() && state.call == null && nativeCall == null) IncomingDialog(state.incoming, vm)
    // Shown whenever a call exists, whatever the route or sign-in state.
    if (state.call != null) CallerScreen(state.call!!, vm)
}
