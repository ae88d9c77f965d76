/*
 * Runs the caller side of an incoming call: it fetches and validates a grant for the invitation,
 * starts the call over HTTPS, and opens a media WebSocket that negotiates PCM audio. It then
 * streams 10 ms microphone frames up and plays received frames down. prepare must finish before
 * startAudio; it suspends on the ready deferred, which the socket listener completes or fails. The
 * volatile flags carry negotiation progress and shutdown between OkHttp callback threads, the IO
 * coroutines and the caller. Every failure or remote end reports through onEnded, and close tears
 * everything down once.
 */
package pro.teldalio.android.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import pro.teldalio.android.BuildConfig
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.flag
import pro.teldalio.android.data.num
import pro.teldalio.android.data.obj
import pro.teldalio.android.data.serverInstant
import pro.teldalio.android.data.str
import pro.teldalio.android.data.wireJson
import pro.teldalio.android.push.CallInvitation

/**
 * onEnded receives true from the failure paths and false when the far side hangs up or the socket
 * closes on its own; it can be invoked from OkHttp or coroutine threads.
 */
class NativeCallerSession(
    private val context: Context,
    val invitation: CallInvitation,
    private val token: String,
    private val onEnded: (Boolean) -> Unit,
) {
    /**
     * Records the last step prepare or the socket listener reached, so a failure can be attributed
     * to a step such as "grant-url" or "websocket".
     */
    var stage: String = "grant"
        private set
    /**
     * Two dashless 32-character UUIDs joined into 64 hex characters; it is sent as
     * X-Caller-Browser on both the HTTP start request and the WebSocket handshake.
     */
    val owner: String =
        UUID.randomUUID().toString().replace("-", "") +
            UUID.randomUUID().toString().replace("-", "")
    /**
     * Redirects are disabled, so a response cannot move the grant or start requests to another
     * host.
     */
    private val client =
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    private val api =
        TeldalioApi("https://voice.example", token, client)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds at most 12 received frames; trySend never blocks the socket thread, and when the
     * channel is full the oldest frame is dropped to keep playback delay bounded.
     */
    private val playback = Channel<ByteArray>(12, BufferOverflow.DROP_OLDEST)
    /**
     * Completed by the listener once negotiation succeeds, or failed with the cause; prepare
     * awaits it.
     */
    private val ready = CompletableDeferred<Unit>()
    private var socket: WebSocket? = null
    private var recorder: AudioRecord? = null
    private var player: AudioTrack? = null
    /**
     * engine, codec and dial are written on the OkHttp thread; dial ensures callTo is sent at most
     * once.
     */
    @Volatile private var engine = false
    @Volatile private var codec = false
    @Volatile private var dial = false
    @Volatile private var closed = false
    @Volatile var muted = false

    /**
     * The 15 s timeout covers the whole sequence, including the wait for the socket to become
     * ready.
     */
    suspend fun prepare() = withTimeout(15_000) {
        val grant =
            api.request(
                "/messanger/calls/incoming/${invitation.id}/grant",
                "POST",
                obj(
                    "profile_uuid" to invitation.profile,
                    "revision" to invitation.revision,
                ),
            )
        stage = "grant-identity"
        // The grant must echo this call id and carry a 64-character lowercase hex token, because
        // that token is later sent as X-Caller-Invitation.
        require(
            grant.str("call_id") == invitation.id &&
                Regex("[a-f0-9]{64}").matches(grant.str("incoming_grant"))
        ) { "Приглашение больше недоступно" }
        stage = "grant-expiry"
        require(
            grant.str("platform") == invitation.platform &&
                serverInstant(grant.str("expires_at")).isAfter(Instant.now())
        ) { "Приглашение больше недоступно" }
        stage = "grant-url"
        val callUri = URI(grant.str("call_url"))
        // Only the exact https origin (default port or 443, no user info, query or fragment) and
        // this call's path are accepted; anything else throws IllegalArgumentException.
        require(
            callUri.scheme == "https" &&
                callUri.host == "voice.example" &&
                callUri.port in setOf(-1, 443) &&
                callUri.userInfo == null &&
                callUri.query == null &&
                callUri.fragment == null &&
                callUri.path == "/caller/call/${invitation.id}"
        )
        stage = "start"
        val allowed = grant.str("incoming_grant")
        // A status of ended, failed, interrupted or expired aborts before any socket is opened.
        check(request("start", allowed).str("status") !in setOf("ended", "failed", "interrupted", "expired")) {
            "Звонок уже завершён"
        }
        // close may have run while the requests above were suspended; this prevents opening a
        // socket for a closed session.
        check(!closed)
        val request =
            Request.Builder()
                .url("wss://voice.example/caller/api/calls/${invitation.id}/media")
                .header("Origin", api.base)
                .header("X-Caller-Browser", owner)
                .header("Sec-WebSocket-Protocol", "caller.v1")
                .build()
        stage = "websocket"
        socket =
            client.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // The session may have closed while the handshake was in flight, so the
                        // new socket is shut immediately.
                        if (closed) {
                            webSocket.close(1000, "closed")
                            return
                        }
                        // The server must echo the requested caller.v1 subprotocol; otherwise the
                        // call fails before any command is sent.
                        if (response.header("Sec-WebSocket-Protocol") != "caller.v1") {
                            ready.completeExceptionally(IllegalStateException("Неподдерживаемый протокол звонка"))
                            onEnded(true)
                            return
                        }
                        stage = "audio-codec"
                        webSocket.send(
                            obj(
                                "command" to "audio-codec",
                                "codec" to "pcm",
                                "split_video" to true,
                                "request_id" to "codec",
                            ).toString()
                        )
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        if (closed) return
                        // Frames that CallerWire.decode rejects as null are dropped silently.
                        CallerWire.decode(bytes.toByteArray())?.let(playback::trySend)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Messages over 32,768 characters are ignored without being parsed.
                        if (closed || text.length > 32_768) return
                        runCatching {
                            val json = wireJson.parseToJsonElement(text).jsonObject
                            // check returns only if every field matches, so codec is set only
                            // after a valid reply; a mismatch throws into onFailure below.
                            when (json.str("event")) {
                                "audio-codec" ->
                                    check(
                                        json.flag("ok") &&
                                            json.str("codec") == "pcm" &&
                                            json.num("sample_rate") == 48_000L &&
                                            json.num("channels") == 2L &&
                                            json.num("frame_ms") == 10L
                                    ).also { codec = true }
                                "ready" -> engine = true
                                "hangup" -> {
                                    ready.completeExceptionally(IllegalStateException("Звонок завершён"))
                                    onEnded(false)
                                    return@runCatching
                                }
                                "error" -> {
                                    if (BuildConfig.DEBUG) {
                                        val code = json.str("code").takeIf { Regex("[A-Za-z0-9_]{1,80}").matches(it) }
                                        Log.w("TeldalioCall", "Media error: ${code ?: "unknown"}")
                                    }
                                    throw IllegalStateException("Не удалось подключить звонок")
                                }
                            }
                            // Outside the max platform, a confirmed codec is enough to release
                            // prepare.
                            if (codec && invitation.platform != "max") ready.complete(Unit)
                            // On max, callTo is sent only after both codec confirmation and the
                            // ready event, in either order; ready then waits for the accept
                            // result.
                            if (codec && engine && invitation.platform == "max" && !dial) {
                                dial = true
                                webSocket.send(obj("command" to "callTo", "request_id" to "accept").toString())
                            }
                            // The accept reply must carry no error field for ready to complete;
                            // otherwise check throws and the call ends as failed.
                            if (json.str("request_id") == "accept" && json.str("event") == "result") {
                                check(json["error"] == null && json.flag("ok", true))
                                ready.complete(Unit)
                            }
                        }.onFailure {
                            ready.completeExceptionally(it)
                            onEnded(true)
                        }
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        if (closed) return
                        if (BuildConfig.DEBUG) {
                            Log.w(
                                "TeldalioCall",
                                "WebSocket failed: ${t.javaClass.simpleName}, HTTP ${response?.code ?: 0}",
                            )
                        }
                        ready.completeExceptionally(t)
                        onEnded(true)
                    }
                    // Answers the peer's close so the closing handshake finishes and onClosed
                    // follows.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        if (closed) return
                        ready.completeExceptionally(IllegalStateException("Соединение закрыто"))
                        onEnded(false)
                    }
                },
            )
        // Throws whatever the listener failed ready with, or CancellationException if close
        // cancels it first.
        ready.await()
        stage = "audio"
    }

    /**
     * Sends an empty token so the caller endpoints rely on the Origin, X-Caller-Browser and
     * optional X-Caller-Invitation headers built here.
     */
    private suspend fun request(
        action: String,
        grant: String = "",
    ): JsonObject = api.request(
        "/caller/api/calls/${invitation.id}/$action",
        "POST",
        obj(),
        token = "",
        extraHeaders =
            buildMap {
                put("Origin", api.base)
                put("X-Caller-Browser", owner)
                if (grant.isNotEmpty()) put("X-Caller-Invitation", grant)
            },
    )

    fun startAudio() {
        // Requires the socket negotiation from prepare to be finished and the session still open.
        check(!closed && ready.isCompleted)
        // 7,680 bytes is 3,840 16-bit mono samples, which is 80 ms at 48 kHz; the device minimum
        // is used when it is larger.
        val inputSize = maxOf(AudioRecord.getMinBufferSize(48_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 7_680)
        val input = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(AudioFormat.Builder().setSampleRate(48_000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(inputSize).build()
        recorder = input
        // recorder is stored before this check, so close can still release it if initialization
        // failed.
        check(input.state == AudioRecord.STATE_INITIALIZED) { "Микрофон недоступен" }
        val output = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(48_000).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(48_000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), 15_360))
            .setTransferMode(AudioTrack.MODE_STREAM).build()
        player = output
        input.startRecording()
        output.play()
        scope.launch {
            // 480 samples at 48 kHz is one 10 ms frame, matching the frame_ms the server
            // confirmed.
            val frame = ShortArray(480)
            while (isActive && !closed) {
                val read = input.read(frame, 0, frame.size, AudioRecord.READ_BLOCKING)
                // A zero or negative read, which includes AudioRecord error codes, ends the call
                // as failed unless close caused it.
                if (read <= 0) {
                    if (!closed) onEnded(true)
                    break
                }
                // Muting keeps sending frames but zeroes the samples, so timing on the far side is
                // unaffected.
                if (muted) frame.fill(0, 0, read)
                // 23,040 bytes equals twelve 1,920-byte blocks, the size of 480 16-bit stereo
                // samples.
                val ws = socket ?: break
                // Skip the frame while the send queue is backed up.
                if (ws.queueSize() > 23_040) continue
                // send returns false once the socket is closing or its queue is full, which ends
                // the call as failed.
                if (!ws.send(CallerWire.encode(CallerWire.stereo(frame, read))!!.toByteString())) {
                    onEnded(true)
                    break
                }
            }
        }
        scope.launch {
            // The loop ends when close closes the channel or the session is marked closed.
            for (bytes in playback) {
                if (closed) break
                // A negative write result is an AudioTrack error and ends the call.
                if (output.write(bytes, 0, bytes.size, AudioTrack.WRITE_BLOCKING) < 0) {
                    onEnded(true)
                    break
                }
            }
        }
    }

    /**
     * closed is set first so the listener callbacks and both audio loops stop before resources are
     * released.
     */
    fun close() {
        if (closed) return
        closed = true
        // Cancelling ready makes a prepare still waiting on it throw instead of hanging until the
        // timeout.
        ready.cancel()
        socket?.cancel()
        socket = null
        scope.cancel()
        playback.close()
        // stop throws if recording never started, so it is wrapped; release still runs afterwards.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        runCatching { player?.pause(); player?.flush(); player?.stop() }
        player?.release()
        player = null
        // Also cancels any grant or start request still running on the shared client.
        client.dispatcher.cancelAll()
    }
}
