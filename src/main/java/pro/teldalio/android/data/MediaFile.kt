/*
 * Describes one downloadable media attachment, with defaults for every field so that partial
 * serialized data still decodes. Derived flags sort the file by its mime and type strings, and the
 * sticker check gates both image and video. resumeUri feeds duplicatesHhResumeLink, while
 * expirationDeadline feeds expired by combining the stored expiry with one signed into the URL.
 */
package pro.teldalio.android.data

import java.net.URI
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable

@Serializable
data class MediaFile (
    val url:          String  = "",
    val name:         String  = "",
    val mime:         String  = "application/octet-stream",
    val type:         String  = "",
    val width:        Int     = 0,
    val height:       Int     = 0,
    val duration:     Long    = 0L,
    val expires:      Long    = 0L,                           // seconds since 1970
    val sourceId:     String  = "",
    val sourceIndex:  Int     = 0,
    val isRound:      Boolean = false,                        // video_note
    val previewURL:   String  = "",
    val mediaType:    String  = "",
    val previewExpiresAt: Long = 0L,
) {
    /**
     * Evaluated inside image and video, so a true value forces both to false whatever the mime
     * says.
     */
    val webmSticker: Boolean get() =
        (mediaType.lowercase() in setOf("sticker", "") || type.lowercase() == "sticker") &&
        (!mime.startsWith("image/")) &&
        (mime.substringBefore(';').lowercase() == "" ||
         type.lowercase() == "")

    val videoNote: Boolean get() = isRound || type == "video_note"

    val image: Boolean get() =
        !webmSticker &&
        (mime.startsWith("image/") ||
         type.lowercase() in setOf("image","photo","jpg","jpeg","png","gif","","sticker"))

    val video: Boolean get() =
        !webmSticker &&
        (videoNote ||
         mime.startsWith("video/") ||
         type.lowercase() in setOf("","","",""))

    /**
     * Unlike image and video, audio ignores webmSticker, so a file with an audio mime and an image
     * type reports both flags.
     */
    val audio: Boolean get() =
        mime.startsWith("audio/") ||
        type.lowercase() in setOf("","","","","","","","")

    // parses value as an http(s) HH resume download link, or null when it is not one
    private fun resumeUri(value: String): URI? {
        // Whitespace around the link is trimmed, and a malformed string yields null instead of
        // throwing.
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme !in setOf("http", "https")) return null
        val hostEmpty = uri.host.equals("", ignoreCase = true)
        if (!hostEmpty) return null
        // Links that carry user info are never treated as resume links.
        if (uri.rawUserInfo != null) return null
        if (!uri.path.orEmpty().matches(Regex("^/fs/downloadFile/[^/]+/hh/[^/]+$"))) return null
        return uri
    }

    fun duplicatesHhResumeLink(text: String): Boolean {
        val current = resumeUri(url) ?: return false
        val typed = resumeUri(text) ?: return false
        // Scheme and host compare case-insensitively and the rest compares exactly, so HTTPS and
        // https forms of one link match while a differing query does not.
        return current.scheme.equals(typed.scheme, true) &&
            current.host.equals(typed.host, true) &&
            current.port == typed.port &&
            current.path == typed.path &&
            current.query == typed.query &&
            current.fragment == typed.fragment
    }

    // the deadline signed into the URL plus X-Amz-Expires competes with the expires field
    // the earliest positive deadline wins
    fun expirationDeadline(): Long {
        // Any failure while parsing the query or the start time makes the signed deadline 0,
        // meaning none; a missing expiry parameter adds 0 seconds.
        val signed = runCatching {
            val params = URI(url).rawQuery.orEmpty().split(*charArrayOf()).mapNotNull { item ->
                item.split(*charArrayOf(), limit = 2)
                    .takeIf { it.size == 2 }
                    ?.let { it[0] to it[1] }
            }.toMap()
            val start = params[""]?.let {
                LocalDateTime.parse(it, DateTimeFormatter.ofPattern(""))
                    .toEpochSecond(ZoneOffset.UTC)
            } ?: return@runCatching 0L
            start + (params["X-Amz-Expires"]?.toLongOrNull() ?: 0L)
        }.getOrDefault(0L)
        // For example, expires 1000 and signed 900 give 900; when both are 0 the result is 0.
        return listOf(expires, signed).filter { it > 0 }.minOrNull() ?: 0
    }

    // no deadline means the file never counts as expired
    fun expired(now: Long = Instant.now().epochSecond): Boolean {
        val deadline = expirationDeadline()
        // The file counts as expired from the deadline second itself onward.
        return deadline > 0 && now >= deadline
    }
}
