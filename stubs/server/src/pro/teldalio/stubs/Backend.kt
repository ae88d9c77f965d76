// Stand-in for the Teldalio backend (stubs/server): the endpoints of the replacement server, each doing
// its work on the in-memory Store. Not part of the app; ../shared/API.md and stubs/README.md list the paths.
package pro.teldalio.stubs

import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** One request as the handlers read it. */
class Req(val raw: RecordedRequest) {
    val method: String = raw.method.orEmpty()
    val host: String = raw.getHeader("Host").orEmpty().substringBefore(':')
    val path: String = raw.requestUrl?.encodedPath.orEmpty()
    val bytes: ByteArray = raw.body.readByteArray()
    val body: JsonObject by lazy { runCatching { Json.parseToJsonElement(String(bytes)) as JsonObject }.getOrNull() ?: j() }
    val token: String = raw.getHeader("Authorization").orEmpty()
    fun q(name: String): String = raw.requestUrl?.queryParameter(name).orEmpty()
}

private val prefixes = mapOf(
    "api" to "wz", "tapi" to "tg", "maxapi" to "max", "tgbotapi" to "tgbot", "maxbotapi" to "maxbot", "vkapi" to "vk",
    "instapi" to "insta", "avito" to "av", "wabaapi" to "waba", "chatapi" to "chat", "hh" to "hh", "emailapi" to "email",
)

class Backend(val store: Store = Store.load()) {
    private val sockets = mutableListOf<Pair<WebSocket, Account>>()
    private val later = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-events").apply { isDaemon = true } }
    private val routes = mutableListOf<Triple<String, Regex, (Req, MatchResult) -> Any>>()

    private fun route(method: String, pattern: String, handler: (Req, MatchResult) -> Any) {
        routes += Triple(method, Regex(pattern), handler)
    }

    fun handle(req: Req): MockResponse = synchronized(this) {
        try {
            // Any request to tile.openstreetmap.org gets a plain 256×256 PNG in one of two fixed
            // colours, chosen by whether the path's hash is even. The real OpenStreetMap tile
            // server instead sends a rendered map image for each tile path.
            if (req.host == "tile.openstreetmap.org") return png(Store.png(if (req.path.hashCode() % 2 == 0) "#DDE6D5" else "#E8E0D0", 256, 256))
            val (_, match, handler) = routes.firstNotNullOfOrNull { (method, regex, handler) ->
                regex.matchEntire(req.path)?.takeIf { method == req.method || method == "*" }?.let { Triple(method, it, handler) }
            } ?: throw Fail(404, "Not found")
            when (val result = handler(req, match)) {
                is MockResponse -> result
                is JsonObject -> reply(200, result)
                else -> reply(200, j("status" to "done"))
            }
        } catch (fail: Fail) {
            reply(fail.code, j("status" to "error", "detail" to fail.detail))
        }
    }

    private fun reply(code: Int, body: JsonObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun png(bytes: ByteArray) = MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))

    private fun account(req: Req): Account =
        store.account(req.token) ?: throw Fail(401, "Invalid token")

    private fun profile(req: Req, uuid: String = req.q("profile_id")): Pair<Account, Profile> =
        account(req).let { it to store.profileOf(it, uuid) }

    private fun chat(req: Req): Chat = store.chat(profile(req).second, req.q("chat_id"))

    private fun prefixed(req: Req, prefix: String): Profile {
        val profile = profile(req).second
        if (prefixes[prefix] != profile.platform) throw Fail(404, "Канал профиля не совпадает с адресом")
        return profile
    }

    /** Sends [event] on the chat socket of every account that holds [profile]. */
    fun emit(profile: Profile, event: JsonObject) = synchronized(this) {
        sockets.filter { profile.uuid in it.second.profiles }.forEach { it.first.send(event.toString()) }
    }

    private fun emitMessage(chat: Chat, m: Msg, event: String = "message", type: String = "") = emit(
        chat.profile,
        j("event" to event, "profile_id" to chat.profile.uuid, "chat_id" to chat.id, "message" to store.messageJson(chat, m))
            .let { if (type.isEmpty()) it else JsonObject(it + ("type" to JsonPrimitive(type))) },
    )

    private fun emitStatus(chat: Chat, m: Msg) = emit(
        chat.profile,
        j("event" to "status", "profile_id" to chat.profile.uuid, "chat_id" to chat.id, "task_id" to m.taskId,
            "message_id" to m.id, "status" to m.status, "error" to ""),
    )

    /** Stores [m] in [chat] and tells the sockets; own messages go on to "delivered" a moment later. */
    fun deliver(chat: Chat, m: Msg) {
        chat.messages += m
        if (!m.own) chat.unread++
        if (m.own) emitStatus(chat, m)
        emitMessage(chat, m)
        emit(chat.profile, j("event" to "chats"))
        if (m.own) later.schedule({
            synchronized(this) { if (m.status == "sent") { m.status = "delivered"; emitStatus(chat, m) } }
        }, 300, TimeUnit.MILLISECONDS)
    }

    private fun findMessage(profile: Profile, id: String, recipient: String = ""): Pair<Chat, Msg> =
        store.chats.filter { it.profile == profile && (recipient.isEmpty() || canonical(it.id) == canonical(recipient)) }
            .firstNotNullOfOrNull { c -> c.messages.firstOrNull { it.id == id || it.taskId == id }?.let { c to it } }
            ?: throw Fail(404, "Сообщение не найдено")

    init {
        auth(); chats(); messages(); calls(); push(); stories(); workspace()
        route("GET", "/files/([^/]+)/.*") { req, m ->
            val file = store.files[m.groupValues[1]] ?: throw Fail(404, "Файл не найден")
            val expires = req.q("expires").toLongOrNull() ?: 0
            if (req.q("sig") != store.signature(file.id, expires)) throw Fail(403, "Неверная ссылка")
            if (expires < now()) throw Fail(410, "Ссылка истекла")
            MockResponse().setHeader("Content-Type", file.mime).setBody(Buffer().write(file.bytes))
        }
        route("GET", "/chatws/socket") { req, _ -> chatSocket(req) }
        route("GET", "/img/([0-9a-fA-F]{6})\\.png") { _, m -> png(Store.png(m.groupValues[1], 96, 96)) }
        // Stand-in helpers that the code doesn't call: a message arriving from the contact, a call ringing.
        route("POST", "/stubs/incoming") { req, _ ->
            val chat = store.chat(store.profiles[req.q("profile_id")] ?: throw Fail(404, "Профиль не найден"), req.q("chat_id"))
            val m = Msg(store.nextId("in"), "", "text", req.body.s("text"), false, chat.id, chat.name, now(), status = "delivered")
            deliver(chat, m)
            j("status" to "done", "message_id" to m.id)
        }
        route("POST", "/stubs/ring") { req, _ ->
            val profile = store.profiles[req.q("profile_id")] ?: throw Fail(404, "Профиль не найден")
            val call = Call(Store.newCallId(), profile, req.body.s("name").ifEmpty { "Неизвестный абонент" }, now() + 90)
            store.calls[call.id] = call
            emit(profile, j("event" to "incoming_call", "call" to invitation(call)))
            j("status" to "done", "call" to invitation(call))
        }
    }

    private fun auth() {
        route("POST", "/panel/token/get") { req, _ ->
            val account = store.accounts[req.body.s("email").trim().lowercase()]
            if (account == null || account.password != req.body.s("password")) throw Fail(401, "Неверный email или пароль")
            j("status" to "done", "token" to session(account))
        }
        route("GET", "/auth/([^/]*)/start") { req, _ ->
            if (req.q("code_challenge_method") != "S256" || req.q("code_challenge").isEmpty() || req.q("app_state").isEmpty())
                throw Fail(400, "Некорректный запрос входа")
            val account = store.accounts.values.first { it.oauth }
            val code = hex(16)
            store.oauthCodes[code] = req.q("code_challenge") to account
            val scheme = if (req.q("client") == "android_debug") "teldalio-android-debug" else "teldalio-android"
            MockResponse().setResponseCode(302)
                .setHeader("Location", "$scheme://oauth/callback?state=${req.q("app_state")}&code=$code")
        }
        route("POST", "/auth/mobile/exchange") { req, _ ->
            val (challenge, account) = store.oauthCodes.remove(req.body.s("code")) ?: throw Fail(400, "invalid_grant")
            val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(req.body.s("code_verifier")))
            if (expected != challenge) throw Fail(400, "invalid_grant")
            j("status" to "done", "token" to session(account))
        }
    }

    private fun session(account: Account) = hex(24).also { store.sessions[it] = account }

    private fun chats() {
        route("GET", "/messanger/profiles/(active|get)") { req, m ->
            val account = account(req)
            val list = account.profiles.mapNotNull { store.profiles[it] }.filter { m.groupValues[1] == "get" || it.active }
            j("status" to "done", "profiles" to list.map(Profile::json))
        }
        route("POST", "/messanger/profiles/active") { req, _ ->
            val chosen = req.body.a("profiles").map { (it as JsonPrimitive).content }.toSet()
            account(req).profiles.mapNotNull { store.profiles[it] }.forEach { it.active = it.uuid in chosen }
            j("status" to "done")
        }
        route("POST", "/messanger/chats/(get|tags|filter)") { req, m ->
            val account = account(req)
            val mapa = req.body.a("mapa").map { it as JsonObject }
            val wanted = mapa.map { it.o("access").s("uuid") }.ifEmpty { account.profiles }.filter { it in account.profiles }
            val exact = mapa.flatMap { e -> e.a("white_list").map { (it as JsonPrimitive).content } }.map(::canonical).toSet()
            // A user whose group_chats setting is off gets no group chats or channels (an exact chat comes all the same).
            val groups = account.settings.b("group_chats", true) || exact.isNotEmpty()
            var list = store.chats.filter { it.profile.uuid in wanted && (exact.isEmpty() || canonical(it.id) in exact) && (groups || !it.group && it.type != "channel") }
            var more = false
            when (m.groupValues[1]) {
                "filter" -> {
                    val q = req.q("filter").trim().lowercase()
                    list = list.filter { c -> listOf(c.name, c.id, c.phone, c.username, c.email).any { q in it.lowercase() } }
                }
                "tags" -> {
                    val wantedTags = req.q("tags").split(',').filter(String::isNotBlank).toSet()
                    val archived = req.q("archived") == "true"
                    list = list.filter { c -> !c.blacklisted && c.archived == archived && c.tags.any { t -> t in wantedTags || store.tags[t]?.s("name") in wantedTags } }
                }
                else -> {
                    // offset and limit count days back from now, so later pages hold older chats.
                    val offset = req.q("offset").toLongOrNull() ?: 0
                    val days = req.q("limit").toLongOrNull() ?: 7
                    val newest = now() - offset * 86_400
                    val oldest = newest - days * 86_400
                    list = list.filter { c ->
                        when {
                            req.q("blacklisted") == "true" -> c.blacklisted
                            req.q("archived") == "true" -> c.archived && !c.blacklisted
                            else -> !c.archived && !c.blacklisted
                        }
                    }
                    // An exact chat (white_list) comes whatever its age.
                    if (exact.isEmpty()) {
                        more = list.any { it.lastTime <= oldest && !(it.pinned && offset == 0L) }
                        list = list.filter { (it.lastTime in (oldest + 1)..newest) || (it.pinned && offset == 0L) || (offset == 0L && it.lastTime > newest) }
                    }
                }
            }
            j("status" to "done", "chats" to list.sortedByDescending { it.lastTime }.map(store::roomJson), "has_more" to more)
        }
        route("POST", "/messanger/chat/mute") { req, _ ->
            val chat = chat(req)
            when (val seconds = req.body.l("duration_seconds")) {
                0L -> { chat.muted = false; chat.muteForever = false; chat.mutedUntil = null }
                -1L -> { chat.muted = true; chat.muteForever = true; chat.mutedUntil = null }
                3_600L, 10_800L, 21_600L, 86_400L -> { chat.muted = true; chat.muteForever = false; chat.mutedUntil = now() + seconds }
                else -> throw Fail(422, "Недопустимый срок")
            }
            emit(chat.profile, j("event" to "chats"))
            store.roomJson(chat).let { JsonObject(it + ("status" to JsonPrimitive("done"))) }
        }
        route("POST", "/messanger/chat/read") { req, _ -> markRead(req, "hh") }
        route("POST", "/messanger/chat/(\\w+)") { req, m ->
            val chat = chat(req)
            when (m.groupValues[1]) {
                "unread" -> chat.unread = maxOf(chat.unread, 1)
                "pin" -> { chat.pinned = !chat.pinned; if (!chat.pinned) chat.pinnedOrder = null }
                "archive" -> chat.archived = true
                "restore" -> chat.archived = false
                "blacklist" -> chat.blacklisted = true
                "unblacklist" -> chat.blacklisted = false
                "accept" -> chat.manager = account(req).id
                "release" -> chat.manager = null
                "assign" -> chat.manager = req.q("manager_id").ifEmpty { req.q("user_id") }.ifEmpty { req.body.s("manager_id", "user_id", "id") }
                    .takeIf { id -> store.managers.any { it.s("id") == id } } ?: throw Fail(422, "Менеджер не найден")
                "rename" -> chat.name = req.body.s("name").ifEmpty { throw Fail(422, "Пустое имя") }
                "tags" -> { chat.tags.clear(); chat.tags += req.body.a("tags").map { (it as JsonPrimitive).content }.filter { it in store.tags } }
                else -> throw Fail(404, "Неизвестное действие")
            }
            emit(chat.profile, j("event" to "chats"))
            JsonObject(store.roomJson(chat) + ("status" to JsonPrimitive("done")))
        }
        route("POST", "/messanger/chats/pinned-order") { req, _ ->
            val account = account(req)
            if (req.body.l("expected_revision") != store.pinnedOrderRevision)
                throw Fail(409, "Порядок закреплённых чатов изменился")
            val ids = req.body.a("room_ids").map { (it as JsonPrimitive).content }
            val rooms = ids.map { id -> store.chats.firstOrNull { it.key == id && it.profile.uuid in account.profiles && it.pinned } ?: throw Fail(422, "Чат $id не закреплён") }
            rooms.forEachIndexed { index, chat -> chat.pinnedOrder = index }
            store.pinnedOrderRevision++
            rooms.map { it.profile }.distinct().forEach { emit(it, j("event" to "chats")) }
            j("status" to "done", "pinned_order_revision" to store.pinnedOrderRevision, "room_ids" to ids)
        }
        route("POST", "/messanger/chats/create") { req, _ ->
            val profile = profile(req).second
            val recipient = req.body.s("recipient").trim().ifEmpty { throw Fail(422, "Укажите получателя") }
            val id = if (profile.platform == "wz") canonical(recipient).filter(Char::isDigit) + "@c.us" else recipient
            val chat = store.chats.firstOrNull { it.profile == profile && canonical(it.id) == canonical(id) }
                ?: Chat(profile, id, req.body.s("name").ifEmpty { recipient }, false, "", recipient.takeIf { profile.platform == "wz" }.orEmpty(),
                    "", recipient.takeIf { '@' in it && profile.platform == "email" }.orEmpty(), now()).also { store.chats += it }
            if (req.body.s("subject").isNotEmpty() || req.body.s("text").isNotEmpty())
                deliver(chat, Msg(store.nextId("msg"), store.nextId("task"), "text", req.body.s("text"), true, "me", "", now(), status = "sent", subject = req.body.s("subject")))
            emit(profile, j("event" to "chats"))
            j("status" to "done", "chat" to store.roomJson(chat))
        }
        route("POST", "/messanger/chats/read-all") { req, _ ->
            val account = account(req)
            store.chats.filter { it.profile.uuid in account.profiles && it.unread > 0 }.forEach { c ->
                c.unread = 0; c.messages.filter { !it.own }.forEach { it.status = "read" }
            }
            account.profiles.mapNotNull { store.profiles[it] }.forEach { emit(it, j("event" to "chats")) }
            j("status" to "done")
        }
    }

    private fun markRead(req: Req, prefix: String): JsonObject {
        val profile = prefixed(req, prefix)
        val recipient = req.body.s("recipient").ifEmpty { req.q("chat_id") }
        val chat = store.chats.firstOrNull { it.profile == profile && canonical(it.id) == canonical(recipient) }
            ?: findMessage(profile, req.q("message_id").ifEmpty { req.body.s("message_id") }).first
        chat.unread = 0
        chat.messages.filter { !it.own }.forEach { it.status = "read" }
        emit(profile, j("event" to "chats"))
        return j("status" to "done", "chat_id" to chat.id, "unread" to 0)
    }

    private fun messages() {
        route("GET", "/(\\w+)/sync/messages/get") { req, m ->
            val profile = prefixed(req, m.groupValues[1])
            val chat = store.chat(profile, req.q("chat_id"))
            val hidden = req.q("exclude_types").split(',').filter(String::isNotBlank).toSet()
            val offset = req.q("offset").toIntOrNull() ?: 0
            val limit = (req.q("limit").toIntOrNull() ?: 50).coerceIn(1, 200)
            val all = chat.messages.filter { it.type !in hidden }.sortedByDescending { it.time }
            val page = all.drop(offset).take(limit)
            j("status" to "done", "messages" to page.map { store.messageJson(chat, it) }, "has_more" to (offset + limit < all.size), "history_status" to "done")
        }
        route("POST", "/(\\w+)/sync/message/mark/read") { req, m -> markRead(req, m.groupValues[1]) }
        route("POST", "/(\\w+)/sync/message/(edit|delete|reaction)") { req, m ->
            val profile = prefixed(req, m.groupValues[1])
            val (chat, msg) = findMessage(profile, req.body.s("message_id"), req.body.s("recipient"))
            when (m.groupValues[2]) {
                "edit" -> {
                    if (!msg.own || msg.deleted) throw Fail(403, "Изменить можно только своё сообщение")
                    msg.text = req.body.s("body"); msg.edited = true
                }
                "delete" -> msg.deleted = true
                else -> {
                    msg.reactions.values.forEach { it.remove("me") }
                    req.body.s("body").takeIf(String::isNotEmpty)?.let { msg.reactions.getOrPut(it) { linkedSetOf() } += "me" }
                }
            }
            emitMessage(chat, msg, "service", m.groupValues[2])
            j("status" to "done", "message_id" to msg.id, "message" to store.messageJson(chat, msg))
        }
        route("GET", "/(\\w+)/sync/message/media/download") { req, m ->
            val profile = prefixed(req, m.groupValues[1])
            val (_, msg) = findMessage(profile, req.q("message_id").ifEmpty { req.q("task_id") })
            if (msg.files.isEmpty()) throw Fail(404, "В сообщении нет файлов")
            val expires = now() + 3600
            val files = msg.files.map { store.fileJson(it, expires) }
            if (files.size == 1) JsonObject(j("status" to "done", "files" to files, "file_link" to files[0].s("url"), "file_link_expire" to expires))
            else j("status" to "done", "files" to files)
        }
        route("POST", "/messanger/message/send") { req, _ ->
            val account = account(req)
            val key = req.raw.getHeader("Idempotency-Key").orEmpty()
            store.idempotency["${account.id}:$key"]?.takeIf { key.isNotEmpty() }?.let { return@route it }
            val fields = linkedMapOf<String, String>()
            val uploads = mutableListOf<StoredFile>()
            val boundary = req.raw.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
            if (boundary.isEmpty()) throw Fail(400, "Ожидается multipart/form-data")
            MultipartReader(Buffer().write(req.bytes), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                    val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    val bytes = part.body.readByteArray()
                    if (filename != null) uploads += store.addFile(StoredFile(hex(8), filename, part.headers["Content-Type"] ?: "application/octet-stream", bytes))
                    else fields[name] = String(bytes)
                }
            }
            val profile = store.profileOf(account, fields["profileId"].orEmpty())
            val chat = store.chat(profile, fields["roomId"].orEmpty().substringAfter("__"))
            val reply = fields["replyMessageID"]?.let { id -> chat.messages.firstOrNull { it.id == id } }
            val text = fields["content"].orEmpty()
            if (text.isBlank() && uploads.isEmpty()) throw Fail(422, "Пустое сообщение")
            // Files go out in order, one message each, and an empty file stops the rest (a partial send).
            // Several photos and videos that all go out are one album: one task, one group.
            val failed = uploads.firstOrNull { it.bytes.isEmpty() }?.let { "Файл «${it.name}» пустой" }
            val accepted = uploads.takeWhile { it.bytes.isNotEmpty() }
            if (failed != null && accepted.isEmpty()) throw Fail(422, failed)
            val album = failed == null && uploads.size > 1 && uploads.all { kind(it.mime) in setOf("image", "video") }
            val (albumTask, group) = if (album) store.nextId("task") to hex(8) else "" to ""
            val sent = if (uploads.isEmpty()) listOf(outgoing(chat, "text", text, emptyList(), reply))
            else accepted.mapIndexed { i, f ->
                outgoing(chat, kind(f.mime), if (i == 0) text else "", listOf(f), reply).also { if (album) { it.taskId = albumTask; it.groupId = group } }
            }
            sent.forEach { deliver(chat, it) }
            val tasks = sent.map { it.taskId }.distinct()
            val result = j("status" to "done", "task_id" to tasks[0], "message_id" to sent[0].id, "task_ids" to tasks, "sent_count" to sent.size)
            if (failed != null) return@route reply(422, JsonObject(result + j("status" to "error", "detail" to failed)))
            result.also { if (key.isNotEmpty()) store.idempotency["${account.id}:$key"] = it }
        }
        route("POST", "/(tapi|api)/async/message/video/send") { req, m ->
            val profile = prefixed(req, m.groupValues[1])
            val chat = store.chat(profile, req.body.s("recipient", "chat_id"))
            val bytes = runCatching { Base64.getDecoder().decode(req.body.s("b64_file")) }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?: throw Fail(422, "Нет файла")
            val file = store.addFile(StoredFile(hex(8), req.body.s("file_name").ifEmpty { "video.mp4" }, "video/mp4", bytes))
            val msg = outgoing(chat, "video_note", "", listOf(file), null)
            deliver(chat, msg)
            j("status" to "done", "task_id" to msg.taskId)
        }
        route("GET", "/messanger/messages/pinned") { req, _ -> pins(chat(req)) }
        route("POST", "/messanger/messages/(pin|unpin)") { req, m ->
            val chat = chat(req)
            if (m.groupValues[1] == "pin") {
                val snapshot = req.body.o("message")
                val id = snapshot.s("_id", "id")
                val known = chat.messages.firstOrNull { it.id == id } ?: throw Fail(404, "Сообщение не найдено")
                chat.pins.removeAll { it.s("id") == id }
                chat.pins.add(0, store.messageJson(chat, known))
            } else chat.pins.removeAll { it.s("id") == req.body.s("message_id") }
            emit(chat.profile, j("event" to "pins", "profile_id" to chat.profile.uuid, "chat_id" to chat.id))
            pins(chat)
        }
        route("POST", "/messanger/message/(location|contact)") { req, m ->
            val chat = chat(req)
            val msg = if (m.groupValues[1] == "location") {
                val lat = req.body.d("latitude")?.takeIf { it in -90.0..90.0 } ?: throw Fail(422, "Некорректная широта")
                val lon = req.body.d("longitude")?.takeIf { it in -180.0..180.0 } ?: throw Fail(422, "Некорректная долгота")
                outgoing(chat, "location", req.body.s("address"), emptyList(), null).let {
                    Msg(it.id, it.taskId, it.type, it.text, true, "me", "", it.time, status = "sent", latitude = lat, longitude = lon)
                }
            } else Msg(store.nextId("msg"), store.nextId("task"), "contact", "", true, "me", "", now(), status = "sent",
                contactName = req.body.s("name"), contactPhone = req.body.s("phone").ifEmpty { throw Fail(422, "Нет телефона") })
            deliver(chat, msg)
            j("status" to "done", "task_id" to msg.taskId, "message_id" to msg.id)
        }
        route("POST", "/messanger/audio/transcribe") { req, _ ->
            val account = account(req)
            store.profileOf(account, req.body.s("profile_id"))
            val id = Regex("/files/([^/]+)/").find(req.body.s("file_url"))?.groupValues?.get(1)
            val file = store.files[id] ?: throw Fail(404, "Файл не найден")
            val seconds = if (file.mime == "audio/wav") (file.bytes.size - 44) / 96_000.0 else file.bytes.size / 4000.0
            val text = "Запись «${file.name}»: %.1f с, %d байт".format(java.util.Locale.ROOT, seconds, file.bytes.size)
            if (req.body.s("chat_id").isNotEmpty()) runCatching {
                findMessage(store.profileOf(account, req.body.s("profile_id")), req.body.s("message_id")).second.transcription = text
            }
            j("status" to "done", "transcription" to text)
        }
    }

    private fun kind(mime: String) = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "ptt"
        else -> "document"
    }

    private fun outgoing(chat: Chat, type: String, text: String, files: List<StoredFile>, reply: Msg?) =
        Msg(store.nextId("msg"), store.nextId("task"), type, text, true, "me", "", now(), files, status = "sent", reply = reply)

    private fun pins(chat: Chat) = j("status" to "success", "pins" to chat.pins.map { pin ->
        val current = chat.messages.firstOrNull { it.id == pin.s("id") }
        j("message" to (current?.let { store.messageJson(chat, it) } ?: pin))
    })

    private fun invitation(call: Call) = j(
        "id" to call.id, "call_id" to call.id, "profile" to call.profile.uuid, "profile_uuid" to call.profile.uuid,
        "platform" to call.profile.platform, "revision" to call.revision, "name" to call.peer, "peer" to j("name" to call.peer),
        "expires" to iso(call.expires), "expires_at" to iso(call.expires), "status" to call.status, "initial_video" to false,
    )

    private fun iso(seconds: Long) = Instant.ofEpochSecond(seconds).atOffset(ZoneOffset.UTC).toString()

    /** The native caller (on voice.example) gets its own host; the app's call page lives on app.example. */
    private fun pageHost(req: Req) = if (req.host == "voice.example") "voice.example" else "app.example"

    private fun calls() {
        fun call(id: String) = store.calls[id] ?: throw Fail(404, "Звонок не найден")
        route("POST", "/messanger/calls/incoming/([^/]+)/(grant|reject)") { req, m ->
            val call = call(m.groupValues[1])
            profile(req, req.body.s("profile_uuid"))
            if (call.profile.uuid != req.body.s("profile_uuid") || req.body.l("revision") != call.revision) throw Fail(409, "Приглашение изменилось")
            if (call.status == "ringing" && call.expires <= now()) call.status = "expired"
            if (call.status != "ringing") throw Fail(410, "Приглашение больше недоступно")
            if (m.groupValues[2] == "reject") {
                call.status = "rejected"
                return@route j("status" to "rejected", "call_id" to call.id)
            }
            call.status = "claimed"
            call.grant = hex(32)
            j("call_id" to call.id, "incoming_grant" to call.grant, "platform" to call.profile.platform,
                "expires_at" to iso(now() + 60), "call_url" to "https://${pageHost(req)}/caller/call/${call.id}")
        }
        route("POST", "/messanger/calls/outgoing") { req, _ ->
            val profile = profile(req, req.body.s("profile_uuid", "profile_id")).second
            val call = Call(Store.newCallId(), profile, req.body.s("recipient").ifEmpty { throw Fail(422, "Нет получателя") }, now() + 90)
            call.status = "dialing"
            store.calls[call.id] = call
            j("status" to "done", "call_id" to call.id, "call_url" to "https://${pageHost(req)}/caller/call/${call.id}")
        }
        route("POST", "/caller/api/calls/([^/]+)/(start|end)") { req, m ->
            val call = call(m.groupValues[1])
            val owner = req.raw.getHeader("X-Caller-Browser").orEmpty()
            if (!owner.matches(Regex("[0-9a-f]{64}"))) throw Fail(403, "Нет владельца звонка")
            if (m.groupValues[2] == "start") {
                val grant = req.raw.getHeader("X-Caller-Invitation").orEmpty()
                if (call.grant.isNotEmpty() && grant != call.grant) throw Fail(403, "Неверное приглашение")
                if (call.status !in setOf("claimed", "dialing", "active")) return@route j("status" to call.status)
                call.owner = owner
                call.status = "active"
            } else {
                if (call.owner.isNotEmpty() && call.owner != owner) throw Fail(403, "Звонок принадлежит другому устройству")
                call.status = "ended"
            }
            j("status" to call.status, "call_id" to call.id)
        }
        route("GET", "/caller/api/calls/([^/]+)/media") { req, m ->
            val call = call(m.groupValues[1])
            if (call.status != "active" || req.raw.getHeader("X-Caller-Browser") != call.owner) throw Fail(403, "Звонок не начат")
            MockResponse().withWebSocketUpgrade(MediaSocket(call)).setHeader("Sec-WebSocket-Protocol", "caller.v1")
        }
        route("GET", "/caller/call/([^/]+)") { _, m ->
            val call = call(m.groupValues[1])
            val id = JsonPrimitive(call.id).toString()
            MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
                """<!doctype html><html lang="ru"><meta charset="utf-8"><title>Звонок</title>
                |<body><h1>Звонок: ${call.peer.replace("<", "&lt;")}</h1><p id="s">${call.status}</p>
                |<button onclick="end()">Завершить</button><script>
                |const id=$id;function post(e){window.teldalioAndroid&&teldalioAndroid.postMessage(JSON.stringify(Object.assign({call_id:id},e)));}
                |window.closeTeldalioCaller=function(){post({event:'closed'});};function end(){window.closeTeldalioCaller();}
                |post({event:'ready'});</script></body></html>""".trimMargin(),
            )
        }
    }

    /** The call's media socket: answers the codec handshake and sends each audio frame back. */
    private inner class MediaSocket(val call: Call) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val command = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
            when (command.s("command")) {
                "audio-codec" -> {
                    val ok = command.s("codec") == "pcm"
                    webSocket.send(j("event" to "audio-codec", "request_id" to command.s("request_id"), "ok" to ok, "codec" to "pcm",
                        "sample_rate" to 48_000, "channels" to 2, "frame_ms" to 10).toString())
                    if (ok && call.profile.platform == "max") webSocket.send(j("event" to "ready").toString())
                }
                "callTo" -> webSocket.send(j("event" to "result", "request_id" to command.s("request_id"), "ok" to true).toString())
                "hangup" -> {
                    synchronized(this@Backend) { call.status = "ended" }
                    webSocket.send(j("event" to "hangup").toString())
                    webSocket.close(1000, "hangup")
                }
                else -> webSocket.send(j("event" to "error", "code" to "unknown_command").toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val header = byteArrayOf('W'.code.toByte(), 'C'.code.toByte(), 1, 1, 0, 0, 0, 0, 0, 0, 0, 0)
            val frame = bytes.toByteArray()
            val pcm = frame.size - 12
            if (frame.size > 12 && frame.copyOfRange(0, 12).contentEquals(header) && pcm <= 32_768 && pcm % 4 == 0) webSocket.send(frame.toByteString())
        }
    }

    private fun push() {
        route("*", "/chatws/push/android/(voip/)?device") { req, m ->
            val id = req.body.s("device_id").ifEmpty { throw Fail(422, "Нет device_id") }
            val secret = req.raw.getHeader("X-Push-Secret").orEmpty().ifEmpty { throw Fail(403, "Нет секрета устройства") }
            val key = m.groupValues[1] + id
            val known = store.devices[key]
            if (known != null && known.s("secret") != secret) throw Fail(409, "Устройство зарегистрировано с другим секретом")
            when (req.method) {
                "PUT" -> {
                    val account = account(req)
                    if (known != null && req.body.l("revision") <= known.l("revision")) throw Fail(409, "Устаревшая ревизия")
                    store.devices[key] = JsonObject(req.body + mapOf("secret" to JsonPrimitive(secret), "account" to JsonPrimitive(account.id)))
                }
                "DELETE" -> store.devices.remove(key)
                else -> throw Fail(405, "Метод не поддерживается")
            }
            MockResponse().setResponseCode(204)
        }
    }

    private fun stories() {
        // Authors per page of a stories feed; small, so the seed's few authors come in more than one page.
        val pageSize = 1
        fun done(profile: Profile, vararg pairs: Pair<String, Any?>) = j("status" to "done", "uuid" to profile.uuid, *pairs)
        fun story(profile: Profile, author: String, id: String) =
            store.stories.firstOrNull { it.profile == profile && it.authorId == author && it.id.toString() == id && it.expires > now() }
                ?: throw Fail(404, "История не найдена")
        fun live(profile: Profile) = store.stories.filter { it.profile == profile && it.expires > now() }
        route("GET", "/tapi/sync/stories/feed/get") { req, _ ->
            val profile = prefixed(req, "tapi")
            val authors = live(profile).groupBy { it.authorId }.values.toList()
            val page = if (req.q("next") == "true") req.q("state").toIntOrNull() ?: throw Fail(422, "Нет состояния") else 0
            val slice = authors.drop(page * pageSize).take(pageSize)
            val more = authors.size > (page + 1) * pageSize
            done(profile, "has_more" to more, "not_modified" to false, "state" to (page + 1).toString(), "authors" to slice.map { list ->
                val first = list.first()
                j("author_id" to first.authorId, "is_own" to first.own, "name" to first.authorName,
                    "avatar_url" to "https://messenger-api.example/img/${Store.avatarColor(first.authorId)}.png",
                    "stories" to list.map { s ->
                        j("story_id" to s.id, "author_id" to s.authorId, "type" to "image", "protected" to s.protected, "caption" to s.caption,
                            "date" to s.date, "expires_at" to s.expires, "seen" to s.seen, "views_count" to s.views, "liked" to s.liked,
                            "can_view" to true, "can_reply" to !s.own, "can_react" to true, "can_mark_read" to !s.own,
                            "width" to s.file.width, "height" to s.file.height)
                    })
            })
        }
        route("GET", "/tapi/sync/stories/media/(get|view)") { req, m ->
            val profile = prefixed(req, "tapi")
            val s = story(profile, req.q("author_id"), req.q("story_id"))
            if (m.groupValues[1] == "view") return@route MockResponse().setHeader("Content-Type", s.file.mime).setBody(Buffer().write(s.file.bytes))
            val expires = minOf(now() + 1800, s.expires)
            done(profile, "author_id" to s.authorId, "story_id" to s.id.toString(), "media_type" to "image", "mime_type" to s.file.mime,
                "file_link" to store.link(s.file, expires), "file_link_expire" to expires,
                "view_only" to s.protected, "stream_required" to s.protected)
        }
        route("POST", "/tapi/sync/stories/(read|reaction|reply)") { req, m ->
            val profile = prefixed(req, "tapi")
            val s = story(profile, req.body.s("author_id"), req.body.s("story_id"))
            var messageId: String? = null
            when (m.groupValues[1]) {
                "read" -> s.seen = true
                "reaction" -> s.liked = req.body.s("reaction").isNotEmpty()
                else -> { s.replies += req.body.s("body"); messageId = store.nextId("msg") }
            }
            done(profile, "ack" to true, "author_id" to s.authorId, "story_id" to s.id.toString(), "message_id" to messageId)
        }
        fun maxStory(s: Story) = j(
            "id" to s.id, "owner" to j("type" to 0, "owner_id" to s.authorId.toLong()), "time" to s.date * 1000, "expiration" to 86_400_000,
            "expires_at" to s.expires, "viewed" to s.seen, "liked" to s.liked, "views_count" to s.views,
            "reaction" to j("id" to if (s.liked) "❤️" else ""),
            "media" to j("type" to "PHOTO", "base_url" to store.link(s.file, s.expires), "width" to s.file.width, "height" to s.file.height),
        )
        fun previews(list: List<Story>) = list.groupBy { it.authorId }.values.map { group ->
            j("owner" to j("type" to 0, "owner_id" to group[0].authorId.toLong()), "total_count" to group.size,
                "read_count" to group.count { it.seen }, "last_story_expiration_time" to group.maxOf { it.expires } * 1000)
        }
        fun peers(list: List<Story>) = list.groupBy { it.authorId }.values.map { group ->
            j("owner" to j("type" to 0, "owner_id" to group[0].authorId.toLong()), "stories" to group.map(::maxStory))
        }
        route("GET", "/maxapi/sync/stories/(feed/get|list|list/get)") { req, _ ->
            val profile = prefixed(req, "maxapi")
            val groups = live(profile).filter { !it.own }.groupBy { it.authorId }.values.toList()
            // Pages like the TG feed: `state` (sent only for the next page) is the page number.
            val page = req.q("state").toIntOrNull() ?: 0
            val others = groups.drop(page * pageSize).take(pageSize).flatten()
            done(profile, "detail" to "Stories feed fetched successfully", "stories_previews" to previews(others), "cursor" to "0",
                "state" to if (groups.size > (page + 1) * pageSize) (page + 1).toString() else "",
                "showcases" to others.groupBy { it.authorId }.values.map { group ->
                    j("owner" to j("type" to 0, "owner_id" to group[0].authorId.toLong()), "stories" to group.map(::maxStory))
                })
        }
        route("*", "/maxapi/sync/stories/(get|my/get)") { req, m ->
            val profile = prefixed(req, "maxapi")
            val ids = req.body.a("user_ids").map { (it as JsonPrimitive).content }.toSet()
            val list = live(profile).filter { if (m.groupValues[1] == "get") !it.own && it.authorId in ids else it.own }
            done(profile, "detail" to "Stories fetched successfully", "stories_previews" to previews(list), "peer_stories" to peers(list))
        }
        route("GET", "/maxapi/sync/contacts/get") { req, _ ->
            val profile = prefixed(req, "maxapi")
            done(profile, "contacts" to live(profile).filter { !it.own }.distinctBy { it.authorId }.map {
                j("id" to it.authorId.toLong(), "names" to listOf(j("name" to it.authorName, "type" to "ONEME")),
                    "baseUrl" to "https://messenger-api.example/img/${Store.avatarColor(it.authorId)}.png")
            })
        }
        route("GET", "/maxapi/sync/story/media/download") { req, _ ->
            val profile = prefixed(req, "maxapi")
            val s = story(profile, req.q("user_id"), req.q("story_id"))
            val expires = minOf(now() + 1800, s.expires)
            done(profile, "download" to j("story_id" to s.id, "url" to store.link(s.file, expires), "expire" to expires, "mimetype" to "image/png"))
        }
        route("POST", "/maxapi/sync/story/(viewed|reaction/set|reaction/delete|reply)") { req, m ->
            val profile = prefixed(req, "maxapi")
            val s = story(profile, req.body.s("user_id"), req.body.s("story_id"))
            var messageId: String? = null
            when (m.groupValues[1]) {
                "viewed" -> s.seen = true
                "reaction/set" -> s.liked = true
                "reaction/delete" -> s.liked = false
                else -> { s.replies += req.body.s("text"); messageId = store.nextId("msg") }
            }
            done(profile, "success" to true, "message_id" to messageId)
        }
        fun publish(profile: Profile, url: String, caption: String): Story {
            val file = store.files[Regex("/files/([^/]+)/").find(url)?.groupValues?.get(1)]
                ?: Store.image(url.substringAfterLast('/').ifEmpty { "story.png" }, Store.avatarColor(url), 360, 640)
            val s = Story(profile, store.stories.firstOrNull { it.profile == profile && it.own }?.authorId ?: "1", profile.name, (store.stories.maxOfOrNull { it.id } ?: 0) + 1,
                caption, now(), now() + 86_400, store.addFile(file), true, false)
            store.stories += s
            return s
        }
        route("POST", "/maxapi/sync/story/publish") { req, _ ->
            val profile = prefixed(req, "maxapi")
            val s = publish(profile, req.body.s("file_url").ifEmpty { throw Fail(422, "Нет файла") }, "")
            done(profile, "stories" to listOf(j("id" to s.id)))
        }
        route("POST", "/(api|tapi)/async/(story/send|stories/send)") { req, m ->
            val profile = prefixed(req, m.groupValues[1])
            val s = publish(profile, req.body.s("url").ifEmpty { throw Fail(422, "Нет файла") }, req.body.s("body", "caption"))
            val task = Task(store.nextId("task"), profile, if (profile.platform == "tg") "sendStory" else "addStories", s.id)
            store.tasks[task.id] = task
            done(profile, "task_id" to task.id)
        }
        route("GET", "/(api|tapi)/task/get") { req, m ->
            val profile = prefixed(req, m.groupValues[1])
            val task = store.tasks[req.q("task_id")]?.takeIf { it.profile == profile } ?: throw Fail(404, "Задача не найдена")
            done(profile, "task" to j("task_id" to task.id, "uuid" to profile.uuid, "command" to task.command,
                "response" to j("status" to "done", "task_id" to task.id, "story_id" to task.storyId.toString())))
        }
        route("GET", "/api/sync/contact/get") { req, _ ->
            val profile = prefixed(req, "api")
            val number = canonical(req.q("recipient")).filter(Char::isDigit)
            done(profile, "contact" to j("id" to "$number@c.us", "number" to number,
                "thumbnail" to "https://messenger-api.example/img/${Store.avatarColor(number)}.png"))
        }
        route("GET", "/(tapi|maxapi)/sync/get/status") { req, m ->
            val profile = prefixed(req, m.groupValues[1])
            done(profile, "authorized" to true, "app_status" to "open", "platform" to profile.platform,
                "account" to j("avatar_url" to "https://messenger-api.example/img/${Store.avatarColor(profile.uuid)}.png"))
        }
    }

    private fun workspace() {
        fun accountJson(a: Account) = j("user" to j("user_id" to a.id, "name" to a.name, "email" to a.email, "is_superuser" to a.superuser), "is_superuser" to a.superuser)
        route("GET", "/messanger/account") { req, _ -> JsonObject(accountJson(account(req)) + ("status" to JsonPrimitive("done"))) }
        route("GET", "/messanger/users") { req, _ ->
            if (!account(req).superuser) throw Fail(403, "Только для суперпользователя")
            j("status" to "done", "users" to store.accounts.values.map { j("id" to it.id, "name" to it.name, "email" to it.email) })
        }
        route("POST", "/messanger/account/impersonate") { req, _ ->
            if (!account(req).superuser) throw Fail(403, "Только для суперпользователя")
            val target = store.accounts.values.firstOrNull { it.id == req.body.s("user_id") } ?: throw Fail(404, "Пользователь не найден")
            j("status" to "done", "token" to session(target))
        }
        fun settings(a: Account) = JsonObject(a.settings + j("user_id" to a.id, "admin" to a.admin, "can_view_deleted_content" to a.admin,
            "chat_controls_enabled" to true, "pinned_order_revision" to store.pinnedOrderRevision, "status" to "done"))
        route("GET", "/messanger/settings") { req, _ -> settings(account(req)) }
        route("POST", "/messanger/settings") { req, _ ->
            val a = account(req)
            val personal = setOf("id", "group_chats", "pin_unread", "show_system", "show_deleted", "ai_enabled", "chat_days", "sounds",
                "group_sounds", "shift_enter", "disable_popups", "crm_mode", "show_deleted_content")
            a.settings = JsonObject(a.settings + req.body.filterKeys { it in personal })
            settings(a)
        }
        route("POST", "/messanger/settings/team") { req, _ ->
            val a = account(req)
            if (!a.admin) throw Fail(403, "Недостаточно прав для этого действия")
            val team = req.body.filterKeys { it in setOf("outgoing_print_name", "chat_distribution") }
            store.accounts.values.forEach { it.settings = JsonObject(it.settings + team) }
            settings(a)
        }
        route("GET", "/messanger/tags") { req, _ -> account(req); j("status" to "done", "tags" to store.tags.values.toList()) }
        route("POST", "/messanger/tags/(create|update|delete)") { req, m ->
            account(req)
            val color = req.body.s("color").ifEmpty { "#1876D2" }
            if (!color.matches(Regex("#[0-9A-Fa-f]{6}"))) throw Fail(422, "Цвет в формате #RRGGBB")
            val tag = when (m.groupValues[1]) {
                "create" -> j("id" to store.nextId("tag"), "name" to req.body.s("name").trim().ifEmpty { throw Fail(422, "Пустое имя тега") }, "color" to color)
                "update" -> (store.tags[req.body.s("id")] ?: throw Fail(404, "Тег не найден")).let {
                    j("id" to it.s("id"), "name" to req.body.s("name").trim().ifEmpty { it.s("name") }, "color" to color)
                }
                else -> {
                    store.tags.remove(req.body.s("id")) ?: throw Fail(404, "Тег не найден")
                    store.chats.forEach { it.tags -= req.body.s("id") }
                    null
                }
            }
            tag?.let { store.tags[it.s("id")] = it }
            j("status" to "done", "tag" to tag, "tags" to store.tags.values.toList())
        }
        route("GET", "/messanger/templates") { req, _ -> account(req); j("status" to "done", "templates" to store.templates.values.toList()) }
        route("POST", "/messanger/templates/(create|update|delete)") { req, m ->
            account(req)
            val id = if (m.groupValues[1] == "create") (store.templates.keys.maxOrNull() ?: 0) + 1 else req.body.l("id")
            val old = store.templates[id]
            if (m.groupValues[1] != "create" && (old == null || !old.b("canEdit", true))) throw Fail(404, "Шаблон не найден")
            if (m.groupValues[1] == "delete") store.templates.remove(id)
            else store.templates[id] = j("id" to id, "text" to req.body.s("text").ifEmpty { throw Fail(422, "Пустой шаблон") },
                "tag" to req.body.s("tag"), "scope" to req.body.s("scope").ifEmpty { "personal" },
                "fileUrl" to req.body.s("fileUrl"), "fileName" to req.body.s("fileName"), "canEdit" to true)
            j("status" to "done", "template" to store.templates[id], "templates" to store.templates.values.toList())
        }
        route("GET", "/messanger/managers") { req, _ -> account(req); j("status" to "done", "managers" to store.managers) }
    }

    /** The chat socket (wss://messenger-api.example/chatws/socket): live events of the signed-in account. */
    fun chatSocket(req: Req): MockResponse {
        val account = synchronized(this) { account(req) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(this@Backend) { sockets += webSocket to account } }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        })
    }

    private fun gone(webSocket: WebSocket) { synchronized(this) { sockets.removeAll { it.first == webSocket } } }
}
