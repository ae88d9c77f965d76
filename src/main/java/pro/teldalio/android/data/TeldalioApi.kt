/*
 * Wraps the messaging server's HTTP API on OkHttp. Each endpoint method builds a path, a query and
 * a JSON body. request adds the headers and encodes the body, and execute runs the call through
 * await and turns the reply into a JsonObject or an exception. execute throws ApiException for
 * HTTP or business failures, judged by failedBusinessResponse, and PartialSend when a failed reply
 * still counts sent messages. Three clients built from one base share its connection setup but
 * differ in timeouts: the default one, a long one for transcription and a longer one for uploads.
 * send puts file uploads through a mutex owned by the instance and picks either the video-note
 * JSON route or the multipart route.
 */
package pro.teldalio.android.data

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlin.coroutines.resumeWithException
import java.io.IOException
import android.util.Log
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import pro.teldalio.android.BuildConfig

/**
 * Returns true when the status is error, fail or failed in any case, and false for the legacy file
 * reply. Otherwise it is true only when error is a primitive whose text is not empty, false, null
 * or 0. Examples: {"error":"0"} and {"error":null} give false, {"error":true} gives true, and an
 * object or array under error gives false.
 */
fun JsonObject.failedBusinessResponse(): Boolean {
    val status = str("status").lowercase()
    // A "done" status with uuid "type_file" is a legacy file response, not a failure.
    val legacyFile = status == "done" && str("uuid") == "type_file"
    if (status in setOf("error", "fail", "failed")) return true
    if (legacyFile) return false
    val raw = (get("error") as? JsonPrimitive)?.contentOrNull ?: return false
    return raw !in setOf("", "false", "null", "0")
}

/**
 * Suspends until the enqueued call answers. Cancelling the coroutine cancels the call, and a
 * failure resumes with its IOException. A response that arrives after cancellation, or that is
 * dropped during resume, is closed so its connection is not held. The caller owns the returned
 * response and must close it, as execute does with use.
 */
suspend fun okhttp3.Call.await(): okhttp3.Response =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) { if (continuation.isActive) continuation.resumeWithException(e) }
            // The response is closed if it cannot be delivered to the coroutine.
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                if (continuation.isActive) continuation.resume(response) { _, value, _ -> value.close() }
                else response.close()
            }
        })
    }

/**
 * Holds the base URL and the account token used when a call passes none. The default client waits
 * 15 s to connect, 45 s to read and 120 s to write.
 */
class TeldalioApi(
    val base: String,
    val token: String = "",
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
) {
    // Transcription responses can take several minutes.
    private val transcriptionClient = client.newBuilder()
        .readTimeout(610, TimeUnit.SECONDS)
        .callTimeout(620, TimeUnit.SECONDS)
        .build()

    /**
     * Held for the whole multipart upload of a message with files, so within one instance such
     * uploads go one at a time; text-only and video-note sends do not take it. The view model
     * builds a new instance on each sign-in and sign-out, so a queue never outlives its account.
     */
    private val uploadMutex = Mutex()

    /**
     * Built from client, so it shares its connection setup. It allows 300 s of silence in either
     * direction and at most 1800 s for the whole call, upload included.
     */
    private val uploadClient = client.newBuilder()
        .writeTimeout(300, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .callTimeout(1800, TimeUnit.SECONDS)
        .build()

    /** Requests a transcription of the audio file at [fileUrl]. */
    suspend fun transcribeAudio(
        profileId: String,
        fileUrl: String,
        auth: String = token,
        chatId: String = "",
        messageId: String = "",
        fileIndex: Int = 0
    ): String {
        // The chat fields are merged in only when chatId is not blank; on a key clash the
        // right-hand map wins.
        var body = obj("profile_id" to profileId, "file_url" to fileUrl)
        if (chatId.isNotBlank()) {
            body = JsonObject(
                body + obj(
                    "chat_id" to chatId,
                    "message_id" to messageId,
                    "file_index" to fileIndex
                )
            )
        }
        // Runs on the transcription client, so the read may wait up to 610 s and the whole call
        // 620 s. A 413 on this path is not turned into the file-size message in execute.
        val response = request(
            "/messanger/audio/transcribe", "POST", body, token = auth,
            httpClient = transcriptionClient
        )
        // Takes the first of transcription, text or result that is present, even if it holds null
        // or a number. The value must be a non-empty string after trimming, or 422 is thrown.
        // Example: {"transcription":null,"text":"hi"} picks the JsonNull and fails instead of
        // falling through to text.
        return (response["transcription"] ?: response["text"] ?: response["result"])
            ?.let { (it as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim() }
            ?.takeIf(String::isNotEmpty)
            ?: throw ApiException(422, "Не удалось распознать речь")
    }

    fun url(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
        val builder = (base.trimEnd('/') + path).toHttpUrl().newBuilder()
        query.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return builder.build()
    }

    suspend fun request(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        query: Map<String, String> = emptyMap(),
        token: String = this.token,
        extraHeaders: Map<String, String> = emptyMap(),
        httpClient: OkHttpClient = client
    ): JsonObject {
        val builder = Request.Builder().url(url(path, query))
        // An empty token sends no Authorization header at all. Login relies on this.
        if (token.isNotEmpty()) builder.header("Authorization", token)
        builder.header("Cache-Control", "no-cache")
        // header() replaces any earlier value, so extraHeaders, applied last, can override
        // Authorization or Cache-Control.
        extraHeaders.forEach { (key, value) -> builder.header(key, value) }
        // GET and HEAD must carry no body in OkHttp. Every other method sends the JSON body as
        // UTF-8, or {} when body is null.
        builder.method(
            method,
            if (method in setOf("GET", "HEAD")) null
            else (body ?: obj()).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        )
        return execute(builder.build(), httpClient)
    }

    /**
     * Reads the whole body as text and closes the response through use. The checks run in this
     * order: 413, then parsing, then partial send, then the general failure, so a partial send is
     * never reported as a plain error.
     */
    suspend fun execute(
        req: Request,
        httpClient: OkHttpClient = client
    ): JsonObject = httpClient.newCall(req).await().use { response ->
        if (response.code == 413 && req.url.encodedPath != "/messanger/audio/transcribe")
            throw ApiException(
                413,
                "Слишком большой набор файлов. Общий размер — не более 99 МиБ. Отправьте часть файлов отдельно"
            )
        val text = response.body?.string().orEmpty()
        // A body that is not a JSON object fails unless it is blank on a 2xx, which yields {}. A
        // 2xx with non-JSON text still throws, carrying its status, for example 200.
        val json = runCatching { wireJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: if (text.isBlank() && response.isSuccessful) obj()
            else throw ApiException(response.code, "Сервер вернул некорректный ответ")
        // Computed once because both the partial-send check and the failure check use it. A 2xx
        // reply can still fail here through its status or error field.
        val failedProvider = json.failedBusinessResponse()
        // In debug builds, log record_not_found responses from teldalio.pro.
        if (BuildConfig.DEBUG && req.url.host == "teldalio.pro" &&
            str(json, "error", "message", "detail").contains("record not found", true)
        ) {
            // runCatching keeps a logging failure from changing the result of the request.
            runCatching {
                Log.w(
                    "TeldalioContract",
                    "record_not_found: ${req.method} ${req.url.encodedPath}, HTTP ${response.code}"
                )
            }
        }
        // A failed response that still reports sent messages is a partial send.
        if (num(json, "sent_count") > 0 && (!response.isSuccessful || failedProvider))
            throw PartialSend(num(json, "sent_count").toInt(), json)
        // The ApiException carries the HTTP code, which is 2xx for a business failure, along with
        // the text from userError and the parsed body.
        if (!response.isSuccessful || failedProvider)
            throw ApiException(response.code, userError(json, response.code), json)
        json
    }

    suspend fun login(email: String, password: String): String {
        // The empty token sends no Authorization header.
        val response = request(
            "/panel/token/get", "POST", obj("email" to email, "password" to password), token = ""
        )
        // Only a missing or done status with a non-empty token passes. Anything else, including a
        // reply that merely lacks a token, is reported as 401 with the wrong-credentials text. A
        // real HTTP error has already been thrown by execute.
        if (str(response, "status") !in listOf("", "done") || str(response, "token").isEmpty()) {
            throw ApiException(401, "Неверный email или пароль")
        }
        return str(response, "token")
    }

    /**
     * Builds the chat-list request body. It has one entry per profile with its uuid and token
     * (null when the token is empty), an empty black list, and a white list that holds exactChat
     * when one is given.
     */
    fun mapBody(
        profiles: List<Profile>,
        exactChat: String? = null
    ): JsonObject = obj(
        "mapa" to JsonArray(profiles.map { profile ->
            val tokenValue = profile.token.takeIf { it.isNotEmpty() }
            val access = obj("uuid" to profile.uuid, "token" to tokenValue)
            val id = when (exactChat) {
                null -> null
                else -> if (profile.platform == "wz" && '@' !in exactChat) "$exactChat@c.us"
                else exactChat
            }
            obj(
                "access" to access,
                "white_list" to JsonArray(listOfNotNull(id?.let(::JsonPrimitive))),
                "black_list" to JsonArray(emptyList()),
                "is_phone" to false,
                "no_preload" to false
            )
        }),
        "access" to obj()
    )

    suspend fun active(): Pair<List<Profile>, Set<String>> {
        val response = request("/messanger/profiles/active")
        // Entries that are not objects, or that decode to null, are skipped, and duplicate uuids
        // keep their first entry; the returned set holds the same uuids.
        val profiles = array(response, "profiles").mapNotNull { (it as? JsonObject)?.let(Profile::decode) }
            .distinctBy { it.uuid }
        return profiles to profiles.map { it.uuid }.toSet()
    }

    suspend fun allProfiles(): List<Profile> {
        val response = request("/messanger/profiles/get")
        // Decoded and deduplicated the same way as in active.
        return array(response, "profiles").mapNotNull { (it as? JsonObject)?.let(Profile::decode) }
            .distinctBy { it.uuid }
    }

    suspend fun chats(
        profiles: List<Profile>,
        offset: Int,
        days: Int,
        mode: String = "",
        search: String = "",
        tags: Set<String> = emptySet(),
        exact: String? = null
    ): JsonObject {
        // The query map keeps insertion order.
        val query = linkedMapOf<String, String>()
        // Picks one endpoint by precedence: a non-blank search beats tags, and tags beat paging.
        // search ignores mode and tags. The tags endpoint sends archived=true only for mode
        // archive. Only the paged endpoint uses offset and days.
        val path = when {
            search.isNotBlank() -> {
                query["filter"] = search
                "/messanger/chats/filter"
            }

            tags.isNotEmpty() -> {
                query["tags"] = tags.joinToString(",")
                query["archived"] = (mode == "archive").toString()
                "/messanger/chats/tags"
            }

            else -> {
                query["offset"] = offset.toString()
                query["limit"] = days.toString()
                // Mode blacklist sends blacklisted=true; any other non-empty mode sends
                // archived=true.
                if (mode.isNotEmpty()) query[if (mode == "blacklist") "blacklisted" else "archived"] = "true"
                "/messanger/chats/get"
            }
        }
        // When exact is set, every profile's white list narrows to that chat.
        return request(path, "POST", mapBody(profiles, exact), query)
    }

    suspend fun history(
        room: Room,
        offset: Int,
        showSystem: Boolean = true,
        limit: Int = 50,
        autoHistory: Boolean = true
    ): JsonObject {
        // The UNKNOWN channel throws IllegalArgumentException before any request.
        require(room.channel != Channel.UNKNOWN) { "История этого канала пока недоступна" }
        val prefix = room.channel.prefix
        val query = buildMap {
            put("profile_id", room.profile.uuid)
            put("chat_id", room.chatId)
            put("offset", offset.toString())
            put("limit", limit.toString())
            // auto_history goes out only for the WZ channel, and exclude_types only when system
            // rows are hidden.
            if (room.channel == Channel.WZ) put("auto_history", autoHistory.toString())
            if (!showSystem) put("exclude_types", "teldalio_system,system")
        }
        // Uses the profile's own token when it has one, else the account token.
        return request("/$prefix/sync/messages/get", query = query, token = room.profile.token.ifEmpty { token })
    }

    /**
     * Posts to /messanger/chat/<action>. fields are added after profile_id and chat_id and replace
     * them on a key clash.
     */
    suspend fun mutation(
        room: Room,
        action: String,
        fields: Map<String, String> = emptyMap(),
        body: JsonElement = obj()
    ): JsonObject = request(
        "/messanger/chat/$action",
        "POST",
        body,
        mapOf("profile_id" to room.profile.uuid, "chat_id" to room.chatId) + fields
    )

    suspend fun read(room: Room, boundary: Message?, deviceId: String) {
        val prefix = room.channel.prefix
        // These channels mark by the chat id itself; the others need an incoming message id.
        val useRoom = room.channel in setOf(
            Channel.VK, Channel.INSTA, Channel.AV, Channel.CHAT, Channel.MAXBOT, Channel.HH,
            Channel.EMAIL
        )
        val id = if (useRoom) room.chatId else {
            // Uses the boundary message's id when it yields one for the channel. Otherwise it
            // loads the newest 50 history rows without system rows and takes the first that yields
            // an id; if none does, id stays empty.
            boundary?.let { incomingReadId(it, room.channel) }
                ?: array(history(room, 0, false, 50), "messages")
                    .mapNotNull { (it as? JsonObject)?.let { j -> Message.decode(j, room.profile.uuid, room.chatId) } }
                    .firstNotNullOfOrNull { incomingReadId(it, room.channel) }.orEmpty()
        }
        // Code 0 marks a local failure, not an HTTP status.
        if (id.isEmpty()) throw ApiException(0, "Не удалось определить последнее сообщение")
        // recipient carries the chat id only on TG, TGBOT, MAX and MAXBOT, and body flags channel
        // chats.
        val body = obj(
            "message_id" to id,
            "recipient" to if (room.channel in setOf(Channel.TG, Channel.TGBOT, Channel.MAX, Channel.MAXBOT)) room.chatId else "",
            "body" to if (room.chatType == "channel") "channel" else ""
        )
        // mark_all=true is sent with the message id as the read boundary.
        val query = mapOf("profile_id" to room.profile.uuid, "mark_all" to "true", "message_id" to id, "chat_id" to room.chatId)
        // HH marks through the shared chat route; every other channel uses its own prefix.
        val path = if (room.channel == Channel.HH) "/messanger/chat/read" else "/$prefix/sync/message/mark/read"
        request(path, "POST", body, query, token = room.profile.token.ifEmpty { token })
    }

    suspend fun messageAction(
        room: Room,
        message: Message,
        action: String,
        text: String = ""
    ): JsonObject {
        // A channel without the modify flag rejects every action before any request.
        if (!room.channel.modify) throw IllegalArgumentException("Действие не поддерживается каналом")
        // A delete needs a confirmed message, one that is not pending and has a provider message
        // id.
        require(action != "delete" || (!message.pending && message.hasProviderMessageId)) { "Дождитесь подтверждения отправки сообщения" }
        val body = buildJsonObject {
            put("message_id", message.id)
            // Every action except delete carries the text, even when it is empty.
            if (action != "delete") put("body", text)
            // Deleting on TG or TGBOT sends recipient only for channel chats, matched
            // case-insensitively. Other actions always send it, except reactions, which send it
            // only on TG, TGBOT, MAX and MAXBOT.
            if (action == "delete" && room.channel in setOf(Channel.TG, Channel.TGBOT)) {
                if (room.chatType.equals("channel", true)) put("recipient", room.chatId)
            } else {
                if (action != "reaction" || room.channel in setOf(Channel.TG, Channel.TGBOT, Channel.MAX, Channel.MAXBOT))
                    put("recipient", room.chatId)
            }
            // An edit sends the URL of the first attachment, or an empty string when there is
            // none.
            if (action == "edit") put("url", message.files.firstOrNull()?.url.orEmpty())
        }
        return request(
            "/${room.channel.prefix}/sync/message/$action", "POST", body,
            mapOf("profile_id" to room.profile.uuid), token = room.profile.token.ifEmpty { token }
        )
    }

    suspend fun send(
        item: OutboxItem,
        deviceId: String,
        onQueued: () -> Unit = {},
        progress: (Float) -> Unit = {}
    ): JsonObject {
        // The checks run before any network use: first the item's own size flag, then
        // validateFiles on the sizes the item carries.
        if (item.uploadTooLarge) throw ApiException(
            413, "Слишком большой набор файлов. Отправьте часть файлов отдельно"
        )
        validateFiles(item.room.channel, item.files)?.let { throw ApiException(0, it) }
        // A video note takes its own JSON route and never waits for the upload mutex; a message
        // without files skips it too.
        if (item.files.any { it.isVideoNote }) return sendVideoNote(item, deviceId)
        if (item.files.isEmpty()) return sendMultipart(item, deviceId, progress)
        // Uploads with files run one at a time; a waiting upload is reported as queued.
        if (!uploadMutex.tryLock()) {
            onQueued()
            uploadMutex.lock()
        }
        // finally releases the mutex on success, failure and cancellation alike.
        return try { sendMultipart(item, deviceId, progress) } finally { uploadMutex.unlock() }
    }

    private suspend fun sendMultipart(
        item: OutboxItem,
        deviceId: String,
        progress: (Float) -> Unit
    ): JsonObject {
        val channel = item.room.channel
        // Sizes are read from disk now, so validateFiles runs again on the real lengths; a missing
        // file reads as 0 bytes.
        val resolved = item.files.map { it.copy(size = File(it.path).length()) }
        validateFiles(channel, resolved)?.let { throw ApiException(0, it) }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        mapOf(
            "id" to item.requestId, "content" to item.text, "roomId" to item.room.key,
            "profileId" to item.room.profile.uuid, "chatName" to item.room.name,
            "isGroup" to item.room.group.toString(), "device_id" to deviceId
        ).forEach { (key, value) -> multipart.addFormDataPart(key, value) }
        // replyMessageID is added only for a non-empty reply id.
        item.replyId.takeIf(String::isNotEmpty)?.let { multipart.addFormDataPart("replyMessageID", it) }
        // CR, LF and double quotes in a name become "_", which keeps the part's
        // Content-Disposition header well formed. Example: a"b.jpg becomes a_b.jpg.
        item.files.forEach { file ->
            val filename = file.name.replace(Regex("[\\r\\n\"]"), "_")
            multipart.addFormDataPart(
                "files", filename, File(file.path).asRequestBody(file.mime.toMediaType())
            )
        }
        // The limit below is 104,857,600 bytes for the whole multipart body, boundaries and text
        // fields included.
        val body = multipart.build()
        // Requests over 100 MiB are rejected before uploading.
        if (body.contentLength() > 100 * 1024 * 1024) throw ApiException(
            413, "Слишком большой запрос. Отправьте часть файлов отдельно"
        )
        // Runs with the uploadClient timeouts. The request id is the Idempotency-Key, so a resend
        // of the same item carries the same key. The body is wrapped so it reports progress.
        val request = Request.Builder()
            .url(url("/messanger/message/send"))
            .header("Authorization", item.room.profile.token.ifEmpty { token })
            .header("Idempotency-Key", item.requestId)
            .post(UploadRequestBody(body, progress))
            .build()
        val response = execute(request, uploadClient)
        // A 2xx reply with no task_id, message_id or id and an empty task_ids is treated as
        // unconfirmed and thrown with code 200.
        if (str(response, "task_id", "message_id", "id").isEmpty() && array(response, "task_ids").isEmpty()) {
            throw ApiException(200, "Сервер не подтвердил отправку сообщения", response)
        }
        return response
    }

    private suspend fun sendVideoNote(item: OutboxItem, deviceId: String): JsonObject = withContext(Dispatchers.IO) {
        // Only TG and WZ pass. A failed require throws IllegalArgumentException carrying the shown
        // text.
        require(item.room.channel in setOf(Channel.TG, Channel.WZ)) {
            "Кружочки доступны в Telegram и WhatsApp"
        }
        require(item.files.size == 1 && item.replyId.isEmpty() && item.text.isBlank()) {
            "Кружочек отправляется отдельно, без цитаты и подписи"
        }
        val file = item.files.single()
        val source = File(file.path)
        // The file must be video/mp4 and between 1 byte and 25,165,824 bytes (24 MiB); an empty or
        // missing file fails here.
        require(file.mime == "video/mp4" && source.length() in 1..(24L * 1024 * 1024)) {
            "Не удалось прочитать запись кружочка"
        }
        // The file is read whole into memory and sent as base64 inside JSON.
        val bytes = withContext(Dispatchers.IO) { source.readBytes() }
        val body = buildJsonObject {
            // TG addresses the chat as recipient, WZ as chat_id.
            put(if (item.room.channel == Channel.TG) "recipient" else "chat_id", item.room.chatId)
            put("b64_file", Base64.getEncoder().encodeToString(bytes))
            put("file_name", file.name)
            put("is_round", true)
        }
        val encoded = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        // Holds the same bytes as encoded but is marked one-shot, so OkHttp will not write it a
        // second time on a retry or redirect.
        val oneShot = object : RequestBody() {
            override fun isOneShot(): Boolean = true
            override fun contentType() = encoded.contentType()
            override fun contentLength() = encoded.contentLength()
            override fun writeTo(sink: BufferedSink) = encoded.writeTo(sink)
        }
        val request = Request.Builder()
            .url(url(
                "/${item.room.channel.prefix}/async/message/video/send",
                mapOf("profile_id" to item.room.profile.uuid, "bot_id" to "messanger_lk#$deviceId")
            ))
            .header("Authorization", item.room.profile.token.ifEmpty { token })
            .post(oneShot)
            .build()
        // Uses the default client, not uploadClient. The reply must carry task_id, or the send
        // counts as unconfirmed.
        execute(request).also {
            if (str(it, "task_id").isEmpty()) throw ApiException(
                200, "Сервер не подтвердил отправку кружочка", it
            )
        }
    }

    suspend fun pinnedMessages(room: Room): List<Message> {
        val query = mapOf("profile_id" to room.profile.uuid, "chat_id" to room.chatId)
        return decodePinnedMessages(request("/messanger/messages/pinned", query = query), room)
    }

    suspend fun setMessagePinned(room: Room, message: Message, pinned: Boolean): List<Message> {
        val action = if (pinned) "pin" else "unpin"
        // Pinning sends a snapshot of the message and unpinning only its id; both replies are
        // decoded into the current pinned list.
        val body = if (pinned) obj("message" to pinSnapshot(message))
        else obj("message_id" to message.id)
        val query = mapOf("profile_id" to room.profile.uuid, "chat_id" to room.chatId)
        return decodePinnedMessages(request("/messanger/messages/$action", "POST", body, query), room)
    }

    suspend fun renew(room: Room, m: Message): JsonObject {
        val query = buildMap {
            put("profile_id", room.profile.uuid)
            // A message whose id equals its non-empty taskId is looked up by task_id; every other
            // message is looked up by message_id.
            put(if (m.id == m.taskId && m.taskId.isNotEmpty()) "task_id" else "message_id", m.id)
            // recipient is added only for TG and TGBOT channel chats, matched case-insensitively.
            if (room.channel in setOf(Channel.TG, Channel.TGBOT) && room.chatType.equals("channel", true))
                put("recipient", room.chatId)
        }
        return request(
            "/${room.channel.prefix}/sync/message/media/download",
            query = query, token = room.profile.token.ifEmpty { token }
        )
    }

    /** Renews the media of [message] from a single download response. */
    internal suspend fun renewFiles(room: Room, message: Message): MediaRenewal {
        // A message without files throws IllegalStateException before any request.
        check(message.files.isNotEmpty()) { "В сообщении нет вложений для восстановления" }
        return MediaRenewal.decode(renew(room, message), message)
    }

    companion object {
        const val PATH_STORIES_LIST = "/maxapi/sync/stories/list/get"

        /**
         * Takes the first of detail, message or error that str finds and turns it into the text
         * shown to the user.
         */
        fun userError(j: JsonObject, code: Int): String {
            val raw = str(j, "detail", "message", "error")
            // An error text containing both the provider name and invalid_grant, in any case, gets
            // the reconnect-profile text.
            if (raw.contains("Avito", true) && raw.contains("invalid_grant", true))
                return "Профиль Avito отключён. Подключите его заново в кабинете Teldalio"
            // Known codes get fixed texts. An empty error falls back on the HTTP code: 403 gives
            // the missing-rights text, and 500 gives the generic text ending in (500). Any other
            // text is shown as sent, cut to 500 characters.
            return when (raw) {
                "Invalid token", "invalid_token" -> "Сессия завершена. Войдите снова"
                "calls_not_paid" -> "Для звонков требуется оплаченная подписка Teldalio"
                "" -> when (code) {
                    401 -> "Сессия завершена. Войдите снова"
                    403 -> "Недостаточно прав для этого действия"
                    else -> "Не удалось выполнить запрос ($code)"
                }
                else -> raw.take(500)
            }
        }
    }
}
