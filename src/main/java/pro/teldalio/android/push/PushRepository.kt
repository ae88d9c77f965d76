/*
 * Keeps one account's push registration in sync with the server and turns incoming data messages
 * into chat notifications. All state lives in `saved`, a single PushStorage written as JSON to
 * SecureStore and guarded by this object's monitor. Token changes, configure, storeBadge and badge
 * updates bump the account version and call schedule, which debounces into one unique WorkManager
 * job; that worker is expected to call sync. sync first deletes retired devices, then PUTs or
 * DELETEs each device whose confirmed version lags. receive deduplicates messages, posts
 * notifications and stores tap targets that consumeTarget later resolves by nonce.
 */
package pro.teldalio.android.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pro.teldalio.android.BuildConfig
import pro.teldalio.android.MainActivity
import pro.teldalio.android.R
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.RoomMutePreference
import pro.teldalio.android.data.SecureStore
import pro.teldalio.android.data.Settings
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.await
import pro.teldalio.android.data.canonicalChat
import pro.teldalio.android.data.wireJson
import pro.teldalio.android.media.UnreadBadge
import java.util.concurrent.TimeUnit

class PushRepository(private val app: TeldalioApplication) {
    private val store = SecureStore(app)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var debounce: Job? = null
    private var badgeJob: Job? = null
    /**
     * Read once at construction; a missing or undecodable stored value falls back to an empty
     * PushStorage instead of failing.
     */
    internal var saved = store.read("push.v1")?.let {
        runCatching { wireJson.decodeFromString<PushStorage>(it) }.getOrNull()
    } ?: PushStorage()
    private set
    /**
     * While set, scheduling, sync and receive all do nothing.
     */
    @Volatile private var diagnostic = false
    /**
     * When true, receive only signals changes and posts no notification or badge.
     */
    @Volatile var foreground = false
    /**
     * The single extra buffer slot lets tryEmit succeed from the synchronized receive without
     * suspending; a signal that arrives while one is still buffered is dropped.
     */
    val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * No FirebaseApp means messaging is not set up, so token, scheduling and retry calls return
     * early.
     */
    val configured get() = FirebaseApp.getApps(app).isNotEmpty()
    /**
     * The store is written before memory, so an exception while writing leaves the in-memory state
     * unchanged.
     */
    @Synchronized private fun save(value: PushStorage) { store.write("push.v1", wireJson.encodeToString(value)); saved = value }
    /**
     * check throws in release builds when enabling. Turning diagnostics off schedules a sync to
     * catch up on skipped work.
     */
    fun diagnostics(value: Boolean) { check(BuildConfig.DEBUG || !value); diagnostic = value; if (!value) schedule() }
    /**
     * An account bound to a different session token yields null, but it is not cleared here;
     * configure handles the rebinding.
     */
    @Synchronized fun account(): PushAccount? { val value = saved.account ?: return null; return value.takeIf { store.session()?.token?.let(::accountBinding) == it.authHash } }
    fun initialize() {
        if (!configured) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener(::token).addOnFailureListener { schedule() }
        schedule()
    }
    /**
     * Raising the version makes every device lag its confirmed version, so sync re-sends all of
     * them with the new token.
     */
    @Synchronized fun token(value: String) {
        if (value == saved.token) return
        val current = saved.account
        save(saved.copy(token = value, account = current?.copy(version = current.version + 1)))
        schedule()
    }
    @Synchronized fun configure(token: String?, profiles: Set<String>, settings: Settings) {
        val binding = token?.takeIf { it.isNotBlank() }?.let(::accountBinding)
        var next = saved
        if (next.account?.authHash != binding) {
            // Retired devices get a revision one above the last one sent, so their DELETE carries
            // a newer revision than any earlier PUT.
            val retired = next.retired + next.account?.devices.orEmpty().map { it.copy(revision = it.revision + 1) }
            // A new session token, or none, starts a fresh account and drops seen keys and tap
            // targets that belonged to the old one.
            next = next.copy(account = binding?.let(::PushAccount), retired = retired, seen = emptyList(), targets = emptyList())
            clearNotifications(); app.calls.accountChanged()
        }
        val account = next.account
        // Alerts count as on only if notifications are enabled and, on API 33 and later,
        // POST_NOTIFICATIONS is granted.
        val systemAlerts = app.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        if (account != null && (account.profiles != profiles || account.sounds != settings.sounds || account.groups != settings.groups || account.groupSounds != settings.groupSounds || account.alerts != systemAlerts)) {
            next = next.copy(account = account.copy(profiles = profiles, sounds = settings.sounds, groups = settings.groups, groupSounds = settings.groupSounds, version = account.version + 1, alerts = systemAlerts))
        }
        // Nothing is written or scheduled when the inputs are unchanged, so repeated calls are
        // cheap.
        if (next != saved) { save(next); schedule() }
    }
    /**
     * Skips the debounce; REPLACE cancels any queued or running sync and starts a new one.
     */
    fun retryNow() { if (configured && !diagnostic) { debounce?.cancel(); enqueue(ExistingWorkPolicy.REPLACE) } }
    private fun enqueue(policy: ExistingWorkPolicy) {
        val request = OneTimeWorkRequest.Builder(PushSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS).build()
        // The unique name keeps at most one sync chain. It runs only with a network connection and
        // retries with exponential backoff starting at 15 seconds.
        WorkManager.getInstance(app).enqueueUniqueWork("teldalio.push.sync", policy, request)
    }
    /**
     * Calls within 350 ms collapse into one enqueue; APPEND_OR_REPLACE queues after a running sync
     * instead of interrupting it.
     */
    fun schedule() { if (configured && !diagnostic) { debounce?.cancel(); debounce = scope.launch { delay(350); enqueue(ExistingWorkPolicy.APPEND_OR_REPLACE) } } }
    /**
     * Returns true when nothing is left to send (or in diagnostics mode) and false when the caller
     * should retry. Each of up to six steps handles one retired device or one lagging device. For
     * example, two retired and three lagging devices need five steps.
     */
    suspend fun sync(): Boolean {
        if (diagnostic) return true
        repeat(6) {
            val state = synchronized(this) { saved }
            val retired = state.retired.firstOrNull()
            if (retired != null) {
                if (!send(retired, null, null, "")) return false
                // Removes by id from the current list rather than the snapshot, so devices retired
                // meanwhile are kept.
                synchronized(this) { save(saved.copy(retired = saved.retired.filterNot { it.id == retired.id })) }
                return@repeat
            }
            val account = account() ?: return true
            val token = store.session()?.token ?: return true
            // With no push token yet, one is requested and the step fails; on success token()
            // schedules another sync.
            if (state.token.isBlank()) { initializeToken(); return false }
            val target = account.devices.firstOrNull { it.confirmed != account.version } ?: return true
            val request = synchronized(this) {
                // If the account was replaced since the snapshot, this step is skipped.
                val fresh = saved.account?.takeIf { it.registration == account.registration } ?: return@repeat
                // The bumped revision is saved before the request, so a request that fails or
                // times out never reuses a revision.
                val revised = fresh.devices.first { it.id == target.id }.copy(revision = target.revision + 1)
                save(saved.copy(account = fresh.copy(devices = fresh.devices.map { if (it.id == target.id) revised else it })))
                revised
            }
            val response = runCatching { request(request, token, account, state.token) }.getOrNull() ?: return false
            // Only 201 and 204 count as success, and only 204 records confirmation below.
            if (response != 201 && response != 204) return false
            if (response == 204) synchronized(this) {
                val fresh = saved.account
                // Confirmation uses the snapshot version. If the version rose meanwhile, the
                // device still lags and is sent again.
                if (fresh != null && fresh.registration == account.registration && saved.token == state.token) {
                    save(saved.copy(account = fresh.copy(devices = fresh.devices.map { if (it.id == target.id) it.copy(confirmed = account.version) else it })))
                }
            }
        }
        // A missing account counts as done.
        return synchronized(this) { saved.retired.isEmpty() && saved.account?.let { current -> current.devices.all { it.confirmed == current.version } } ?: true }
    }
    private fun initializeToken() {
        if (!configured) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener(::token)
    }
    private suspend fun send(device: PushDevice, token: String?, account: PushAccount?, firebaseToken: String): Boolean =
        runCatching { request(device, token, account, firebaseToken) in setOf(201, 204, 409) }.getOrDefault(false)
    private suspend fun request(device: PushDevice, token: String?, account: PushAccount?, firebaseToken: String): Int {
        val api = TeldalioApi("https://api.example", token.orEmpty())
        val body = buildJsonObject {
            put("device_id", device.id); put("revision", device.revision); put("token", firebaseToken); put("environment", "production")
            put("registration_id", account?.registration.orEmpty()); put("package_name", app.packageName)
            // The badge string is parsed as JSON, so "7" is sent as the number 7, not a string.
            if (device.type == "alert" && account?.badge.isNullOrEmpty().not()) put("badge", wireJson.parseToJsonElement(account!!.badge!!))
        }
        // A voip device maps to "/chatws/push/android/voip/device"; every other type maps to
        // "/chatws/push/android/device".
        val path = "/chatws/push/android/" + (if (device.type == "voip") "voip/" else "") + "device"
        val request = Request.Builder().url(api.url(path)).header("X-Push-Secret", device.secret)
        token?.let { request.header("Authorization", it) }
        // && binds tighter than ||: DELETE applies with no account, or for an alert device while
        // alerts are off; otherwise PUT.
        request.method(if (account == null || device.type == "alert" && !account.alerts) "DELETE" else "PUT", body.toString().toRequestBody("application/json".toMediaType()))
        // The response is closed by use; only its status code is returned.
        return api.client.newCall(request.build()).await().use { it.code }
    }
    @Synchronized fun receive(data: Map<String, String>) {
        if (diagnostic) return
        val event = parsePush(data) ?: return
        val account = account() ?: return
        // Events that the current account and session do not accept are dropped.
        if (!account.accepts(event, store.session()?.token.orEmpty())) return
        when (event) {
            is PushEvent.Call -> app.calls.receive(event.invitation)
            is PushEvent.Message -> {
                // The key ties the message to registration, profile and chat, so equal ids in
                // different chats stay distinct.
                val key = "${event.registration}:${event.profile}:${event.chat}:${event.id}"
                if (key in saved.seen) return
                // Only the last 256 keys are kept, so a very old duplicate may be shown again.
                save(saved.copy(seen = (saved.seen + key).takeLast(256)))
                changes.tryEmit(Unit)
                if (!foreground) {
                    event.badge?.let { UnreadBadge.updateCount(app, it, store.localSettings().badgeMessages) }
                    notifyMessage(event, account)
                }
            }
        }
    }
    /**
     * The nonce is removed even when it no longer matches the account, so a tap resolves once at
     * most.
     */
    @Synchronized fun consumeTarget(nonce: String): PushTarget? { val result = target(nonce); save(saved.copy(targets = saved.targets.filterNot { it.nonce == nonce })); return result }
    /**
     * A target is returned only for the current registration and a profile the account still
     * covers.
     */
    @Synchronized fun target(nonce: String): PushTarget? { val account = account() ?: return null; return saved.targets.firstOrNull { it.nonce == nonce && it.registration == account.registration && it.profile in account.profiles } }
    @Synchronized private fun notifyMessage(message: PushEvent.Message, account: PushAccount) {
        if (!account.alerts || account.messageMuted(message.profile, message.chat)) return
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val manager = app.getSystemService(NotificationManager::class.java)
        // Sound is also off while the calls component has a non-null state.
        val sound = message.sound && account.sounds && app.calls.state.value == null
        val channelId = if (sound) "teldalio.messages" else "teldalio.messages.silent"
        // Sound and silent messages use separate channels because an existing channel's importance
        // and sound cannot be changed by recreating it.
        manager.createNotificationChannel(NotificationChannel(channelId, if (sound) "Сообщения" else "Сообщения без звука", if (sound) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false); if (!sound) { setSound(null, null); enableVibration(false) } })
        val target = PushTarget(profile = message.profile, chat = message.chat, registration = message.registration)
        // Keeps the newest 100 targets; taps on older notifications then resolve to null.
        save(saved.copy(targets = (saved.targets + target).takeLast(100)))
        val intent = Intent(app, MainActivity::class.java).putExtra("teldalio.push", target.nonce).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The nonce's hash as the request code keeps each notification's PendingIntent distinct.
        val pending = PendingIntent.getActivity(app, target.nonce.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(app, channelId).setSmallIcon(R.drawable.ic_notification)
            .messagePreview(message).setContentIntent(pending).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_MESSAGE).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setNumber(message.badge ?: 1).setOnlyAlertOnce(false).build()
        // One notification per profile and chat; a newer message replaces the previous one.
        manager.notify(messageId(message.profile, message.chat), notification)
    }
    fun read(profile: String, chat: String) { app.getSystemService(NotificationManager::class.java).cancel(messageId(profile, chat)) }
    @Synchronized fun chatPreferences(rooms: List<Room>) {
        if (diagnostic) return
        val account = account() ?: return
        val values = account.chatMutes.toMutableMap()
        rooms.filter { it.chatPreferencesKnown && it.profile.uuid in account.profiles }.forEach { room ->
            val canonical = canonicalChat(room.chatId, room.profile.platform)
            val aliases = mutableSetOf(room.chatId, canonical)
            // For "wz" chats without '@', the two suffixed forms are also stored, so a message
            // naming the chat in any of these forms matches.
            if (room.profile.platform == "wz" && '@' !in canonical) aliases += listOf("$canonical@c.us", "$canonical@s.whatsapp.net")
            val preference = RoomMutePreference(room.isMuted, room.muteForever, room.mutedUntil)
            // Keys have the form "profileUuid__chat"; an inactive preference removes the key.
            aliases.forEach { chat -> val key = "${room.profile.uuid}__$chat"; if (preference.active()) values[key] = preference else values.remove(key) }
        }
        // Mute changes are stored locally without a version bump or sync.
        if (values != account.chatMutes) save(saved.copy(account = account.copy(chatMutes = values)))
    }
    fun badge(rooms: List<Room>, messages: Boolean) {
        val account = account() ?: return
        val binding = account.registration ?: return
        badgeJob?.cancel()
        // Cancelling the previous job drops a stale count that has not been stored yet.
        badgeJob = scope.launch { updateBadge(messages, rooms, this@PushRepository, binding) }
    }
    /** A badge of another registration, or an unchanged one, is dropped; a new one is sent again. */
    @Synchronized internal fun storeBadge(registration: String, badge: String) {
        val account = saved.account?.takeIf { it.registration == registration && it.badge != badge } ?: return
        // The version bump makes every device lag, so the next sync sends the new badge to alert
        // devices.
        save(saved.copy(account = account.copy(badge = badge, version = account.version + 1))); schedule()
    }
    private fun clearNotifications() = app.getSystemService(NotificationManager::class.java).cancelAll()
    /**
     * Masking to 30 bits and adding 1000 gives a non-negative id from 1000 to 1073742823; for
     * example, a hash of -1 becomes 1073742823.
     */
    private fun messageId(profile: String, chat: String) = ((profile + ':' + chat).hashCode() and 0x3fff_ffff) + 1000
}

/**
 * The alert device's badge: the unread messages of [rooms], or with [messages] off the number of
 * chats with unread messages.
 */
internal fun updateBadge(messages: Boolean, rooms: List<Room>, repository: PushRepository, binding: String) {
    // For rooms with 3, 0 and 2 unread, the count is 5 with messages on and 2 with it off.
    val count = if (messages) rooms.sumOf { it.unread } else rooms.count { it.unread > 0 }
    repository.storeBadge(binding, count.toString())
}
