/*
 * Reads story feeds for TG and MAX profiles from a backend API, checks each response against a
 * strict shape, and raises StoryContractException when a response breaks it. read picks telegram
 * or max by channel. Both go through get, post and request: request refuses calls during a
 * per-profile FLOOD_WAIT cooldown kept in retryDates, and it checks the response envelope. max
 * loads contacts concurrently with the feed and keeps them cached in contacts for 300 seconds.
 * media resolves a viewable URL for one story, while markRead, like and reply go through action,
 * which builds channel-specific endpoints and bodies and checks each acknowledgement.
 */
package pro.teldalio.android.stories

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import pro.teldalio.android.data.ApiException
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.child
import pro.teldalio.android.data.obj
import pro.teldalio.android.data.safeHttp
import pro.teldalio.android.data.str

/**
 * Implements StoriesFeedReader on top of TeldalioApi. now returns epoch seconds and drives every
 * expiry, cooldown and cache-age comparison, so injecting it controls all timing.
 */
class StoriesReadApi(
    api: TeldalioApi,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) : StoriesFeedReader {
    // The rebuilt client does not retry after connection failures and does not follow redirects,
    // so each request reaches the configured base once and a redirect surfaces as a response.
    private val api = TeldalioApi(api.base, api.token, api.client.newBuilder()
        .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build())
    // Built from this.api's client, so it inherits the no-retry and no-redirect settings and adds
    // 130-second read and call timeouts for the media lookup.
    private val mediaApi = TeldalioApi(api.base, api.token, this.api.client.newBuilder()
        .readTimeout(130, TimeUnit.SECONDS).callTimeout(130, TimeUnit.SECONDS).build())
    // Maps a "uuid\ntoken" key to the epoch second before which that profile's requests are
    // refused; a concurrent map because requests for one profile can run in parallel, as max's
    // async shows.
    private val retryDates = ConcurrentHashMap<String, Long>()
    override fun supports(profile: Profile) = profile.channel in setOf(Channel.TG, Channel.MAX)
    override suspend fun read(profile: Profile, state: String?, next: Boolean): StoriesReadResult {
        // An unsupported channel returns Unavailable without any network call.
        if (!supports(profile)) return StoriesReadResult.Unavailable("Просмотр историй WhatsApp пока недоступен")
        return try {
            if (profile.channel == Channel.TG) telegram(profile, state, next) else max(profile, state, next)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled coroutine is not
            // reported as Failure.
            throw e
        } catch (e: ApiException) {
            // 404, 405 and 501 mean the server lacks the endpoint; every other HTTP error,
            // including the local 429 cooldown, becomes Failure.
            if (e.httpCode in setOf(404, 405, 501)) StoriesReadResult.Unavailable(
                "Просмотр историй " + profile.channel.label + " пока недоступен на сервере")
            else StoriesReadResult.Failure("Не удалось загрузить истории " + profile.channel.label)
        } catch (e: Exception) {
            // Everything else, including StoryContractException, becomes a generic Failure.
            StoriesReadResult.Failure("Не удалось загрузить истории " + profile.channel.label)
        }
    }

    private fun envelope(r: JsonObject, profile: Profile) {
        // Every response must report status "done", echo the same profile uuid, and carry no error
        // as hasError defines it.
        if (str(r, "status") != "done" || str(r, "uuid") != profile.uuid || hasError(r["error"])) throw StoryContractException()
    }
    private fun scope(r: JsonObject, item: StoryItem) {
        // Checks that an action or media response refers to the requested author and story.
        if (str(r, "author_id") != item.authorId || str(r, "story_id") != item.id) throw StoryContractException()
    }
    private suspend fun request(profile: Profile, path: String, method: String, body: JsonObject? = null, query: Map<String, String> = emptyMap()): JsonObject {
        // The key includes the token, so a cooldown recorded under one token does not block the
        // same profile under a new token.
        val limitKey = "${profile.uuid}\n${profile.token}"
        retryDates[limitKey]?.let { date ->
            if (date > now()) throw ApiException(429, "Telegram temporarily limited stories requests")
            // The two-argument remove deletes the entry only if it is unchanged, so a newer
            // cooldown written concurrently survives.
            retryDates.remove(limitKey, date)
        }
        val attempt = runCatching {
            // Only the media lookup path uses the long-timeout client.
            val sender = if (path == "/tapi/sync/stories/media/get") mediaApi else api
            // An empty profile token falls back to the base token; because map plus lets the right
            // side win, a query entry named profile_id would replace the default.
            sender.request(path, method, body, mapOf("profile_id" to profile.uuid) + query, profile.token.ifEmpty { api.token }).also { envelope(it, profile) }
        }
        return attempt.getOrElse {
            // Errors that are not ApiException are rethrown unchanged, including envelope
            // StoryContractException.
            val error = it as? ApiException ?: throw it
            if (str(error.payload, "error_code") == "FLOOD_WAIT") {
                // A missing or non-numeric retry_after becomes 0, which records no cooldown.
                val retryAfter = ((error.payload["retry_after"] as? JsonPrimitive)?.longOrNull ?: 0L)
                if (retryAfter > 0) {
                    // Example: with now 1000 and retry_after 30, the profile is blocked until
                    // 1030; a call at 1029 gets 429, and a call at 1030 clears the entry and
                    // proceeds.
                    val start = now()
                    // Saturates instead of overflowing on huge retry values.
                    retryDates[limitKey] = if (retryAfter <= Long.MAX_VALUE - start) start + retryAfter else Long.MAX_VALUE
                }
            }
            // The original error is rethrown after the cooldown is recorded.
            throw it
        }
    }
    internal suspend fun get(profile: Profile, path: String, query: Map<String, String> = emptyMap()) = request(profile, path, "GET", query = query)
    internal suspend fun post(profile: Profile, path: String, body: JsonObject) = request(profile, path, "POST", body = body)

    private suspend fun telegram(profile: Profile, state: String?, next: Boolean): StoriesReadResult {
        // A next page needs the state token from the previous response.
        if (next && state.isNullOrBlank()) throw StoryContractException()
        val query = linkedMapOf("next" to next.toString()); if (!state.isNullOrBlank()) query["state"] = state
        val root = get(profile, "/tapi/sync/stories/feed/get", query)
        // A missing not_modified or has_more counts as false.
        val unchanged = optionalBool(root, "not_modified") == true
        val hasMore = optionalBool(root, "has_more") ?: false
        val nextState = str(root, "state").takeIf { !it.isNullOrBlank() }
        // has_more without a state would leave no way to request the next page.
        if (hasMore && nextState.isNullOrBlank()) throw StoryContractException()
        val authors = array(root, "authors").map { rawAuthor ->
            val authorRoot = rawAuthor as? JsonObject ?: throw StoryContractException()
            // Accepts a positive decimal without leading zeros, or -100 followed by one: "42" and
            // "-1001234" pass, while "0", "-5" and "042" fail.
            val authorId = str(authorRoot, "author_id")?.takeIf { it.matches(Regex("(?:[1-9][0-9]*|-100[1-9][0-9]*)")) } ?: throw StoryContractException()
            val own = bool(authorRoot, "is_own") ?: throw StoryContractException()
            val stories = array(authorRoot, "stories").map { rawStory ->
                val story = rawStory as? JsonObject ?: throw StoryContractException()
                // The story id must parse as a positive Int, so "0" and values beyond the Int
                // range are rejected.
                val storyId = str(story, "story_id")?.takeIf { it.toIntOrNull()?.let { v -> v > 0 } == true } ?: throw StoryContractException()
                // Each story must belong to the author that encloses it.
                if (str(story, "author_id") != authorId) throw StoryContractException()
                // Unknown types are kept as UNSUPPORTED rather than rejected, and they end up with
                // canView false.
                val kind = when (str(story, "type")) { "image" -> StoryMediaKind.IMAGE; "video" -> StoryMediaKind.VIDEO; else -> StoryMediaKind.UNSUPPORTED }
                val protected = bool(story, "protected") ?: throw StoryContractException()
                // Server flags are combined with local rules: reply also needs a story that is
                // neither own nor protected, and react needs it unprotected. mediaUrl starts empty
                // until media fills it.
                StoryItem(profile.uuid, authorId, storyId, kind, "", str(story, "caption"), positive(story, "date"),
                    positive(story, "expires_at"), bool(story, "seen") ?: throw StoryContractException(), int(story, "views_count"),
                    optionalBool(story, "liked"), "tg", (bool(story, "can_view") ?: throw StoryContractException()) && kind != StoryMediaKind.UNSUPPORTED,
                    (bool(story, "can_reply") ?: throw StoryContractException()) && !own && !protected,
                    (bool(story, "can_react") ?: throw StoryContractException()) && !protected,
                    bool(story, "can_mark_read") ?: throw StoryContractException(), protected, width = int(story, "width"),
                    height = int(story, "height"), durationSeconds = (story["duration"] as? JsonPrimitive)?.doubleOrNull)
            }
            // A blank name falls back to the author id. The avatar is kept only if safeHttp
            // accepts it. latestExpiresAt is null when no story has an expiry.
            StoryAuthor(profile.uuid, authorId, str(authorRoot, "name").takeUnless { it.isNullOrBlank() } ?: authorId,
                safeUrl(str(authorRoot, "avatar_url")), own, stories, "tg", profile.name, stories.size, stories.count { it.viewed == true },
                latestExpiresAt = stories.mapNotNull { it.expiresAt }.maxOrNull())
        }
        return StoriesReadResult.Success(authors, nextState, hasMore, unchanged)
    }
    // Identifies an owner by both numeric type and owner_id, e.g. "1:42", and fails if either is
    // missing.
    internal fun ownerKey(owner: JsonObject) = "${requireLong(owner, "type")}:${requireLong(owner, "owner_id")}"
    private suspend fun max(profile: Profile, state: String?, next: Boolean): StoriesReadResult = coroutineScope {
        if (next && state.isNullOrBlank()) throw StoryContractException()
        // Contact names and avatars load alongside the feed.
        val names = async { maxContacts(profile) }
        // The state is sent only when requesting the next page.
        val root = get(profile, TeldalioApi.PATH_STORIES_LIST, if (next && state != null) mapOf("state" to state) else emptyMap())
        val owners = mutableSetOf<String>()
        // A missing showcases array counts as empty only when detail is exactly "No showcases
        // found".
        val authors = knownArray(root, "showcases", "No showcases found").map { raw ->
            val showcase = raw as? JsonObject ?: throw StoryContractException()
            val owner = showcase["owner"] as? JsonObject ?: throw StoryContractException()
            // A repeated owner key rejects the whole response.
            if (!owners.add(ownerKey(owner))) throw StoryContractException()
            val authorId = positive(owner, "owner_id").toString()
            val stories = array(showcase, "stories").map { rawStory ->
                val story = rawStory as? JsonObject ?: throw StoryContractException()
                // MAX stories start as IMAGE until media reads the real mimetype. Every capability
                // is true and protected is false, while time and expiry are optional.
                StoryItem(profile.uuid, authorId, positive(story, "id").toString(), StoryMediaKind.IMAGE, "", "",
                    optionalLong(story, "time"), optionalLong(story, "expires_at"), optionalBool(story, "viewed"),
                    int(story, "views_count"), optionalBool(story, "liked"), "max", true, true, true, true, false)
            }
            // Only the first await can suspend. maxContacts turns load failures into an empty map,
            // so a missing contact falls back to the id as name and an empty avatar.
            val contact = names.await()[authorId]
            StoryAuthor(profile.uuid, authorId, contact?.name ?: authorId, contact?.avatar.orEmpty(), false, stories, "max",
                profile.name, stories.size, stories.count { it.viewed == true },
                latestExpiresAt = stories.mapNotNull { it.expiresAt }.maxOrNull())
        }
        // hasMore follows only from the presence of a non-blank state, and not_modified is never
        // reported for MAX.
        val nextState = str(root, "state").takeIf { it.isNotBlank() }
        StoriesReadResult.Success(authors, nextState, nextState != null, false)
    }

    internal fun array(obj: JsonObject, key: String) = obj[key] as? JsonArray ?: throw StoryContractException()
    internal fun knownArray(obj: JsonObject, key: String, detail: String): List<JsonElement> =
        if (obj.containsKey(key)) array(obj, key) else if (str(obj, "detail") != detail) throw StoryContractException() else emptyList()
    internal fun positive(obj: JsonObject, key: String) = requireLong(obj, key).takeIf { it > 0 } ?: throw StoryContractException()
    internal fun requireLong(obj: JsonObject, key: String) = optionalLong(obj, key) ?: throw StoryContractException()
    internal fun optionalLong(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.longOrNull
    // Returns null rather than throwing for absent, negative or over-Int values.
    internal fun int(obj: JsonObject, key: String) = optionalLong(obj, key)?.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
    // Throws when the key is missing or not a JSON boolean.
    private fun bool(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.booleanOrNull ?: throw StoryContractException()
    private fun optionalBool(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.booleanOrNull
    private fun positiveId(value: String) = value.toLongOrNull()?.takeIf { it > 0 } ?: throw StoryContractException()
    internal fun safeUrl(value: String?) = value.takeIf { safeHttp(it) }.orEmpty()
    // Absent, JSON null, or a primitive reading "", "false", "0" or "null" means no error;
    // "error": "timeout" or any object or array counts as an error.
    private fun hasError(value: JsonElement?) = value != null && value != JsonNull &&
        (value !is JsonPrimitive || value.contentOrNull !in setOf("", "false", "0", "null"))

    suspend fun media(profile: Profile, item: StoryItem, force: Boolean = false): StoryItem {
        // Breaking a precondition throws IllegalArgumentException before any request.
        require(item.profileId == profile.uuid && (item.platform.isNullOrBlank() || item.platform == profile.platform) && item.canView && item.active(now()))
        // A cached URL is reused unless forced or within 15 seconds of expiry: with now 1000, an
        // expiry of 1016 is reused and 1015 is refetched.
        if (!force && safeHttp(item.mediaUrl) && (item.mediaExpiresAt == null || item.mediaExpiresAt > now() + 15)) return item
        if (profile.channel == Channel.TG) {
            val m = get(profile, "/tapi/sync/stories/media/get", mapOf("author_id" to item.authorId, "story_id" to item.id)); scope(m, item)
            // Both flags must be true to use the authenticated stream instead of a file link.
            val viewOnly = optionalBool(m, "view_only") == true && optionalBool(m, "stream_required") == true
            // The view-only URL points back at the backend with the profile, author and story in
            // its query.
            val url = if (viewOnly) api.url("/tapi/sync/stories/media/view", mapOf("profile_id" to profile.uuid,"author_id" to item.authorId,"story_id" to item.id)).toString() else safeUrl(str(m, "file_link"))
            val expires = positive(m, "file_link_expire")
            // The link must expire in the future and no later than the story itself; a protected
            // story is served only through the view-only stream.
            if (url.isBlank() || expires <= now() || item.expiresAt != null && expires > item.expiresAt || item.`protected` && !viewOnly) throw StoryContractException()
            // The kind comes from the response and replaces the feed's type, limited to these MIME
            // types.
            val mime = when (str(m, "media_type")) { "image" -> if (str(m, "mime_type") in setOf("image/jpeg","image/png","image/webp")) StoryMediaKind.IMAGE else throw StoryContractException(); "video" -> if (str(m, "mime_type") in setOf("video/mp4","video/webm")) StoryMediaKind.VIDEO else throw StoryContractException(); else -> throw StoryContractException() }
            // A view-only stream needs the profile token as an Authorization header, and no-store
            // keeps it out of caches.
            return item.copy(kind = mime, mediaUrl = url, `protected` = viewOnly, mediaExpiresAt = expires,
                mediaHeaders = if(viewOnly) mapOf("Authorization" to profile.token.ifEmpty{api.token},"Cache-Control" to "no-store") else emptyMap())
        }else{
            require(profile.channel == Channel.MAX)
            // Ids must parse as positive longs, and the nested download object must echo the story
            // id.
            val download = child(get(profile, "/maxapi/sync/story/media/download", mapOf("user_id" to positiveId(item.authorId).toString(), "story_id" to positiveId(item.id).toString())), "download").also { if (positive(it, "story_id").toString() != item.id) throw StoryContractException() }
            val maxUrl = safeUrl(str(download, "url"))
            // MAX accepts a narrower MIME set, and only video/mp4 maps to VIDEO.
            val expires = positive(download, "expire"); if (maxUrl.isBlank() || expires <= now() || str(download, "mimetype") !in setOf("image/jpeg","image/png","video/mp4")) throw StoryContractException()
            return item.copy(kind = if (str(download, "mimetype")=="video/mp4") StoryMediaKind.VIDEO else StoryMediaKind.IMAGE, mediaUrl=maxUrl, mediaExpiresAt=expires)
        }
    }
    private suspend fun action(profile: Profile, item: StoryItem, actionName: String, text: String = ""): JsonObject {
        // A protected story allows only the "read" action.
        require(item.profileId == profile.uuid && (item.platform.isNullOrBlank() || item.platform == profile.platform) && item.active(now()) && (!item.`protected` || actionName == "read"))
        if (profile.channel == Channel.TG) {
            val story = item.id.toIntOrNull()?.takeIf { it > 0 } ?: throw StoryContractException()
            val body = obj("author_id" to item.authorId, "story_id" to story)
            // An unlike sends an empty reaction to the same reaction endpoint; read and reply go
            // to stories/read and stories/reply.
            val specific = when (actionName) { "like" -> obj("reaction" to text); "reply" -> obj("body" to text); else -> obj() }
            val endpoint = when (actionName) { "like" -> "/tapi/sync/stories/reaction"; else -> "/tapi/sync/stories/$actionName" }
            // The response must acknowledge and echo the same author and story.
            return post(profile, endpoint, JsonObject(body + specific))
                .also { r -> if (bool(r, "ack") != true) throw StoryContractException(); scope(r, item) }
        }
        require(profile.channel == Channel.MAX)
        // For MAX, an empty like text sends no reaction field and is treated as removing the
        // reaction.
        val body = obj("user_id" to positiveId(item.authorId), "story_id" to positiveId(item.id)) +
            when { actionName == "like" -> if (text.isEmpty()) obj() else obj("reaction" to "❤️"); actionName == "reply" -> obj("text" to text); else -> obj() }
        // read maps to viewed, like to reaction/set or reaction/delete, and reply stays reply.
        val maxEndpoint = when (actionName) { "read" -> "viewed"; "like" -> if (text.isEmpty()) "reaction/delete" else "reaction/set"; else -> actionName }
        // A reply is accepted without a success field, but if the field is present it must be
        // true; other actions always need success true.
        return post(profile, "/maxapi/sync/story/$maxEndpoint", JsonObject(body)).also { r ->
            if ((actionName != "reply" || r.containsKey("success")) && bool(r, "success") != true) throw StoryContractException() }
    }
    suspend fun markRead(profile: Profile, item: StoryItem) { require(item.canMarkRead); action(profile, item, "read") }
    suspend fun like(profile: Profile, item: StoryItem, value: Boolean) { require(item.canLike); action(profile, item, "like", if (value) "❤️" else "") }
    // The text is trimmed before sending, and a message_id of "", "0" or "null" counts as missing.
    suspend fun reply(profile: Profile, item: StoryItem, text: String): String { require(item.canReply && text.isNotBlank()); return str(action(profile, item, "reply", text.trim()), "message_id").takeUnless { it in setOf("", "0", "null") } ?: throw StoryContractException() }

    // Uses the same key form as retryDates and maps it to the load time and the loaded contacts;
    // insertion order drives eviction.
    private val contacts = LinkedHashMap<String, Pair<Long, Map<String, Contact>>>()

    internal data class Contact(val name: String, val avatar: String)

    internal suspend fun maxContacts(profile: Profile): Map<String, Contact> {
        val key = "${profile.uuid}\n${profile.token}"
        // Entries count as fresh for 300 seconds: one loaded at 1000 is reused through 1299 and
        // reloaded at 1300.
        contacts[key]?.takeIf { now() - it.first < 300 }?.let { return it.second }
        val loaded = try {
            ((get(profile, "/maxapi/sync/contacts/get")["contacts"] as? JsonArray) ?: emptyList()).mapNotNull { raw ->
                val row = raw as? JsonObject ?: return@mapNotNull null
                val id = optionalLong(row, "id")?.takeIf { it > 0 }?.toString() ?: return@mapNotNull null
                // Name entries are sorted by type; the first with a non-blank name wins, otherwise
                // its first and last names are joined.
                val names = ((row["names"] as? JsonArray) ?: emptyList()).filterIsInstance<JsonObject>().sortedBy { str(it, "type") }
                val name = names.firstNotNullOfOrNull { n -> str(n, "name").takeIf { it.isNotBlank() } ?: listOf(str(n, "firstName"), str(n, "lastName")).filter(String::isNotBlank).joinToString(" ").takeIf(String::isNotBlank) } ?: id
                // baseUrl is preferred, then baseRawUrl, and only if safeHttp accepts it.
                val avatar = listOf(str(row, "baseUrl"), str(row, "baseRawUrl")).firstOrNull { safeHttp(it) }.orEmpty()
                id to Contact(name, avatar)
            }.toMap()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyMap()
        }
        // A failed load is cached as an empty map too, so it is retried only after 300 seconds.
        contacts[key] = now() to loaded
        // Keeps at most 16 cached profiles, dropping the oldest insertions first.
        while (contacts.size > 16) contacts.remove(contacts.keys.first())
        return loaded
    }
}
