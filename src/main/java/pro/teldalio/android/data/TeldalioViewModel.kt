/*
 * Holds the signed-in account's UI state in one StateFlow and drives it from network calls, a chat
 * WebSocket and the outbox. activate resets everything for a session, restores saved drafts and
 * outbox, loads the account and chat list, then opens the socket and configures push and calls.
 * Async work captures generation and socketGeneration and checks them before writing, so replies
 * for an old account or socket are dropped. Per-chat Timelines live in timelines, and publish
 * copies the open chat's timeline into the state after each change. Outgoing messages become
 * pending rows, stay in outbox (and on disk when remembered), and are sent by deliver.
 */
package pro.teldalio.android.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.runtime.mutableStateMapOf
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import pro.teldalio.android.BuildConfig
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.media.AudioController
import pro.teldalio.android.stories.StoriesFeedCoordinator
import pro.teldalio.android.stories.StoriesFeedReader
import pro.teldalio.android.stories.StoriesInteractions
import pro.teldalio.android.stories.StoriesPublisher
import pro.teldalio.android.stories.StoriesReadApi
import pro.teldalio.android.stories.StoriesSessionOwner

/**
 * Keeps digits only and rewrites an 11-digit number starting with 8 to start with 7. Example: "8
 * (900) 123-45-67" gives "89001234567", which becomes "79001234567".
 */
fun normalizePhone(value: String): String {
    var result = value.filter(Char::isDigit)
    if (result.length == 11 && result.startsWith('8')) result = "7" + result.drop(1)
    return result
}

/** The app's state holder: the session, the chat list, the open conversation and the chat socket. */
class TeldalioViewModel(app: Application, val isOfflineFixture: Boolean) : AndroidViewModel(app) {
    /**
     * With isOfflineFixture false, init restores any saved session.
     */
    constructor(app: Application) : this(app, false)

    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    internal val _incomingShare = MutableStateFlow<IncomingShare?>(null)
    val incomingShare: StateFlow<IncomingShare?> = _incomingShare.asStateFlow()
    private val application get() = getApplication<TeldalioApplication>()
    internal val store = SecureStore(app)
    val systemCalls get() = application.calls
    val audio = AudioController(app)
    internal val push get() = application.push
    var session: SavedSession? = null
        private set
    /**
     * Replaced by activate and logout. Long-running work captures the current instance and
     * compares identity later, as checkOwner does, to drop results from a replaced client.
     */
    internal var api = TeldalioApi(BASE)
        private set
    /**
     * Incremented by activate, logout and loadDiagnostics. Work captures it before suspending and
     * discards its result when it has changed.
     */
    internal var generation = 0L
        private set
    /**
     * Incremented by activate, logout, connect and onCleared; onMain runs a socket callback only
     * while its captured value still matches.
     */
    internal var socketGeneration = 0L
        private set
    /**
     * The profiles from the last successful refresh; paging, search and push-target lookups query
     * only these.
     */
    internal var active: List<Profile> = emptyList()
        private set
    /**
     * Keyed by Room.key and cleared on every account switch. loadHistory, mergePage and checkOwner
     * compare entries by identity to spot a replaced timeline.
     */
    internal val timelines = mutableMapOf<String, Timeline>()
    /**
     * Set by loadDiagnostics and cleared by activate and logout. While set, reads, history loads,
     * sends and the socket skip the network.
     */
    internal var diagnostics = false
        private set
    /**
     * Set only while importLocalTestSession's activation runs.
     */
    internal var diagnosticStartupClient: TeldalioApi? = null
        private set
    /**
     * True only while restoreSession's activation runs.
     */
    internal var accountRestoring = false
        private set
    internal var oauthRemember = false
        private set
    internal val mediaProtection = ManagedMediaProtection()
    internal val mediaRetention = ManagedMediaRetention(app.filesDir)
    // Conversation screen: the state behind data/TeldalioViewModelConversation.kt.
    internal val participantColors = ParticipantColorCache(
        read = { store.read(PARTICIPANT_COLORS) },
        write = { if (remembered) store.write(PARTICIPANT_COLORS, it) },
        onChange = ParticipantColorsRef(this),
    )
    internal val transcriptions = mutableMapOf<String, String>()
    internal val shownTranscriptions = mutableSetOf<String>()
    internal val videoPlayers = mutableListOf<ExoPlayer>()
    /**
     * A Compose state map, so changes to it redraw the UI directly.
     */
    internal val downloads = mutableStateMapOf<String, Job>()
    internal var replySearch: Job? = null
    internal var incomingShareLease: Long? = null
    internal val outgoingAlbumHistoryJobs = mutableMapOf<String, OutgoingAlbumHistory>()
    internal var muteExpiryJob: Job? = null
    internal var scheduledMuteExpiry: Long? = null
    // start: the share import running for _incomingShare
    internal var incomingShareJob: Job? = null
    var foreground = false
        private set

    private var socket: WebSocket? = null
    private var oauth: OAuthAttempt? = null
    private var oauthJob: Job? = null
    private var historyJob: Job? = null
    private var searchJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * A tapped notification that arrived before the account was ready; activate replays it at its
     * end.
     */
    private var pendingPush: String? = null
    /** Whether the session, drafts and outbox are kept on the device. */
    private var remembered = false
    /** The chat list is paged by days: each page asks for the next `days` days. */
    private var roomsOffset = 0
    /**
     * Drafts keyed by Room.key; a blank draft is removed rather than stored.
     */
    private val drafts = mutableMapOf<String, String>()
    /**
     * Keyed by the item's localId; the linked map keeps queue order when it is saved and restored.
     */
    internal val outbox = linkedMapOf<String, OutboxItem>()
    /**
     * Read from the store, or generated and written once, so it stays the same across launches.
     */
    private val deviceId: String by lazy {
        store.read(DEVICE_ID) ?: UUID.randomUUID().toString().also { store.write(DEVICE_ID, it) }
    }

    init {
        // Local settings load first, so even the signed-out state carries them.
        _state.update { it.copy(local = store.localSettings()) }
        viewModelScope.launch { systemCalls.changes.collect(IncomingCallsCollector(this@TeldalioViewModel)) }
        viewModelScope.launch { systemCalls.errors.collect(ErrorMessageCollector(this@TeldalioViewModel)) }
        // The offline fixture never restores a real session.
        if (!isOfflineFixture) restoreSession()
    }

    // Common plumbing.

    /** Runs [block] in the view model's scope and shows its failure as an error. */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = viewModelScope.launch {
        // Rethrowing CancellationException keeps cancelled work from showing as an error; other
        // exceptions go to fail. Errors that are not Exceptions are not caught.
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e)
        }
    }

    /**
     * A null message clears the error.
     */
    fun error(message: String?) = _state.update { it.copy(error = message) }

    /**
     * ApiException is tested first so the server's own text wins; refresh and activate treat
     * ApiException as an IOException, so the order matters here.
     */
    fun explain(e: Throwable): String = when {
        e is ApiException -> e.message ?: "Не удалось выполнить запрос"
        e is IOException -> "Не удалось связаться с сервером. Проверьте подключение"
        else -> e.message ?: "Не удалось выполнить действие"
    }

    private fun fail(e: Exception) {
        // A 401 signs out before the error is shown.
        if (e is ApiException && e.httpCode == 401 && session != null) logout()
        error(explain(e))
    }

    /** The account's key for persisted drafts, outbox and caches. */
    fun cacheKey(): String = session?.token?.let { token ->
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).take(12)
            .joinToString("") { "%02x".format(it) }
    } ?: "signed-out"

    // Account.

    fun login(email: String, password: String, remember: Boolean) {
        // busy is raised and the old error cleared before the call; finally lowers busy on failure
        // too. Only the email is trimmed.
        _state.update { it.copy(busy = true, error = null) }
        launch {
            try {
                activate(SavedSession(api.login(email.trim(), password)), remember)
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    fun startOAuth(provider: String, remember: Boolean): String {
        // The attempt and the remember flag are written to the store so a callback can finish
        // after the process restarts.
        val attempt = OAuthAttempt.create()
        val url = attempt.startUrl(
            "teldalio.pro",
            provider,
            if (BuildConfig.DEBUG) "android_debug" else "android",
        )
        oauth = attempt
        oauthRemember = remember
        store.write(OAUTH, attempt.storage())
        store.write(OAUTH_REMEMBER, remember.toString())
        _state.update { it.copy(busy = true, oauthBusy = true, error = null) }
        return url
    }

    fun oauthCallback(uri: String) {
        // Only URIs with the app's scheme prefix or the callback path are handled; anything else
        // is ignored without an error.
        if (!uri.startsWith("teldalio-android") && "/auth/oauth/callback/" !in uri) return
        // The attempt survives process death in the store; it is used at most once.
        val attempt = oauth ?: store.read(OAUTH)?.let { OAuthAttempt.restore(it) }
        // The remember flag is true if either the memory value or the stored one says so.
        oauthRemember = oauthRemember || store.read(OAUTH_REMEMBER) == "true"
        oauth = null
        store.write(OAUTH, null)
        // A callback with no pending attempt, for example a second delivery of the same URI, ends
        // with an error message.
        if (attempt == null) {
            error("Не удалось завершить вход. Начните вход заново")
            return
        }
        // A newer callback cancels the one still running.
        oauthJob?.cancel()
        oauthJob = viewModelScope.launch {
            try {
                OAuthCallbackLambda(attempt, uri, this@TeldalioViewModel)()
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    fun cancelOAuth() {
        // Cancelling the job does not undo a session that has already been activated.
        oauthJob?.cancel()
        oauth = null
        store.write(OAUTH, null)
        _state.update { it.copy(busy = false, oauthBusy = false) }
    }

    /** Signs in with [next]; without [remember] the session lives only in the running process. */
    suspend fun activate(next: SavedSession, remember: Boolean) {
        // The session is stored only when remembered; writing null removes any stored one.
        store.write(SecureStore.SESSION, if (remember) wireJson.encodeToString(next) else null)
        // The application keeps the session and its remember flag for the rest of the process, so
        // restoreSession can pick it up again.
        application.runtimeSession = next to remember
        remembered = remember
        // The counter is raised before cancel, so callbacks of the old socket are dropped.
        socketGeneration++
        socket?.cancel()
        socket = null
        session = next
        // Raising generation makes every in-flight result of the previous account stale.
        generation++
        api = TeldalioApi(BASE, next.token)
        active = emptyList()
        timelines.clear()
        diagnostics = false
        // The state is rebuilt from scratch except for local settings and origin.
        _state.value = AppState(signedIn = true, busy = true, local = _state.value.local, origin = next.origin)
        // Runs before the network loads, so saved outbox items are queued as pending rows and sent
        // at once.
        restoreMessaging()
        // Captured after the reset. If another activate or a logout happens during loading, the
        // method stops before the socket and push setup.
        val gen = generation
        // An offline start keeps the session. Only a transport IOException is swallowed; an
        // ApiException is rethrown, and the caller's fail logs out on 401.
        try {
            loadAccount() // settings: the account and its settings, which the chat list reads
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // Offline at start: the session stays, and the banner offers a retry.
            if (e is ApiException) throw e
        }
        if (gen != generation) return
        connect(0)
        systemCalls.configure(next.token, _state.value.activeIds, _state.value.settings.sounds)
        push.configure(next.token, _state.value.activeIds, _state.value.settings)
        // Replays the notification that arrived while the account was loading.
        pendingPush?.let(::pushIntent)
    }

    private fun restoreSession() {
        // The process-held session comes first with its remember flag. A stored session counts as
        // remembered, and with neither the method returns.
        val (saved, remember) = application.runtimeSession ?: store.session()?.let { it to true } ?: return
        accountRestoring = true
        launch {
            try {
                activate(saved, remember)
            } finally {
                accountRestoring = false
            }
        }
    }

    /** Debug launch option teldalio.live: signs in with the session file saved in the app's files. */
    fun importLocalTestSession() {
        val file = File(application.filesDir, "teldalio-live-session")
        launch {
            val text = file.readText().trim()
            // The file may hold a SavedSession as JSON or just a raw token; either way the session
            // is not remembered.
            val saved = runCatching { wireJson.decodeFromString<SavedSession>(text) }.getOrElse { SavedSession(text) }
            diagnosticStartupClient = TeldalioApi(BASE, saved.token)
            try {
                activate(saved, false)
            } finally {
                diagnosticStartupClient = null
            }
        }
    }

    fun logout() {
        // Raising both counters drops every pending result and socket callback of the old account.
        // Send jobs are not cancelled, but they drop their results after their own generation
        // check.
        generation++
        socketGeneration++
        socket?.cancel()
        socket = null
        // Only these jobs are cancelled.
        listOf(historyJob, searchJob, refreshJob, oauthJob).forEach { it?.cancel() }
        audio.stop()
        session = null
        api = TeldalioApi(BASE)
        active = emptyList()
        timelines.clear()
        drafts.clear()
        outbox.clear()
        roomsOffset = 0
        // Removes the stored session.
        store.write(SecureStore.SESSION, null)
        application.runtimeSession = null
        // In fixture mode, push and calls were never set for an account, so they are left alone.
        if (!diagnostics) {
            // The push devices of the old account are retired by the binding change.
            push.configure(null, emptySet(), _state.value.settings)
            systemCalls.configure(null, emptySet())
        }
        diagnostics = false
        // The state resets to signed-out and keeps only local settings.
        _state.value = AppState(local = _state.value.local)
    }

    // Profiles and chat list.

    suspend fun refresh() {
        // Captures generation and the client, then runs three requests in turn; nothing is written
        // if the account changed meanwhile.
        val gen = generation
        val client = api
        _state.update { it.copy(refreshing = true) }
        try {
            val (profiles, ids) = client.active()
            val all = client.allProfiles()
            val days = _state.value.settings.days
            val rooms = rooms(client.chats(profiles, 0, days, tags = _state.value.filterTags))
            if (gen != generation) return
            active = profiles
            // The next older page starts right after this first page of days.
            roomsOffset = days
            _state.update {
                // The open room is swapped for its fresh copy when the list still has it,
                // otherwise kept as it was; an empty first page means there is nothing older.
                it.copy(
                    profiles = (profiles + all).distinctBy(Profile::uuid),
                    activeIds = ids,
                    rooms = rooms.sortRooms(it.settings.pinUnread),
                    selected = it.selected?.let { open -> rooms.firstOrNull { room -> room.key == open.key } ?: open },
                    hasOlderRooms = rooms.isNotEmpty(),
                    connectionError = false,
                )
            }
            // Push chat preferences, the badge and mute expiry follow the new list.
            push.chatPreferences(rooms)
            syncBadge()
            refreshMuteExpiry()
        } catch (e: IOException) {
            if (gen == generation && e !is ApiException) _state.update { it.copy(connectionError = true) }
            throw e
        } finally {
            // refreshing and busy are cleared only when the account is still the same.
            if (gen == generation) _state.update { it.copy(refreshing = false, busy = false) }
        }
    }

    fun refreshNow() {
        // A newer refresh cancels the one in flight.
        refreshJob?.cancel()
        refreshJob = launch { refresh() }
    }

    fun olderRooms() {
        // Nothing is paged while a refresh runs or after an empty page.
        if (_state.value.refreshing || !_state.value.hasOlderRooms) return
        val gen = generation
        launch {
            val days = _state.value.settings.days
            val page = rooms(api.chats(active, roomsOffset, days, tags = _state.value.filterTags))
            // Rooms already listed are skipped by key, and an empty page ends paging.
            if (gen != generation) return@launch
            roomsOffset += days
            _state.update { s ->
                val known = s.rooms.map(Room::key).toSet()
                s.copy(
                    rooms = (s.rooms + page.filter { it.key !in known }).sortRooms(s.settings.pinUnread),
                    hasOlderRooms = page.isNotEmpty(),
                )
            }
        }
    }

    fun search(query: String) {
        // The previous query's job is cancelled, and a blank query clears the results instead of
        // searching.
        searchJob?.cancel()
        if (query.isBlank()) {
            _state.update { it.copy(searchRooms = null, searchPending = false, searchError = null) }
            return
        }
        _state.update { it.copy(searchPending = true, searchError = null) }
        val gen = generation
        searchJob = viewModelScope.launch {
            // Debounce: a new keystroke within 300 ms cancels this job before its request goes
            // out.
            delay(300)
            val result = try {
                // Search always starts at offset 0, and no tags are passed.
                rooms(api.chats(active, 0, _state.value.settings.days, search = query.trim()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures land in searchError, not in the shared error, and only for the current
                // account.
                if (gen == generation) _state.update { it.copy(searchPending = false, searchError = explain(e)) }
                return@launch
            }
            if (gen == generation) _state.update { it.copy(searchRooms = result, searchPending = false) }
        }
    }

    fun setChatListFiltersOpened(opened: Boolean) {
        val local = _state.value.local.copy(chatListFiltersOpened = opened)
        // Persisted at once, so the panel state survives restarts.
        store.write(SecureStore.SETTINGS, wireJson.encodeToString(local))
        _state.update { it.copy(local = local) }
    }

    /**
     * The open room is swapped for its copy in the new list when it is present.
     */
    fun replaceRooms(rooms: List<Room>) = _state.update { s ->
        s.copy(
            rooms = rooms,
            selected = s.selected?.let { open -> rooms.firstOrNull { it.key == open.key } ?: open },
        )
    }

    fun syncBadge() {
        // The badge is skipped in fixture mode and when signed out.
        if (!diagnostics && session != null) push.badge(_state.value.rooms, _state.value.local.badgeMessages)
    }

    /**
     * Passes the flag to push and calls. On coming to the foreground with a real session, it
     * reconnects if the socket is down and schedules a refresh.
     */
    fun foreground(value: Boolean) {
        foreground = value
        push.foreground = value
        systemCalls.foreground(value)
        if (!value || session == null || diagnostics) return
        if (socket == null) connect(0)
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch { DelayedRefresh(this@TeldalioViewModel).run() }
    }

    /** Opens the chat of a tapped message notification, once the account is ready. */
    fun pushIntent(nonce: String) {
        // Held in pendingPush while signed out or while the account loads; activate replays it.
        if (session == null || _state.value.busy) {
            pendingPush = nonce
            return
        }
        pendingPush = null
        // An unknown or already consumed nonce does nothing.
        val target = push.consumeTarget(nonce) ?: return
        // A room matches on profile uuid and on the chat id normalised for the room's platform.
        val same = { room: Room ->
            room.profile.uuid == target.profile &&
                canonicalChat(room.chatId, room.profile.platform) == canonicalChat(target.chat, room.profile.platform)
        }
        // A room already in the list opens directly.
        _state.value.rooms.firstOrNull(same)?.let { return open(it) }
        // Otherwise that one active profile is asked for exactly that chat; an inactive profile or
        // an empty reply opens nothing.
        launch {
            val profile = active.firstOrNull { it.uuid == target.profile } ?: return@launch
            rooms(api.chats(listOf(profile), 0, _state.value.settings.days, exact = target.chat))
                .firstOrNull(same)?.let(::open)
        }
    }

    /**
     * Entries that are not objects or that fail to decode are dropped, and duplicate keys keep
     * their first room.
     */
    private fun rooms(page: JsonObject): List<Room> =
        page.array("chats").mapNotNull { (it as? JsonObject)?.let(Room::decode) }.distinctBy(Room::key)

    // The chat socket.

    fun connect(attempt: Int) {
        // Needs a session token and does nothing in fixture mode; any current socket is cancelled
        // first.
        val token = session?.token ?: return
        if (diagnostics) return
        socket?.cancel()
        val gen = generation
        // Each connection gets a fresh socket generation, so callbacks of earlier sockets are
        // ignored.
        val socketGen = ++socketGeneration
        val request = Request.Builder().url("wss://${BuildConfig.API_HOST}/chatws/socket")
            .header("Authorization", token).build()
        // Uses the API's default client, so its connect and read timeouts apply to the handshake.
        socket = api.client.newWebSocket(request, object : WebSocketListener() {
            // A first connect needs no refresh; a reconnect (attempt > 0) does.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // What arrived while the socket was down comes with the next refresh.
                if (attempt > 0) onMain(socketGen) { refreshNow() }
            }

            // Text that is not a JSON object is dropped.
            override fun onMessage(webSocket: WebSocket, text: String) = onMain(socketGen) {
                runCatching { wireJson.parseToJsonElement(text) as JsonObject }.getOrNull()?.let(::socketEvent)
            }

            // Both a failure and a close lead to the same retry.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = retry()
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = retry()

            // Clears socket and hands attempt, gen and socketGen to ConnectRetry.
            private fun retry() = onMain(socketGen) {
                socket = null
                viewModelScope.launch { ConnectRetry(attempt, this@TeldalioViewModel, gen, socketGen).run() }
            }
        })
    }

    /**
     * OkHttp calls the listener on its own threads. This moves the block onto viewModelScope's
     * main dispatcher and runs it only while socketGen is current.
     */
    private fun onMain(socketGen: Long, block: () -> Unit) {
        viewModelScope.launch { if (socketGen == socketGeneration) block() }
    }

    private fun socketEvent(event: JsonObject) {
        // A chats event only schedules a delayed refresh.
        if (event.str("event") == "chats") {
            refreshJob?.cancel()
            refreshJob = viewModelScope.launch { DelayedRefresh(this@TeldalioViewModel).run() }
            return
        }
        val profile = event.str("profile_id")
        val chat = event.str("chat_id")
        // The open room is searched too, so an event can reach a chat that is no longer in the
        // list.
        val room = (_state.value.rooms + listOfNotNull(_state.value.selected)).firstOrNull {
            it.profile.uuid == profile && canonicalChat(it.chatId, it.profile.platform) == canonicalChat(chat, it.profile.platform)
        }
        val timeline = room?.let { timelines[it.key] }
        when (event.str("event")) {
            "message" -> {
                // Without a known room, the message only triggers a refresh, and publish is
                // skipped.
                val message = Message.decode(event.child("message"), profile, room?.chatId ?: chat)
                if (room == null) {
                    refreshNow()
                    return
                }
                // A chat never opened has no timeline, so only its row in the list changes.
                timeline?.merge(listOf(message), liveAt = System.currentTimeMillis())
                val open = _state.value.selected?.key == room.key
                // Only incoming messages raise unread.
                val updated = room.copy(
                    last = message,
                    unread = if (message.own) room.unread else room.unread + 1,
                )
                // The updated room goes to the front of the list before sorting, replacing its old
                // entry.
                _state.update { s ->
                    s.copy(
                        rooms = (listOf(updated) + s.rooms.filter { it.key != room.key }).sortRooms(s.settings.pinUnread),
                        selected = if (open) updated else s.selected,
                    )
                }
                syncBadge()
            }
            "status" -> if (room != null && timeline != null) {
                timeline.applyDeliveryStatus(event, true)
                refreshOutgoingAlbumHistory(room, timeline)
            }
            // Calls: the in-app incoming-call dialog (TeldalioViewModelCalls.kt).
            "incoming_call" -> incomingCall(event.child("call"))
            "service" -> {
                // Takes the id from id, _id or message_id. An empty id matches no row; otherwise
                // every row listing it among its aliases gets the edit.
                val id = event.child("message").str("id", "_id", "message_id")
                timeline?.messages?.filter { id.isNotEmpty() && id in it.aliases }
                    ?.forEach { message -> timeline.update(message.rowId) { it.applyingServiceEdit(event) } }
            }
        }
        // Publishes after any event, whether or not it matched a room.
        publish()
    }

    // The conversation.

    fun open(room: Room) {
        // Cached messages show at once. The forceBottom counter tells the list to scroll down, and
        // a fresh history load replaces any earlier one.
        val timeline = timelines.getOrPut(room.key) { Timeline() }
        _state.update {
            it.copy(
                selected = room,
                draft = drafts[room.key].orEmpty(),
                reply = null,
                editing = null,
                messages = timeline.messages,
                seekRow = null,
                forceBottom = it.forceBottom + 1,
            )
        }
        publish()
        if (!diagnostics) push.read(room.profile.uuid, room.chatId)
        historyJob?.cancel()
        if (!diagnostics) historyJob = launch { loadHistory(room, true) }
    }

    fun closeChat() {
        // The timeline stays in timelines, so reopening the chat shows its rows at once.
        historyJob?.cancel()
        _state.update { it.copy(selected = null, messages = emptyList(), draft = "", reply = null, editing = null) }
    }

    fun back() = closeChat()

    /** Loads the newest page ([refresh]) or the next older page of [room]'s history. */
    suspend fun loadHistory(room: Room, refresh: Boolean) {
        val timeline = timelines.getOrPut(room.key) { Timeline() }
        // An older-page load is skipped while one runs or when no more history exists; a refresh
        // always runs.
        if (!refresh && (timeline.loading || !timeline.hasMore)) return
        // Needs a coroutine with a Job, which every launch in viewModelScope has; the fetch and
        // merge pass it to checkOwner.
        val job = coroutineContext[Job]!!
        val gen = generation
        val client = api
        // A refresh always starts at offset 0; an older page continues from timeline.offset.
        val offset = if (refresh) 0 else timeline.offset
        val showSystem = _state.value.settings.showSystem
        val fetch = HistoryFetchLambda(client, room, offset, showSystem, job, gen, this, timeline)
        val merge = HistoryMergeCallback(room, refresh, offset, timeline, Ref.IntRef(), Ref.BooleanRef(), job, gen, this, client)
        // The loading flag is published before fetching and cleared in finally, even when the load
        // fails or is cancelled.
        timeline.loading = true
        publish()
        try {
            // WhatsApp may still be fetching an empty chat's history: poll until it arrives.
            if (room.channel == Channel.WZ && offset == 0 && timeline.messages.isEmpty()) {
                // The WZ history state is written only while this timeline is still the map's
                // entry for the room.
                awaitWhatsAppHistory({ fetch(it) }, merge, { state ->
                    if (timelines[room.key] === timeline) timeline.whatsAppHistory = state
                    publish()
                })
            } else {
                merge(fetch(true))
            }
        } finally {
            timeline.loading = false
            publish()
        }
    }

    /** A participant got a new colour: the open chat is published again once the current pass is done. */
    internal fun scheduleParticipantColors() {
        // Launched, so publish runs after the current pass instead of inside it.
        viewModelScope.launch { publish() }
    }

    /** Copies the open chat's timeline into the state. */
    internal fun publish() {
        // Only the open chat is published; a room without a timeline publishes nothing.
        val room = _state.value.selected ?: return
        val timeline = timelines[room.key] ?: return
        _state.update {
            // The key is checked again inside update in case another chat was opened meanwhile.
            if (it.selected?.key != room.key) it else it.copy(
                messages = timeline.messages,
                historyLoading = timeline.loading,
                historyMore = timeline.hasMore,
                unreadAnchor = timeline.unreadAnchor,
                whatsAppHistory = timeline.whatsAppHistory,
                messageArrivalTimes = timeline.arrivalTimes,
            )
        }
    }

    suspend fun markRead(room: Room) {
        val key = room.key
        // readingRooms marks the read in flight, and atBottom will not start another while it is
        // set.
        _state.update { it.copy(readingRooms = it.readingRooms + key) }
        try {
            if (!diagnostics) {
                // The boundary is the newest incoming readable message, or null when there is
                // none. Fixture mode skips the network but still clears unread.
                api.read(room, timelines[key]?.messages?.lastOrNull { !it.own && it.readable }, deviceId)
                push.read(room.profile.uuid, room.chatId)
            }
            // On success, unread drops to 0 in both the list and the open room, and any old read
            // error is cleared.
            _state.update { s ->
                s.copy(
                    rooms = s.rooms.map { if (it.key == key) it.copy(unread = 0) else it },
                    selected = s.selected?.let { if (it.key == key) it.copy(unread = 0) else it },
                    readErrors = s.readErrors - key,
                )
            }
            syncBadge()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A 401 signs out. finally still removes the key from readingRooms.
            if (e is ApiException && e.httpCode == 401) return logout()
            // A stored read error stops auto-read for that room until a manual read succeeds.
            _state.update { it.copy(readErrors = it.readErrors + (key to explain(e))) }
        } finally {
            _state.update { it.copy(readingRooms = it.readingRooms - key) }
        }
    }

    fun manualRead(room: Room) {
        launch { markRead(room) }
    }

    /** The open chat was scrolled to its newest message: auto-read marks it read. */
    fun atBottom(room: Room) {
        val s = _state.value
        // The list's copy is preferred for its current unread count, then the open room; an
        // unknown room does nothing.
        val current = s.rooms.firstOrNull { it.key == room.key } ?: s.selected?.takeIf { it.key == room.key } ?: return
        // Auto-read needs the setting, unread messages, no read in flight and no earlier read
        // error.
        if (s.local.autoRead && current.unread > 0 && room.key !in s.readingRooms && room.key !in s.readErrors) {
            launch { markRead(current) }
        }
    }

    fun setDraft(text: String) {
        val room = _state.value.selected ?: return
        _state.update { it.copy(draft = text) }
        // A blank draft is deleted instead of stored.
        if (text.isBlank()) drafts.remove(room.key) else drafts[room.key] = text
        saveMessaging()
    }

    fun send() {
        val s = _state.value
        val room = s.selected ?: return
        val text = s.draft.trim()
        // Nothing is sent without trimmed text or attachments.
        if (text.isEmpty() && s.attachments.isEmpty()) return
        val item = OutboxItem(localId = UUID.randomUUID().toString(), room = room, text = text, files = s.attachments, replyId = s.reply?.id.orEmpty())
        // The item is queued before saveMessaging, so the saved outbox already holds it.
        queueOutgoing(item)
        drafts.remove(room.key)
        saveMessaging()
        _state.update { it.copy(draft = "", reply = null, attachments = emptyList(), forceBottom = it.forceBottom + 1) }
        publish()
        deliver(item)
    }

    // Composer: the composer's messages besides the draft go out through the outbox too.
    /** Queues [text] and [files] for [room] and delivers them. */
    internal fun sendToRoom(room: Room, text: String, files: List<PendingFile>) {
        val item = OutboxItem(localId = UUID.randomUUID().toString(), room = room, text = text, files = files)
        queueOutgoing(item)
        saveMessaging()
        publish()
        deliver(item)
    }
    // End of the composer's block.

    /** Shows [item] as a pending own row of its chat and keeps it in the outbox until it is delivered. */
    internal fun queueOutgoing(item: OutboxItem) {
        val room = item.room
        // The pending row has an empty id and uses localId as its rowId, which acknowledge, retry
        // and failures look up later. time is in seconds.
        val message = Message(
            id = "",
            profileId = room.profile.uuid,
            chatId = room.chatId,
            text = item.text,
            time = System.currentTimeMillis() / 1000,
            own = true,
            rowId = item.localId,
            // The local copies show until the server's links arrive.
            files = item.files.map {
                // type is the MIME subtype: "image/jpeg" gives "jpeg", and a MIME without a slash
                // gives "".
                MediaFile(
                    url = File(it.path).toURI().toString(),
                    name = it.name,
                    mime = it.mime,
                    type = it.mime.substringAfter('/', ""),
                    width = it.width,
                    height = it.height,
                    isRound = it.isVideoNote,
                )
            },
            pending = true,
        )
        // Re-queuing the same localId replaces its outbox entry.
        timelines.getOrPut(room.key) { Timeline() }.apply { merge(listOf(message)) }.trackOutgoingAlbum(message)
        outbox[item.localId] = item
    }

    fun retry(message: Message) {
        // Only rows still held in the outbox can be retried.
        val item = outbox[message.rowId] ?: return
        timelines[item.room.key]?.update(message.rowId) { it.copy(pending = true, failure = "") }
        publish()
        deliver(item)
    }

    internal fun deliver(item: OutboxItem) {
        // The generation is captured so a reply arriving after an account switch is dropped.
        val gen = generation
        val timeline = timelines.getOrPut(item.room.key) { Timeline() }
        // Files sent one message each come back as one task each; an album is one task.
        fun taskIds(response: JsonObject) = response.array("task_ids").mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        viewModelScope.launch {
            try {
                // Fixture mode fakes a reply whose message_id is the local id.
                val response = if (diagnostics) obj("message_id" to item.localId) else api.send(
                    item,
                    deviceId,
                    onQueued = { _state.update { it.copy(uploadQueued = it.uploadQueued + item.localId) } },
                    progress = { value ->
                        _state.update { it.copy(uploadQueued = it.uploadQueued - item.localId, uploadProgress = it.uploadProgress + (item.localId to value)) }
                    },
                )
                if (gen != generation) return@launch
                val tasks = taskIds(response)
                // More than one task id means one message per file; otherwise one acknowledgement
                // with task_id and message_id or id.
                if (tasks.size > 1) timeline.acknowledgeFiles(item.localId, tasks)
                else timeline.acknowledge(item.localId, response.str("task_id"), response.str("message_id", "id"))
                // Only a confirmed send leaves the outbox.
                outbox.remove(item.localId)
                saveMessaging()
            } catch (e: CancellationException) {
                throw e
            } catch (e: PartialSend) {
                if (gen != generation) return@launch
                // The accepted files get rows of their own; the rest stay on this row, failed, for a retry.
                timeline.acceptedPrefix(item.localId, e.accepted, taskIds(e.response), item.accepted)
                timeline.update(item.localId) {
                    it.copy(text = "", reply = null, files = it.files.drop(e.accepted), pending = false, failure = explain(e))
                }
                outbox[item.localId] = item.copy(
                    text = "",
                    files = item.files.drop(e.accepted),
                    replyId = "",
                    accepted = item.accepted + e.accepted,
                    operationId = UUID.randomUUID().toString(),
                )
                saveMessaging()
            } catch (e: Exception) {
                // On other failures the item stays in the outbox, so retry can resend it; a 401
                // signs out instead.
                if (gen != generation) return@launch
                if (e is ApiException && e.httpCode == 401) return@launch logout()
                timeline.update(item.localId) { it.copy(pending = false, failure = explain(e)) }
            }
            // Clears the upload markers on every path that reaches it.
            _state.update { it.copy(uploadProgress = it.uploadProgress - item.localId, uploadQueued = it.uploadQueued - item.localId) }
            publish()
        }
    }

    private suspend fun restoreMessaging() {
        // Only a remembered session has saved drafts and outbox.
        if (!remembered) return
        val scope = cacheKey()
        // Keys are suffixed with this account's cacheKey. Unreadable saved data is ignored, and
        // messaging starts empty.
        val saved = runCatching {
            restoreMessagingState({ listOf(DRAFTS, OUTBOX).mapNotNull { k -> store.read(k + scope)?.let { k + scope to it } }.toMap() }, scope)
        }.getOrNull() ?: return
        drafts.putAll(saved.drafts)
        // Messages the outbox still holds are sent again; the request id keeps the server from
        // storing one twice.
        saved.outbox.values.forEach { item ->
            queueOutgoing(item)
            deliver(item)
        }
    }

    internal fun saveMessaging() {
        // Nothing is written when signed out or when the session is not remembered.
        if (session == null || !remembered) return
        val scope = cacheKey()
        store.write(DRAFTS + scope, wireJson.encodeToString(drafts.toMap()))
        store.write(OUTBOX + scope, wireJson.encodeToString(outbox.toMap()))
    }

    // Debug launch options: the offline fixture.

    fun loadDiagnostics(style: String) {
        // Raising generation drops any result from the real account; the fixture profile and four
        // rooms then replace the state.
        generation++
        diagnostics = true
        push.diagnostics(true)
        val profile = Profile(uuid = "fixture", platform = "wz", name = "Диагностика", phone = "79000000000")
        active = listOf(profile)
        timelines.clear()
        // Chat ids are "7900000000" plus the index, and the second room is the group.
        val rooms = listOf("Анна Смирнова", "Команда поддержки", "Иван Петров", "Заказы").mapIndexed { i, name ->
            fixtureRoom(profile, "7900000000$i", name, i, group = i == 1)
        }
        _state.value = AppState(
            signedIn = true,
            profiles = active,
            activeIds = setOf(profile.uuid),
            rooms = rooms,
            settings = Settings(theme = style),
            local = _state.value.local,
            hasOlderRooms = false,
        )
    }

    fun addDiagnosticsRooms(count: Int) {
        val profile = active.firstOrNull() ?: return
        val start = _state.value.rooms.size
        // Numbering continues from the current room count, padded to six digits: index 4 gives
        // "79100000004".
        val rooms = (start until start + count).map { fixtureRoom(profile, "79100${it.toString().padStart(6, '0')}", "Чат $it", it) }
        _state.update { it.copy(rooms = it.rooms + rooms) }
    }

    fun addDiagnosticsMessages(messages: List<Message>) {
        val room = _state.value.rooms.firstOrNull() ?: return
        // The messages are rewritten to the first room's profile and chat before merging.
        timelines.getOrPut(room.key) { Timeline() }
            .merge(messages.map { it.copy(profileId = room.profile.uuid, chatId = room.chatId) })
        publish()
    }

    private fun fixtureRoom(profile: Profile, chatId: String, name: String, index: Int, group: Boolean = false): Room {
        // Rooms are spaced an hour apart going back from a fixed base time. Each room's six
        // messages are 600 s apart and end at the room's time: even rows are incoming with the
        // room name as author, odd rows are own. unread is the index modulo 3.
        val time = 1_800_000_000L - index * 3_600L
        val history = (0 until 6).map { n ->
            Message(
                id = "$chatId-$n",
                profileId = profile.uuid,
                chatId = chatId,
                text = if (n % 2 == 0) "Здравствуйте! Сообщение $n" else "Добрый день, ответ $n",
                time = time - (5 - n) * 600L,
                own = n % 2 == 1,
                author = if (n % 2 == 1) "" else name,
                rowId = "$chatId-$n",
            )
        }
        val room = Room(profile = profile, chatId = chatId, name = name, unread = index % 3, group = group, last = history.last())
        timelines.getOrPut(room.key) { Timeline() }.apply {
            merge(history)
            // hasMore is false, so no older history is requested.
            hasMore = false
        }
        return room
    }

    override fun onCleared() {
        // Raising the counter drops socket callbacks still queued for viewModelScope.
        socketGeneration++
        socket?.cancel()
        // Leaves the push fixture mode that loadDiagnostics turned on.
        if (diagnostics) push.diagnostics(false)
    }

    // Stories (stories/, data/Stories*Collector): the feed, its interactions and the publisher, bound to the
    // session and the active profiles by StoriesBindingFlow.
    val storiesFeed = StoriesFeedCoordinator(viewModelScope)
    /**
     * Initialised in source order, after the first init block has already run.
     */
    val storiesInteractions = StoriesInteractions(viewModelScope, storiesFeed)
    internal val storiesOwner = StoriesSessionOwner(
        scope = viewModelScope,
        read = { store.read(it).orEmpty() },
        write = { key, value -> store.write(key, value) },
        onPublished = { storiesFeed.refresh() },
    )
    internal var storiesReaderClient: TeldalioApi? = null
    internal var storiesReader: StoriesReadApi? = null
    /** The offline fixture's stand-in feed; null reads the real one. */
    internal var diagnosticStoriesReader: StoriesFeedReader? = null

    init {
        // Runs after the stories fields above exist, since Kotlin runs initialisers and init
        // blocks in the order they appear.
        viewModelScope.launch { StoriesBindingFlow(_state, this@TeldalioViewModel).collect(StoriesSnapshotCollector(this@TeldalioViewModel)) }
    }

    /**
     * Hands over the current client, generation as revision, and the active profiles. The account
     * hash is sent only when signed in. A profile counts as valid only while an active profile has
     * the same uuid and token.
     */
    fun storiesPublisher(): StoriesPublisher = storiesOwner.get(
        api = api,
        revision = generation,
        active = active,
        accountHash = session?.let { cacheKey() },
        valid = { profile -> active.any { it.uuid == profile.uuid && it.token == profile.token } },
    )
    // End of the stories members.

    private companion object {
        val BASE = "https://" + BuildConfig.API_HOST
        const val DEVICE_ID = "device_id"
        const val OAUTH = "oauth"
        const val OAUTH_REMEMBER = "oauth.remember"
        // These prefixes get the account's cacheKey appended.
        const val DRAFTS = "drafts."
        const val OUTBOX = "outbox."
        const val PARTICIPANT_COLORS = "participant_colors"
    }
}

/** Stops a history fetch whose job, account, timeline or client is no longer current. */
internal fun checkOwner(job: Job, gen: Long, viewModel: TeldalioViewModel, client: TeldalioApi, room: Room, timeline: Timeline) {
    // A history fetch is stale when its job stopped, the account changed, the room's timeline was
    // replaced, or the client was replaced. The CancellationException passes through launch
    // without showing an error.
    if (!job.isActive || gen != viewModel.generation || viewModel.timelines[room.key] !== timeline || viewModel.api !== client) {
        throw CancellationException("История больше не нужна")
    }
}

/** Merges one fetched history page into [timeline] and publishes it. */
internal fun mergePage(
    room: Room,
    refresh: Boolean,
    offset: Int,
    timeline: Timeline,
    pageCount: Ref.IntRef,
    waitingRemote: Ref.BooleanRef,
    job: Job,
    gen: Long,
    viewModel: TeldalioViewModel,
    client: TeldalioApi,
    page: JsonObject,
) {
    // Checked first, so a stale page never touches the timeline.
    checkOwner(job, gen, viewModel, client, room, timeline)
    val messages = page.array("messages").mapNotNull { (it as? JsonObject)?.let { j -> Message.decode(j, room.profile.uuid, room.chatId) } }
    // A refresh merges the newest page; an older page is added in front.
    if (refresh) timeline.merge(messages) else timeline.prependHistoryPage(messages)
    pageCount.element++
    waitingRemote.element = page.remoteHistoryLoading()
    // The offset only grows: a page of 50 at offset 50 gives 100, and a later refresh of 30 at
    // offset 0 leaves 100.
    timeline.offset = maxOf(timeline.offset, offset + messages.size)
    timeline.hasMore = page.historyHasMore(messages.size)
    // The unread anchor is set once, on the first non-empty page.
    if (!timeline.historyLoaded && messages.isNotEmpty()) {
        timeline.historyLoaded = true
        // The first unread message of the chat, counted back from the newest incoming ones.
        timeline.unreadAnchor = room.unread.takeIf { it > 0 }?.let { unread ->
            timeline.messages.filter { !it.own && !it.system }.takeLast(unread).firstOrNull()?.rowId
        }
    }
    viewModel.publish()
}
