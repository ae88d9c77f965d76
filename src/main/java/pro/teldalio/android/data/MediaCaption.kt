/*
 * Recognises whether text links to known media URLs, or optionally to a signed upload, and decides
 * whether two messages are the same delivery.
 */
package pro.teldalio.android.data

import java.net.URI

internal fun isMediaSourceUrl(
    text: String,
    urls: List<String>,
    allowSignedUpload: Boolean = false,
): Boolean {
    // Text that does not parse or is not http(s) is never a media source.
    val url = mediaUri(text) ?: return false
    // Each candidate is normalised the same way, so links that differ only in scheme case still
    // match.
    if (urls.any { public ->
        mediaUri(public)?.let { mediaLocation(it) == mediaLocation(url) } == true
    }
    ) return true
    // A signed upload URL is recognised by its signing query parameters.
    val names = url.rawQuery.orEmpty().split(*charArrayOf()).map { it.substringBefore('=').lowercase() }.toSet()
    return allowSignedUpload && names.containsAll(setOf("", "x-amz-expires", "x-amz-signature"))
}

/**
 * Null for malformed text, other schemes or a missing host, for example a mailto link.
 */
private fun mediaUri(value: String): URI? =
    runCatching { URI(value) }.getOrNull()
        ?.takeIf { it.scheme?.lowercase() in setOf("http", "https") && it.host != null }

private fun mediaLocation(url: URI): String {
    val query = url.rawQuery.orEmpty()
        .split(*charArrayOf())
        .filter { it.isNotBlank() && !it.substringBefore('=').startsWith("", true) }
        .joinToString("&")
    // Authority and path stay raw, so their case still matters.
    val scheme = url.scheme.lowercase()
    return "$scheme://${url.rawAuthority}${url.rawPath}${if (query.isBlank()) "" else "?$query"}"
}

internal fun Message.matchesDelivery(other: Message): Boolean {
    // Equal non-blank ids or row ids match at once.
    if (id.isNotBlank() && id == other.id || rowId.isNotBlank() && rowId == other.rowId) return true
    val resolved = groupId.isNotBlank() && groupId != "0" && id != taskId
    val otherResolved = other.groupId.isNotBlank() && other.groupId != "0" && other.id != other.taskId
    // Settled messages that already carry a real id only match by id or row id.
    if (!resolved && !otherResolved || pending || other.pending || id == taskId || other.id == other.taskId) {
        // Otherwise a shared alias is enough.
        return aliases.intersect(other.aliases).isNotEmpty()
    }
    return false
}
