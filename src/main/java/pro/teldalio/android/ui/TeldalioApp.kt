/*
 * Collects the view model's state flows as lifecycle-aware Compose state and runs the app-wide
 * side effects: permission prompts, foreground tracking, ringing and pausing audio. It then passes
 * the same state holders to TeldalioAppContent inside a theme with scaled fonts. The route lives
 * in saveable state and its MutableState is passed down, so the back handler here and the content
 * screens read and write one value. NativeCallBanner shows a ticking timer and controls for a
 * system-managed call. IncomingDialog lists pending incoming calls and polls the view model to
 * expire them.
 */
package pro.teldalio.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import pro.teldalio.android.calls.NativeCallState
import pro.teldalio.android.data.IncomingCall
import pro.teldalio.android.data.TextSize
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.backgroundCallsEnabled
import pro.teldalio.android.data.expireIncoming
import pro.teldalio.android.data.hideCall
import pro.teldalio.android.data.incomingAction
import pro.teldalio.android.media.ForegroundAlerts
import pro.teldalio.android.media.elapsed
import pro.teldalio.android.stories.StoriesLifecycle

@Composable
fun TeldalioApp(vm: TeldalioViewModel) {
    StoriesLifecycle(vm)
    // The State holders themselves, not snapshots of their values, are handed to
    // TeldalioAppContent, so content reads the current value wherever it uses them.
    val stateDelegate = vm.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    val nativeCallDelegate = vm.systemCalls.state.collectAsStateWithLifecycle()
    val nativeCall by nativeCallDelegate
    val incomingShareDelegate = vm.incomingShare.collectAsStateWithLifecycle()
    // rememberSaveable keeps the route across configuration changes and saved-state restoration;
    // "chats" is the starting route.
    val routeDelegate = rememberSaveable { mutableStateOf("chats") }
    var route by routeDelegate
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val rootScope = rememberCoroutineScope()
    val audio = vm.audio

    // The result callback is empty, so nothing follows a grant or a denial; the stored flag keeps
    // the prompt from being shown again.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Ask for the microphone once, only when background calls are enabled.
    val askCallMicrophone = remember(context, vm, microphonePermission) {
        {
            // Both prompts share one private preferences file; each flag is written before
            // launching, so a dismissed dialog is not repeated on a later start.
            val prompts = context.getSharedPreferences("teldalio.permissions", Context.MODE_PRIVATE)
            if (vm.backgroundCallsEnabled && !prompts.getBoolean("callMicrophoneAsked", false) &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            ) {
                prompts.edit().putBoolean("callMicrophoneAsked", true).apply()
                microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
    // Runs after the notification dialog closes, whatever the answer, then chains the microphone
    // prompt so the two system dialogs never appear at the same time.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.syncBadge()
        askCallMicrophone()
    }
    // After sign-in, ask once for notifications; the microphone prompt follows it.
    LaunchedEffect(state.signedIn) {
        val prompts = context.getSharedPreferences("teldalio.permissions", Context.MODE_PRIVATE)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
        // systems, or when already asked or granted, control falls to the else branch and goes
        // straight to the microphone prompt. The offline fixture skips both prompts.
        if (state.signedIn && !vm.isOfflineFixture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !prompts.getBoolean("notificationsAsked", false) &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            prompts.edit().putBoolean("notificationsAsked", true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else if (state.signedIn && !vm.isOfflineFixture) {
            askCallMicrophone()
        }
    }

    // Seeded from the current lifecycle state, so the first composition already has the right
    // value before the observer below is registered.
    var activityForeground by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }

    // Close the open chat first, then step back from profiles to settings or to the chat list.
    BackHandler(state.signedIn && (route != "chats" || state.selected != null)) {
        // Example: with a chat open on the profiles route, the first back closes the chat, the
        // second goes to settings, the third to chats; on chats with no chat open the handler is
        // disabled and the system handles back.
        when {
            state.selected != null -> vm.closeChat()
            route == "profiles" -> route = "settings"
            else -> route = "chats"
        }
    }

    // Track whether the app is in the foreground and tell the view model.
    DisposableEffect(lifecycleOwner, vm) {
        // Only ON_START and ON_STOP change the flag; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                activityForeground = true
                vm.foreground(true)
            }
            if (event == Lifecycle.Event.ON_STOP) {
                activityForeground = false
                vm.foreground(false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // On sign-out, return to the chat list and stop playback.
    LaunchedEffect(state.signedIn) {
        // The effect also runs on first composition, so starting while signed out resets the route
        // and stops playback as well.
        if (!state.signedIn) {
            route = "chats"
            audio.stop()
        }
    }
    // Pause audio while a call is active.
    val callId = state.call?.id
    // When the call ends the id becomes null and the effect re-runs without doing anything;
    // playback is not resumed here.
    LaunchedEffect(callId) { if (state.call != null) audio.pause() }

    // Ring for incoming calls only while in the foreground and no call is running.
    val incomingSignature = state.incoming.map { it.id }
    // Any key change disposes the previous ringtone before deciding again. Example: moving to the
    // background flips activityForeground to false, onDispose stops and releases the player, and
    // the new run yields null.
    DisposableEffect(incomingSignature, callId, nativeCall != null, state.settings.sounds, state.local.volume, activityForeground) {
        // runCatching turns a failure to create the ringtone into null, so the app stays silent
        // instead of crashing.
        val player = if (
            activityForeground && nativeCall == null && state.call == null && state.incoming.isNotEmpty() &&
            state.settings.sounds && state.local.volume > 0f
        ) runCatching { ForegroundAlerts.ringtone(context, state.local.volume) }.getOrNull()
            else null
        onDispose {
            player?.stop()
            player?.release()
        }
    }

    // Scale fonts by the user's text size setting.
    val baseDensity = LocalDensity.current
    // Only fontScale is multiplied, so dp sizes stay the same. Example: a system scale of 1.0 with
    // a factor of 1.2 gives text 20% larger.
    val scaledDensity = Density(
        density = baseDensity.density,
        fontScale = baseDensity.fontScale * TextSize.factor(state.local.textSizeStep),
    )
    CompositionLocalProvider(LocalDensity provides scaledDensity) {
        // Signed out, the theme is always "light"; signed in, a non-null local appearance mode
        // overrides the theme from the server settings.
        TeldalioTheme(
            mode = if (state.signedIn) state.local.appearanceMode ?: state.settings.theme else "light",
            wallpaperKeys = state.local.wallpapers,
            monochrome = state.local.monochromeAccents,
            wallpaperModes = state.local.wallpaperModes,
            colorPairs = state.local.colorPairs,
        ) {
            TeldalioAppContent(vm, LocalPalette.current, audio, stateDelegate, nativeCallDelegate, routeDelegate, incomingShareDelegate)
        }
    }
}

@Composable
fun NativeCallBanner(call: NativeCallState, vm: TeldalioViewModel) {
    // Keyed on the invitation id, so a different call starts again from 0.
    var timer by remember(call.invitation.id) { mutableLongStateOf(0L) }
    // call.started is subtracted from elapsedRealtime, so it must be on that clock, and 0 means
    // not yet started. Example: started 65,000 ms ago gives a timer of 65,000. The loop restarts
    // when started changes and stops when the banner leaves composition.
    LaunchedEffect(call.started) {
        while (true) {
            timer = if (call.started > 0L) SystemClock.elapsedRealtime() - call.started else 0L
            delay(1_000)
        }
    }
    Row(Modifier.fillMaxWidth().background(LocalPalette.current.input).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(call.invitation.name)
            // The elapsed time is shown only in the "active" phase; any other phase shows the
            // connecting text.
            Text(if (call.phase == "active") "Звонок Teldalio · ${call.invitation.platform.uppercase()} · ${elapsed(timer)}" else "Подключение…", style = MaterialTheme.typography.bodySmall)
        }
        Glyph(if (call.muted) Icons.Outlined.MicOff else Icons.Outlined.Mic, "Микрофон", { vm.systemCalls.mute() })
        Glyph(if (call.speaker) Icons.Outlined.VolumeUp else Icons.Outlined.Hearing, "Аудиомаршрут", { vm.systemCalls.speaker() })
        // Ending a call goes through the invitation id rather than the state object.
        IconButton(onClick = { vm.systemCalls.end(call.invitation.id) }) {
            androidx.compose.material3.Icon(Icons.Outlined.CallEnd, "Завершить", tint = androidx.compose.ui.graphics.Color(0xFFE1524A))
        }
    }
}

/** Shows every pending incoming call with its own decline and accept actions. */
@Composable
fun IncomingDialog(calls: List<IncomingCall>, vm: TeldalioViewModel) {
    // Dismissing the dialog hides every listed call; it does not decline them.
    AlertDialog(
        onDismissRequest = {
            calls.forEach(vm::hideCall)
        },
        confirmButton = {},
        title = { Text("Входящие звонки") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                calls.forEach { call ->
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(call.name, modifier = Modifier.weight(1f))
                            // The close glyph hides only this call and leaves the others in the
                            // dialog.
                            Glyph(Icons.Outlined.Close, "Скрыть", { vm.hideCall(call) })
                        }
                        Row(verticalAlignment = Alignment.Top) {
                            TextButton(
                                onClick = { vm.incomingAction(call, false) },
                                colors = neutralTextButtonColors(),
                            ) { Text("Отклонить") }
                            // The boolean passed to incomingAction selects the answer: true
                            // accepts, false declines.
                            Button(onClick = { vm.incomingAction(call, true) }) { Text("Принять") }
                        }
                    }
                }
            }
        },
    )
    // Calls expireIncoming every 2.5 s while the dialog is shown. The loop restarts whenever the
    // list of calls changes and is cancelled when the dialog leaves composition.
    LaunchedEffect(calls) { while (true) { delay(2_500); vm.expireIncoming() } }
}
