/*
 * Turns a server response with refreshed media links into a MediaRenewal, then applies those links
 * to a message's file list. decode checks the response and count, then takes the first non-empty
 * array under "files", "attaches" or "attachments"; with no such array, the top-level object
 * itself is read as one legacy link. Each entry becomes a RenewedMediaLink only after its URL and
 * expiry pass checks. When the message is a collection with a single blank-URL placeholder, the
 * attachments are also rebuilt through Message.decode into an expanded file list. apply must
 * receive the same file list that was counted at decode time.
 */
package pro.teldalio.android.data

import java.net.URI
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class MediaRenewal private constructor(
    private val links: List<RenewedMediaLink>,
    private val expanded: List<MediaFile>? = null
) {
    fun apply(files: List<MediaFile>, expected: List<MediaFile> = files): List<MediaFile> {
        // expected defaults to files, so this check only rejects anything when the caller passes a
        // separate snapshot.
        check(files == expected) { "Вложения изменились. Повторите загрузку" }
        // A single placeholder file is replaced by the expanded collection, keeping known metadata.
        expanded?.let { expanded ->
            check(files.size == 1 && files.single().url.isBlank()) {
                "Состав вложений изменился. Повторите загрузку"
            }
            // files holds exactly one placeholder here, so only the first expanded file can take
            // its metadata; every later index falls through to the decoded file unchanged.
            return expanded.mapIndexed { index, file ->
                files.getOrNull(index)?.let { item ->
                    file.copy(
                        name = item.name.takeIf(String::isNotBlank)?.takeUnless { it == "Файл" } ?: file.name,
                        width = item.width.takeIf { it > 0 } ?: file.width,
                        height = item.height.takeIf { it > 0 } ?: file.height,
                        duration = item.duration.takeIf { it > 0 } ?: file.duration,
                        sourceId = item.sourceId.ifBlank { file.sourceId },
                        sourceIndex = item.sourceIndex,
                        isRound = item.isRound || file.isRound,
                        previewURL = item.previewURL.ifBlank { file.previewURL }
                    )
                } ?: file
            }
        }
        // Links pair with files by position: files [a, b] and links [l1, l2] give a with l1's url
        // and expiry, and b with l2's.
        check(files.size == links.size) { "Состав вложений изменился. Повторите загрузку" }
        return files.zip(links) { file, link -> file.copy(url = link.url, expires = link.expires) }
    }

    companion object {
        /**
         * This overload never takes the collection expansion path and passes an empty source id.
         */
        fun decode(response: JsonObject, count: Int, now: Long = Instant.now().epochSecond): MediaRenewal =
            decodeResponse(response, count, now, false, "")

        fun decode(
            response: JsonObject,
            message: Message,
            now: Long = Instant.now().epochSecond
        ): MediaRenewal =
            decodeResponse(
                response,
                message.files.size,
                now,
                message.type == "collection" &&
                            message.files.size == 1 &&
                            message.files.single().url.isBlank(),
                message.id
            )

        private fun decodeResponse(
            response: JsonObject,
            count: Int,
            now: Long,
            unknownCollection: Boolean,
            sourceId: String
        ): MediaRenewal {
            check(!response.failedBusinessResponse()) {
                "Не удалось восстановить вложения. Повторите загрузку"
            }
            check(count > 0) { "В сообщении нет вложений для восстановления" }
            val attachments = response.firstAttachmentArray()
            val links =
                if (attachments != null) {
                    // An expanding collection may return any number of entries, because one
                    // placeholder stands for the whole collection.
                    check(unknownCollection || attachments.size == count) {
                        "Не удалось восстановить все вложения. Повторите загрузку"
                    }
                    attachments.map { attachment ->
                        val item =
                            attachment as? JsonObject ?: error("Не удалось восстановить все вложения. Повторите загрузку")
                        // The whole response is passed as fallback, so an entry without its own
                        // expiry can take one from the top level.
                        item.toRenewedLink(response, now)
                    }
                } else {
                    // Without an attachment array, only a single file that is not an expanding
                    // collection can be renewed.
                    check(count == 1 && !unknownCollection) {
                        "Не удалось восстановить все вложения. Повторите загрузку"
                    }
                    listOf(response.toRenewedLink(fallback = null, now, legacy = true))
                }
            val expanded =
                if (unknownCollection) {
                    // attachments cannot be null here, because the check above fails for a null
                    // array when unknownCollection is set. Each entry's url and expire are then
                    // overwritten with the checked link values.
                    val normalized = JsonArray(
                        attachments!!.mapIndexed { index, attachment ->
                            buildJsonObject {
                                (attachment as JsonObject).forEach { (key, value) -> put(key, value) }
                                put("url", links[index].url)
                                put("expire", links[index].expires)
                            }
                        }
                    )
                    val message =
                        Message.decode(
                            buildJsonObject {
                                put("id", sourceId)
                                put("type", "collection")
                                put("files", normalized)
                            }
                        )
                    message.files
                } else {
                    null
                }
            return MediaRenewal(links, expanded)
        }

        /**
         * All three keys are read before the first non-empty array is chosen. A non-null value
         * that is not an array throws even if an earlier key already held a usable array.
         */
        private fun JsonObject.firstAttachmentArray(): JsonArray? =
            listOf("files", "attaches", "attachments").mapNotNull { key ->
                when (val value = get(key)) {
                    null, is JsonNull -> null
                    is JsonArray -> value
                    else -> error("Не удалось восстановить все вложения. Повторите загрузку")
                }
            }.firstOrNull(JsonArray::isNotEmpty)

        private fun JsonObject.mediaRenewalURL(): String =
            str("url", "file_link").ifBlank { child("s3Info").str("url") }.trim()

        /**
         * The legacy order reads file_link_expire before expire. The first positive value wins,
         * and 0 is used when none is positive.
         */
        private fun JsonObject.mediaRenewalExpiry(legacy: Boolean = false): Long {
            val value =
                (if (legacy)
                    listOf(num("file_link_expire"), num("expire"), child("s3Info").num("expire"))
                else
                    listOf(num("expire"), num("file_link_expire"), child("s3Info").num("expire")))
                        .firstOrNull { it > 0 } ?: 0L
            return value.seconds()
        }

        private fun JsonObject.toRenewedLink(
            fallback: JsonObject?,
            now: Long,
            legacy: Boolean = false
        ): RenewedMediaLink {
            val url =
                if (legacy) str("file_link", "url").ifBlank { child("s3Info").str("url") }.trim()
                else mediaRenewalURL()
            // A URL that fails to parse becomes null and fails the check below. Only http or https
            // URLs with a host and no user info pass.
            val uri = runCatching { URI(url) }.getOrNull()
            check(
                uri != null &&
                        uri.scheme?.lowercase() in setOf("http", "https") &&
                        !uri.host.isNullOrBlank() &&
                        uri.rawUserInfo == null
            ) { "Не удалось восстановить все вложения. Повторите загрузку" }
            // The entry's own expiry comes first, then the fallback object's expiry read in legacy
            // order.
            val explicit =
                mediaRenewalExpiry(legacy).takeIf { it > 0 }
                    ?: fallback?.mediaRenewalExpiry(legacy = true)
                    ?: 0L
            val expires = MediaFile(url = url, expires = explicit).expirationDeadline()
            // A non-positive deadline is accepted. Otherwise it must be later than now: with now =
            // 1000, a deadline of 1000 is rejected.
            check(expires <= 0L || expires > now) {
                "Получена истёкшая ссылка. Повторите загрузку"
            }
            return RenewedMediaLink(url, expires)
        }
    }
}
