/*
 * Carries incoming calls from push arrival to hang-up. Invitations enter through receive or
 * reconcile and are persisted as ringing entries in CallStorage. Each one is reported to the
 * platform telecom service, or shown as a call-style notification when that fails, and begin
 * answers it by building a caller session and taking audio. saved is the shared state: ringing,
 * terminal and cleanup lists change together through copy and save. end is the teardown path; it
 * schedules a background worker that later calls cleanup to inform the server. initialize must run
 * first to register the phone account and start the one-second expiry loop.
 */
package pro.teldalio.android.calls

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import pro.teldalio.android.BuildConfig
import pro.teldalio.android.MainActivity
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.data.ApiException
import pro.teldalio.android.data.SecureStore
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.obj
import pro.teldalio.android.data.serverInstant
import pro.teldalio.android.data.wireJson
import pro.teldalio.android.push.CallInvitation
import pro.teldalio.android.push.accountBinding

/**
 * The scope runs on the main dispatcher with a SupervisorJob, so a failing child coroutine does
 * not cancel the expiry loop or other launched work.
 */
class CallController(private val app: TeldalioApplication) {
    private val store = SecureStore(app)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Missing or undecodable stored data falls back to an empty CallStorage instead of failing
     * startup; the private setter means only save replaces it.
     */
    internal var saved: CallStorage = store.read("calls.v1")?.let { storage ->
        runCatching { wireJson.decodeFromString<CallStorage>(storage) }.getOrNull()
    } ?: CallStorage()
        private set
    /**
     * Keyed by call id; bind fills it and end removes, disconnects and destroys the entry.
     */
    private val connections = mutableMapOf<String, TeldalioConnection>()
    /**
     * Ids already passed to addNewIncomingCall, so a later revision of the same ringing call is
     * not reported twice; end and a failed report remove the id.
     */
    private val reported = mutableSetOf<String>()
    /**
     * Ids whose notification must go to the silent channel even when sound is otherwise enabled.
     */
    private val silenced = mutableSetOf<String>()
    private val _state = MutableStateFlow<NativeCallState?>(null)
    val state: StateFlow<NativeCallState?> = _state.asStateFlow()
    /**
     * tryEmit never suspends; one buffered slot holds a value for a slow collector, and with no
     * collector the value is dropped.
     */
    val errors = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Set by telecomFocus(gained); begin waits up to 5 s for it to become true after activating a
     * telecom connection.
     */
    internal val telecomFocus = MutableStateFlow(false)
    private var answerJob: Job? = null
    private var native: NativeCallerSession? = null
    private var focus: AudioFocusRequest? = null
    private var foreground = false
    /**
     * When non-null, this token and foregroundProfiles take precedence over the stored session and
     * push account.
     */
    private var foregroundToken: String? = null
    private var foregroundProfiles = emptySet<String>()
    private var notificationSounds = true
    /**
     * While non-null, receiveMain skips telecom reporting and answer does nothing.
     */
    var webCallId: String? = null

    /**
     * The store is written before the field is replaced, so if the write throws, saved keeps the
     * previous value. It locks the same monitor as the other synchronized blocks.
     */
    @Synchronized
    private fun save(value: CallStorage) {
        store.write("calls.v1", wireJson.encodeToString(value))
        saved = value
    }

    private val telecom get() = app.getSystemService(TelecomManager::class.java)
    /**
     * Built from the same component and id on every call, so registration and addNewIncomingCall
     * refer to one account.
     */
    val handle get() = PhoneAccountHandle(ComponentName(app, TeldalioConnectionService::class.java), "teldalio")

    fun initialize() {
        // Rewrites whatever was loaded, so an empty or unreadable stored value is replaced by the
        // decoded or default form.
        save(saved)
        // With no stored session, leftover ringing entries have no account to belong to, so their
        // notifications are cancelled and the list is cleared.
        if (store.session() == null && saved.ringing.isNotEmpty()) {
            saved.ringing.forEach { app.getSystemService(NotificationManager::class.java).cancel(notificationId(it.invitation.id)) }
            save(saved.copy(ringing = emptyList()))
        }
        // A registration failure is ignored; receiveMain then falls back to a notification when
        // reporting fails.
        runCatching {
            telecom.registerPhoneAccount(
                PhoneAccount.builder(handle, "Teldalio")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .setSupportedUriSchemes(listOf("teldalio"))
                    .build(),
            )
        }
        // Polls once a second until the scope is cancelled, ending ringing entries whose
        // invitation has stopped ringing.
        scope.launch { while (isActive) { delay(1_000); expire() } }
        // Cleanup entries left from a previous run are scheduled again.
        if (saved.cleanup.isNotEmpty()) scheduleCleanup()
    }

    /**
     * Acts as the authorization gate for most methods. An entry counts only if the current token
     * yields a binding equal to the one stored at arrival, its profile is still allowed, it is
     * still ringing and its id is not terminal. After configure switches tokens, for example, the
     * old entries return null.
     */
    @Synchronized
    fun invitation(id: String): CallInvitation? {
        val token = authorityToken() ?: return null
        val binding = accountBinding(token) ?: return null
        return saved.ringing.firstOrNull {
            it.invitation.id == id && it.binding == binding &&
                it.invitation.profile in allowedProfiles() &&
                it.invitation.ringing() && id !in saved.terminal
        }?.invitation
    }

    /**
     * A token given to configure wins over the stored session token.
     */
    private fun authorityToken() = foregroundToken ?: store.session()?.token
    private fun allowedProfiles(): Set<String> {
        if (foregroundToken != null) return foregroundProfiles
        return app.push.account()?.profiles.orEmpty()
    }

    /**
     * Only a change from one non-null token to another ends everything; the first configure from
     * null does not. Afterwards, ringing calls outside the new profile set are ended as remote,
     * except the call currently in state.
     */
    fun configure(token: String?, profiles: Set<String>, sounds: Boolean? = null) {
        if (foregroundToken != null && foregroundToken != token) accountChanged()
        foregroundToken = token; foregroundProfiles = profiles
        if (sounds != null) notificationSounds = sounds
        saved.ringing.filter { it.invitation.profile !in profiles && state.value?.invitation?.id != it.invitation.id }
            .forEach { end(it.invitation.id, true) }
    }

    /**
     * Re-posts notifications for visible ringing calls other than the active one, because
     * notifyIncoming picks the sound channel only when the app is not in the foreground.
     */
    fun foreground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        saved.ringing.mapNotNull { invitation(it.invitation.id) }
            .filter { it.id != state.value?.invitation?.id }.forEach { notifyIncoming(it) }
    }

    /**
     * Hops onto the main scope so receiveMain mutates state on the same thread as the other
     * main-scope work.
     */
    fun receive(call: CallInvitation) { scope.launch { receiveMain(call) } }

    @Synchronized
    private fun receiveMain(call: CallInvitation) {
        val token = authorityToken() ?: return
        val binding = accountBinding(token) ?: return
        if (call.profile !in allowedProfiles() || call.id in saved.terminal) return
        // Stale revisions are dropped. With a stored revision of 5 and no active call, revision 4
        // returns here and revision 5 continues.
        val known = saved.ringing.firstOrNull { it.invitation.id == call.id }?.invitation?.revision ?: 0L
        val active = state.value?.takeIf { it.invitation.id == call.id }?.invitation?.revision ?: 0L
        if (call.revision < maxOf(known, active)) return
        if (!call.ringing()) {
            // A claimed update for the call already in state leaves it running; any other
            // non-ringing status ends the call as remote.
            if (call.status == "claimed" && state.value?.invitation?.id == call.id) return
            end(call.id, true); return
        }
        if (state.value?.invitation?.id == call.id ||
            saved.ringing.firstOrNull { it.invitation.id == call.id }
                ?.invitation?.revision?.let { it > call.revision } == true) return
        // Any older entry for this id is replaced by the new invitation together with the binding
        // of the current token.
        save(saved.copy(ringing = saved.ringing.filter { it.invitation.id != call.id } + RingingCall(call, binding)))
        // The call is reported to telecom once per id and only when no web call is set. If
        // reporting throws, the id is unmarked and a notification is shown instead.
        if (reported.add(call.id) && webCallId == null) runCatching {
            telecom.addNewIncomingCall(handle, Bundle().apply { putString("teldalio.call", call.id) })
        }.onFailure { reported.remove(call.id); notifyIncoming(call) }
    }

    fun reconcile(calls: List<CallInvitation>) {
        calls.forEach(::receive)
        // Launched after the receive launches on the same main scope, so pruning runs once those
        // updates have been applied.
        scope.launch {
            // Ringing calls the server no longer lists are over.
            val ids = calls.map { it.id }.toSet()
            saved.ringing.filter { it.invitation.id !in ids && state.value?.invitation?.id != it.invitation.id }
                .forEach { end(it.invitation.id, true) }
        }
    }

    fun terminal(id: String) = synchronized(this) { id in saved.terminal }
    fun hasSystemConnection(id: String) = id in connections

    fun telecomFocus(gained: Boolean) {
        telecomFocus.value = gained
        // Losing telecom focus ends the active call locally.
        if (!gained) state.value?.invitation?.id?.let { end(it) }
    }

    /**
     * Re-posts the notification so it moves to the silent channel.
     */
    fun silence(id: String) { silenced += id; invitation(id)?.let { notifyIncoming(it) } }

    fun accountChanged() { scope.launch {
        state.value?.invitation?.id?.let { end(it) }
        // Ends every remaining ringing entry as remote, iterating over a snapshot because end
        // replaces saved.
        saved.ringing.toList().forEach { end(it.invitation.id, true) }
    } }

    /**
     * Returns false when the invitation is no longer visible, in which case no connection is
     * stored.
     */
    fun bind(id: String, connection: TeldalioConnection): Boolean {
        val call = invitation(id) ?: return false
        connections[id] = connection
        connection.setAddress(Uri.fromParts("teldalio", id, null), TelecomManager.PRESENTATION_ALLOWED)
        connection.setCallerDisplayName(call.name, TelecomManager.PRESENTATION_ALLOWED)
        connection.setRinging()
        return true
    }

    fun answer(id: String) {
        if (invitation(id) == null || state.value != null || webCallId != null) return
        // Without microphone permission, the incoming-call screen is opened with answer set so
        // that it can handle the call there.
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            app.startActivity(Intent(app, IncomingCallActivity::class.java)
                .putExtra("teldalio.call", id).putExtra("answer", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // If the foreground service cannot start, an error is shown and the call is ended locally.
        runCatching { ContextCompat.startForegroundService(app, Intent(app, CallService::class.java).putExtra("teldalio.call", id)) }
            .onFailure { errors.tryEmit("Не удалось запустить звонок"); end(id) }
    }

    fun begin(id: String) {
        val call = invitation(id) ?: return
        if (state.value != null) return
        val token = authorityToken() ?: return
        // State is set before the coroutine starts, so a second begin or answer sees a non-null
        // state and returns.
        _state.value = NativeCallState(call)
        changes.tryEmit(Unit)
        app.getSystemService(NotificationManager::class.java).cancel(notificationId(id))
        answerJob = scope.launch {
            // A failed session ends the call as local; a normal session end counts as remote.
            val session = NativeCallerSession(app, call, token) { failed ->
                scope.launch { end(id, !failed) }
            }
            native = session
            // A cleanup entry carrying the session owner is persisted before setup, so the
            // server-side session can be ended later even if the process dies; cleanup skips it
            // while this call is active.
            queue(CallCleanup(id, owner = session.owner))
            // Records how far setup got, for the debug log in the catch block.
            var stage = "prepare"
            try {
                session.prepare()
                // If end cancelled answerJob during prepare, this stops here.
                ensureActive()
                stage = "authority"
                // Authority is checked again after the suspension, because the account or
                // invitation may have changed; a failed check throws into the catch below and ends
                // the call.
                check(invitation(id) != null && authorityToken() == token)
                stage = "audio-focus"
                val audio = app.getSystemService(AudioManager::class.java)
                val connection = connections[id]
                // With a telecom connection, the platform owns audio and the code waits for focus;
                // without one, the controller sets communication mode and requests transient focus
                // itself.
                if (connection != null) {
                    stage = "telecom-active"
                    connection.setActive()
                    // If focus does not arrive within 5 s, the TimeoutCancellationException is
                    // treated as an answer failure.
                    withTimeout(5_000) { telecomFocus.first { it } }
                } else {
                    audio.mode = AudioManager.MODE_IN_COMMUNICATION
                    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(
                            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                        )
                        .setOnAudioFocusChangeListener { change -> if (change == AudioManager.AUDIOFOCUS_LOSS) scope.launch { end(id) } }
                        .build()
                    check(audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    focus = request
                }
                CallService.getCurrent()?.microphone()
                stage = "capture"
                withContext(Dispatchers.IO) { session.startAudio() }
                // The start time uses elapsedRealtime, which is monotonic and unaffected by
                // wall-clock changes.
                _state.value = state.value?.copy(phase = "active", started = SystemClock.elapsedRealtime())
                CallService.getCurrent()?.refresh()
            } catch (failure: Exception) {
                // Genuine cancellation, such as from end cancelling answerJob, is rethrown; a
                // timeout falls through and is handled as a failure.
                if (failure is CancellationException && failure !is TimeoutCancellationException) throw failure
                if (BuildConfig.DEBUG) Log.w("TeldalioCall", "Answer failed at $stage/${session.stage}: ${failure.javaClass.simpleName}, HTTP ${(failure as? ApiException)?.httpCode ?: 0}")
                errors.tryEmit("Не удалось принять звонок. Проверьте сеть и доступ к микрофону")
                end(id)
            }
        }
    }

    fun reject(id: String) {
        val call = invitation(id) ?: return
        // The token is read before end runs, because invitation would return null afterwards.
        val token = authorityToken().orEmpty()
        end(id, true)
        // When the token is the stored session's token, the rejection is persisted and sent by the
        // worker with retries. A token known only from configure is sent once here, and failures
        // are ignored.
        if (token.isNotEmpty() && store.session()?.token == token) {
            queue(CallCleanup(id, call.profile, call.revision, accountBinding(token)))
            scheduleCleanup()
        } else if (token.isNotEmpty()) scope.launch {
            runCatching {
                TeldalioApi("https://calls.example", token).request("/messanger/calls/incoming/$id/reject", "POST",
                    obj("profile_uuid" to call.profile, "revision" to call.revision))
            }
        }
    }

    fun end(id: String, remote: Boolean = false) {
        // Computed before any state changes, since the teardown below clears state.
        val own = state.value?.invitation?.id == id
        // The terminal list is deduplicated and keeps the last 256 ids, so late pushes for recent
        // calls are ignored. With 256 ids stored, adding one drops the oldest.
        synchronized(this) { save(saved.copy(ringing = saved.ringing.filterNot { it.invitation.id == id }, terminal = (saved.terminal + id).distinct().takeLast(256))) }
        reported -= id; silenced -= id
        app.getSystemService(NotificationManager::class.java).cancel(notificationId(id))
        // The disconnect cause tells telecom whether the remote side or this device ended the
        // call.
        connections.remove(id)?.apply { setDisconnected(DisconnectCause(if (remote) DisconnectCause.REMOTE else DisconnectCause.LOCAL)); destroy() }
        if (own) {
            // State is cleared first, then answerJob is cancelled, the session is closed, audio
            // focus and the communication device are released, the mode is restored and the
            // service is stopped.
            _state.value = null; answerJob?.cancel(); answerJob = null
            native?.close(); native = null
            val audio = app.getSystemService(AudioManager::class.java)
            focus?.let(audio::abandonAudioFocusRequest); focus = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice()
            audio.mode = AudioManager.MODE_NORMAL
            app.stopService(Intent(app, CallService::class.java))
        }
        // Scheduled on every end, so queued server notifications are flushed.
        scheduleCleanup(); changes.tryEmit(Unit)
    }

    /**
     * The session mute and the state are toggled together from the current state value.
     */
    fun mute() { val current = state.value ?: return; native?.muted = !current.muted; _state.value = current.copy(muted = !current.muted); CallService.getCurrent()?.refresh() }
    fun muted(value: Boolean) { val current = state.value ?: return; native?.muted = value; _state.value = current.copy(muted = value); CallService.getCurrent()?.refresh() }
    /**
     * Routes only through the telecom connection; state.speaker is not updated here, and
     * systemAudio is where it gets recorded.
     */
    fun speaker() { val current = state.value ?: return; connections[current.invitation.id]?.route(!current.speaker) }
    /**
     * Applies only to the active call; a null argument keeps the current value.
     */
    fun systemAudio(id: String, muted: Boolean? = null, speaker: Boolean? = null) { val current = state.value?.takeIf { it.invitation.id == id } ?: return; muted?.let { native?.muted = it }; _state.value = current.copy(muted = muted ?: current.muted, speaker = speaker ?: current.speaker) }
    private fun expire() { saved.ringing.filter { !it.invitation.ringing() && state.value?.invitation?.id != it.invitation.id }.forEach { end(it.invitation.id, true) } }

    /**
     * Replaces an entry with the same id and owner and keeps the newest 100 entries.
     */
    private fun queue(cleanup: CallCleanup) = synchronized(this) {
        save(saved.copy(cleanup = (saved.cleanup.filterNot { it.id == cleanup.id && it.owner == cleanup.owner } + cleanup).takeLast(100)))
    }
    private fun scheduleCleanup() {
        // The unique name with APPEND_OR_REPLACE chains new work after pending work, or replaces
        // it if that work failed. It requires a network and backs off exponentially from 10 s.
        WorkManager.getInstance(app).enqueueUniqueWork("teldalio.calls.cleanup",
            ExistingWorkPolicy.APPEND_OR_REPLACE, OneTimeWorkRequestBuilder<CallCleanupWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS).build())
    }

    // Ends caller sessions or rejects invitations on the server; entries the server reports as gone or forbidden count as done.
    suspend fun cleanup(abandon: Boolean): Boolean {
        // Works on a snapshot taken under the lock and skips the active call's entry, whose
        // session is still in use.
        synchronized(this) { saved.cleanup }.filter { it.id != state.value?.invitation?.id }.forEach { cleanup ->
        val failure = runCatching<Unit> {
            val active = store.session()?.token
            // The stored session token is used only if its binding matches the entry's authHash;
            // otherwise the token is empty.
            val token = active?.takeIf { accountBinding(it) == cleanup.authHash }.orEmpty()
            val api = TeldalioApi("https://calls.example", token)
            // An entry without owner is a rejection that needs a token and is silently dropped
            // when none matches. An entry with owner ends a caller session with an empty bearer
            // token, authenticated by the owner header.
            if (cleanup.owner.isEmpty()) {
                if (token.isNotEmpty()) api.request("/messanger/calls/incoming/${cleanup.id}/reject", "POST",
                    obj("profile_uuid" to cleanup.profile, "revision" to cleanup.revision))
            } else api.request("/caller/api/calls/${cleanup.id}/end", "POST", obj(), token = "",
                extraHeaders = mapOf("Origin" to api.base, "X-Caller-Browser" to cleanup.owner))
        }.exceptionOrNull()
        // On the first other failure it returns false unless abandon is set, leaving this and
        // later entries queued; the listed HTTP codes count as done.
        if (failure != null && !(failure is ApiException && failure.httpCode in setOf(401, 403, 404, 409, 410)) && !abandon) return false
        // Removal is by equality, so an entry re-queued with different data in the meantime stays.
        synchronized(this) { save(saved.copy(cleanup = saved.cleanup.filterNot { it == cleanup })) }
        }
        return true
    }

    /**
     * The answer intent uses the notification id plus one as its request code, so the answer and
     * open intents for one call coexist; FLAG_UPDATE_CURRENT refreshes their extras.
     */
    fun incomingIntent(id: String, answer: Boolean = false): PendingIntent = PendingIntent.getActivity(app, notificationId(id) + if (answer) 1 else 0,
        Intent(app, IncomingCallActivity::class.java).putExtra("teldalio.call", id).putExtra("answer", answer),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    /**
     * The request code hashes id and action together, keeping the reject and end intents of each
     * call distinct.
     */
    fun actionIntent(id: String, action: String): PendingIntent = PendingIntent.getBroadcast(app, "$id$action".hashCode(),
        Intent(app, CallActionReceiver::class.java).putExtra("teldalio.call", id).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun notifyIncoming(call: CallInvitation) {
        if (invitation(call.id) == null) return
        val manager = app.getSystemService(NotificationManager::class.java)
        // The sound preference comes from configure when a foreground token is set, otherwise from
        // the push account.
        val enabled = (if (foregroundToken != null) notificationSounds else app.push.account()?.sounds == true)
        // Sound plays only when enabled, the app is in the background, no call is active and the
        // call is not silenced.
        val sound = enabled && !foreground && state.value == null && call.id !in silenced
        // Two channels are used because a channel's sound cannot be changed after it is created.
        val channel = if (sound) "teldalio.calls" else "teldalio.calls.silent"
        manager.createNotificationChannel(NotificationChannel(channel,
            if (sound) "Входящие звонки" else "Звонки без звука", NotificationManager.IMPORTANCE_HIGH).apply {
            if (sound) setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            else { setSound(null, null); enableVibration(false) }
            setShowBadge(false)
        })
        val caller = Person.Builder().setName(call.name).setImportant(true).build()
        val notification = NotificationCompat.Builder(app, channel).setSmallIcon(pro.teldalio.android.R.drawable.ic_notification)
            .setContentTitle(call.name).setContentText("Входящий звонок Teldalio · ${call.platform.uppercase()}")
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(incomingIntent(call.id))
            .setFullScreenIntent(incomingIntent(call.id), true)
            .setTimeoutAfter((serverInstant(call.expires).toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(1))
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, actionIntent(call.id, "reject"), incomingIntent(call.id, true)))
            .build().apply { if (sound) flags = flags or NotificationCompat.FLAG_INSISTENT }
        // The same id replaces the earlier notification for this call, which is how silence and
        // foreground switch channels.
        manager.notify(notificationId(call.id), notification)
    }

    /**
     * Uses a low-importance, silent channel; the end action is added only while a call is in
     * state.
     */
    fun ongoingNotification(): Notification {
        val current = state.value
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("teldalio.call.active", "Текущий звонок",
            NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null); setShowBadge(false) })
        val name = current?.invitation?.name ?: "Teldalio"
        return NotificationCompat.Builder(app, "teldalio.call.active").setSmallIcon(pro.teldalio.android.R.drawable.ic_notification)
            .setContentTitle(name).setContentText(if (current?.phase == "active") "Звонок Teldalio" else "Подключение…")
            .setOngoing(true).setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(PendingIntent.getActivity(app, 22, Intent(app, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .apply { if (current != null) setStyle(NotificationCompat.CallStyle.forOngoingCall(Person.Builder().setName(name).build(), actionIntent(current.invitation.id, "end"))) }
            .build()
    }
    /**
     * The mask keeps the hash non-negative within 28 bits, and the offset keeps ids at 300 or
     * above. A hash of -1 gives 268435455 + 300 = 268435755.
     */
    private fun notificationId(id: String) = 300 + (id.hashCode() and 0x0FFFFFFF)
}
