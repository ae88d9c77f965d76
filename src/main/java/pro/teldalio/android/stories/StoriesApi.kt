/*
 * Publishes stories, reports per-channel story capabilities and reads the profile's own avatar
 * over a TeldalioApi copy whose client neither retries failed connections nor follows redirects.
 * For MAX, publish waits for the server and returns Published or throws. For WZ and TG, publish
 * only queues a task and returns Queued with its id. The caller then polls publication with that
 * id, and taskResult sorts the task reply. The companion helpers normalize phone numbers, detect
 * error fields and reject placeholder ids for every method.
 */
package pro.teldalio.android.stories

import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import pro.teldalio.android.data.ApiException
import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.child
import pro.teldalio.android.data.flag
import pro.teldalio.android.data.obj
import pro.teldalio.android.data.safeHttp
import pro.teldalio.android.data.str

class StoriesApi(api: TeldalioApi) {
    /**
     * Retries and redirects are off, so a connection failure during a POST reaches the caller
     * instead of the request being sent again.
     */
    private val api = TeldalioApi(
        api.base, api.token,
        api.client.newBuilder()
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build(),
    )

    /**
     * Channels not listed get the capabilities object with its default arguments.
     */
    fun capabilities(profile: Profile): StoriesCapabilities = when (profile.channel) {
        Channel.WZ -> StoriesCapabilities(storyWrite = true, image = true, video = true)
        Channel.TG -> StoriesCapabilities(storyRead = true, image = true, animation = true, caption = true, ownAvatar = true)
        Channel.MAX -> StoriesCapabilities(storyRead = true, image = true, video = true, animation = true, caption = true, ownAvatar = true)
        else -> StoriesCapabilities()
    }

    /**
     * Returns null on any failed check instead of throwing, so a missing avatar and a mismatched
     * reply look the same to the caller.
     */
    suspend fun ownAvatar(profile: Profile): String? {
        val query = mutableMapOf("profile_id" to profile.uuid)
        val path = when (profile.channel) {
            Channel.WZ -> {
                // WZ needs a phone that phoneNumber accepts, because the contact lookup uses the
                // profile's own number as recipient.
                phoneNumber(profile.phone) ?: return null
                query["recipient"] = profile.phone
                "/api/sync/contact/get"
            }
            Channel.TG, Channel.MAX -> "/${profile.channel.prefix}/sync/get/status"
            else -> return null
        }
        val response = api.request(path, query = query, token = profile.token.ifEmpty { api.token }) as JsonObject
        // The status is lowercased here, so "Failed" and "ERROR" also reject the reply.
        if (hasError(response["error"]) || str(response, "status").lowercase() in setOf("error", "fail", "failed")) return null
        // A uuid or profile_id that is present must equal the profile's uuid, so a reply for
        // another profile is dropped. An absent field passes.
        if (str(response, "uuid").isNotBlank() && str(response, "uuid") != profile.uuid) return null
        if (str(response, "profile_id").isNotBlank() && str(response, "profile_id") != profile.uuid) return null
        if (profile.channel in setOf(Channel.TG, Channel.MAX)) {
            // TG and MAX need an authorized session, an app_status of exactly "open" and the same
            // platform as the profile.
            if (!flag(response, "authorized") || str(response, "app_status") != "open" || str(response, "platform") != profile.platform) {
                return null
            }
            val account = response.child("account")
            // avatar_url is tried first and raw_avatar_url second. The first one that safeHttp
            // accepts wins.
            return listOf(str(account, "avatar_url"), str(account, "raw_avatar_url")).firstOrNull(::safeHttp)
        }
        // Unlike the check above, this comparison is case-sensitive, so "DONE" gives null.
        if (str(response, "status") != "done") return null
        val contact = response.child("contact")
        val ownNumber = phoneNumber(profile.phone)
        val number = str(contact, "number").takeIf { it.isNotBlank() }
        // Both numbers are normalized first: "89161234567" and "+7 (916) 123-45-67" both become
        // "79161234567" and match.
        if (number != null && phoneNumber(number) != ownNumber) return null
        // Without a number, the contact id is the fallback. If it parses to a different phone, the
        // result is null. An id that does not parse as a phone passes this check.
        str(contact, "id").takeIf { number == null && it.isNotBlank() && phoneNumber(it) !in setOf(null, ownNumber) }?.let { return null }
        val avatar = str(contact, "thumbnail")
        return avatar.takeIf(::safeHttp)
    }

    suspend fun publish(profile: Profile, draft: StoryDraft): StoryPublishResult {
        // validate runs before any channel branch, so an invalid draft fails before a request is
        // sent.
        draft.validate(profile)
        if (profile.channel == Channel.MAX) {
            // MAX publishes synchronously, so this call gets longer timeouts
            val maxApi = TeldalioApi(api.base, api.token, api.client.newBuilder()
                .readTimeout(11, TimeUnit.MINUTES)
                .callTimeout(12, TimeUnit.MINUTES)
                .build())
            val body = buildJsonObject {
                put("file_url", draft.url.trim())
                put("settings", draft.audience)
                put("expiration", 86_400_000L)
                runCatching { URI(draft.url.trim()).path.substringAfterLast('/') }.getOrDefault("")
                    .takeIf(String::isNotBlank)?.let { put("filename", it) }
                // Only MAX videos send a duration, in milliseconds: 15 seconds becomes 15000.
                if (draft.isMaxVideo()) put("duration", draft.videoDurationSeconds.toLong() * 1_000)
            }
            val response = maxApi.request(
                path = "/maxapi/sync/story/publish",
                method = "POST",
                body = body,
                query = mapOf("profile_id" to profile.uuid),
                token = profile.token.ifEmpty { api.token },
            ) as JsonObject
            val stories = response["stories"] as? JsonArray
            // Every returned story must have a positive numeric id, and uuid must match exactly.
            // Only the first story's id is returned.
            if (
                str(response, "status") == "done" &&
                str(response, "uuid") == profile.uuid &&
                !hasError(response["error"]) &&
                !stories.isNullOrEmpty() &&
                stories.all { (((it as? JsonObject)?.let { story -> str(story, "id").toLongOrNull() } ?: 0L) > 0L) }
            ) {
                return StoryPublishResult.Published(str(stories.first() as JsonObject, "id"))
            }
            throw StoryContractException()
        }
        val response = when (profile.channel) {
            Channel.WZ -> {
                val body = obj(
                    "body" to draft.caption.trim(),
                    "url" to draft.url.trim(),
                )
                api.request(
                    "/api/async/story/send",
                    "POST",
                    body,
                    mapOf("profile_id" to profile.uuid),
                    profile.token.ifEmpty { api.token },
                ) as JsonObject
            }
            Channel.TG -> {
                val body = obj(
                    "url" to draft.url.trim(),
                    "caption" to draft.caption.trim(),
                )
                api.request(
                    "/tapi/async/stories/send",
                    "POST",
                    body,
                    mapOf("profile_id" to profile.uuid),
                    profile.token.ifEmpty { api.token },
                ) as JsonObject
            }
            else -> throw ApiException(0, "Истории доступны для WhatsApp, Telegram и MAX")
        }
        // WZ and TG only confirm that the task was accepted. The story itself is checked later
        // through publication.
        if (str(response, "status").lowercase() != "done" || hasError(response["error"])) {
            throw ApiException(200, "Сервер не подтвердил публикацию истории", response)
        }
        val taskId = str(response, "task_id")
        // A missing or placeholder task id ("0", "null", "false") is an error, because without an
        // id the task cannot be polled.
        if (!validId(taskId)) {
            throw ApiException(200, "Сервер не вернул номер задачи публикации. Проверьте мессенджер перед повторной отправкой", response)
        }
        return StoryPublishResult.Queued(taskId)
    }

    suspend fun publication(profile: Profile, taskId: String): StoryPublishResult {
        // Only WZ and TG create tasks. Any other channel, or a blank id, throws
        // IllegalArgumentException.
        require(profile.channel in setOf(Channel.WZ, Channel.TG) && taskId.isNotBlank())
        val response = api.request(
            "/${profile.channel.prefix}/task/get",
            query = mapOf("profile_id" to profile.uuid, "task_id" to taskId),
            token = profile.token.ifEmpty { api.token },
        ) as JsonObject
        // Each channel's task carries its own command name, and taskResult requires an exact
        // match.
        return taskResult(response, taskId, profile.uuid, if (profile.channel == Channel.TG) "sendStory" else "addStories")
    }

    companion object {
        fun taskResult(
            r: JsonObject,
            taskId: String,
            profileId: String = "",
            command: String = "addStories",
        ): StoryPublishResult {
            val status = str(r, "status").lowercase()
            // A top-level error or a status other than done means the task's state cannot be told.
            if (status != "done" || hasError(r["error"])) return StoryPublishResult.Unknown(taskId)
            val task = r["task"] as? JsonObject
                ?: return StoryPublishResult.Unknown(taskId, true)
            if (str(task, "task_id").isBlank() && str(task, "uuid").isBlank() && str(task, "command").isBlank()) {
                return StoryPublishResult.Unknown(taskId, true)
            }
            // task_id and command must match exactly. uuid is compared only when both it and
            // profileId are non-blank.
            if (
                str(task, "task_id") != taskId ||
                (str(task, "uuid").isNotBlank() && profileId.isNotBlank() && str(task, "uuid") != profileId) ||
                str(task, "command") != command
            ) return StoryPublishResult.Unknown(taskId)
            // A task that matches but has no nested response is still taken as in progress.
            val nested = task["response"] as? JsonObject ?: return StoryPublishResult.Queued(taskId)
            if ((str(nested, "task_id").isNotBlank() && str(nested, "task_id") != taskId) ||
                (str(nested, "uuid").isNotBlank() && profileId.isNotBlank() && str(nested, "uuid") != profileId)) {
                return StoryPublishResult.Unknown(taskId)
            }
            val nestedStatus = str(nested, "status").lowercase()
            // Only an explicit failure in the nested response becomes Failed. Any status other
            // than done or a failure stays Queued.
            if (nestedStatus in setOf("error", "fail", "failed") || hasError(nested["error"])) {
                return StoryPublishResult.Failed(taskId, "Мессенджер отклонил историю. Проверьте текст, формат и размер медиа")
            }
            return if (nestedStatus == "done") {
                val id = str(nested, "story_id", "message_id").takeIf(::validId)
                // A done reply without a usable story_id or message_id is Unknown, not Published.
                id?.let { StoryPublishResult.Published(it) } ?: StoryPublishResult.Unknown(taskId)
            } else StoryPublishResult.Queued(taskId)
        }

        private fun phoneNumber(value: String): String? {
            val normalized = value.removeSuffix("@c.us").removeSuffix("@s.whatsapp.net")
            // Any character besides digits and "+ ()-." rejects the whole value, so ids containing
            // letters give null.
            if (normalized.any { !it.isDigit() && it !in "+ ()-." }) return null
            val digits = normalized.filter { it in '0'..'9' }.ifEmpty { return null }
            // An 11-digit number starting with 8 has its first digit changed to 7: "8 (916)
            // 123-45-67" becomes "79161234567". Other lengths keep their digits.
            return when { digits.length == 11 && digits.startsWith('8') -> "7${digits.drop(1)}"; else -> digits }
        }

        /**
         * The value is trimmed and lowercased first, so " NULL " is invalid too.
         */
        private fun validId(value: String): Boolean = value.trim().lowercase() !in setOf("", "0", "null", "false")

        private fun hasError(value: kotlinx.serialization.json.JsonElement?): Boolean = when {
            value == null || value is JsonNull -> false
            // The primitives null, "", "false", "null" and "0" count as no error. An object or
            // array counts as an error even when it is empty.
            value is JsonPrimitive -> value.contentOrNull !in setOf(null, "", "false", "null", "0")
            else -> true
        }
    }
}
