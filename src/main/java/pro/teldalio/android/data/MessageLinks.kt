/*
 * Finds email addresses, web addresses and bare domain names in message text. Each result carries
 * the span it covers and a URL to open. A regex picks out candidates, and trailing punctuation and
 * unbalanced closing brackets are trimmed from each one. The candidate then becomes a mailto link,
 * or goes through OkHttp's URL parser as https. A scheme-less candidate survives only if its last
 * host label is in messageLinkDomains.
 */
package pro.teldalio.android.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private val messageLinkPattern = Regex(
    """(?<![\p{L}\p{N}_@/])(?:[\p{L}\p{N}.!#$%&'*+/=?^_`{|}~-]+@[\p{L}\p{N}-]+(?:\.[\p{L}\p{N}-]+)+|(?:https?://|www\.)[^\s<>"']+|(?:[\p{L}\p{N}](?:[\p{L}\p{N}-]*[\p{L}\p{N}])?\.)+[\p{L}]{2,63}(?::[0-9]{1,5})?(?:[/?#][^\s<>"']*)?)""",
    RegexOption.IGNORE_CASE
)

/**
 * Returns links in the order they appear in the text; empty text yields an empty list.
 */
fun detectedMessageLinks(text: String): List<MessageLink> {
    // findAll yields non-overlapping matches from left to right, and mapNotNull drops the
    // candidates rejected further down.
    return messageLinkPattern.findAll(text).mapNotNull { match ->
        var value = match.value.trimEnd('.', ',', ';', ':', '!', '?', '…', '。', '،')
        // Drop trailing closing brackets that have no matching opening bracket in the link
        listOf(')' to '(', ']' to '[', '}' to '{').forEach { (closing, opening) ->
            while (value.endsWith(closing) && value.count { it == closing } > value.count { it == opening }) {
                value = value.dropLast(1)
            }
        }

        // A null result means the candidate is discarded.
        val url = when {
            value.contains('@') && !value.contains("://") -> "mailto:$value"
            else -> {
                val candidate = if (
                    value.startsWith("http://", ignoreCase = true) ||
                    value.startsWith("https://", ignoreCase = true)
                ) value else "https://$value"
                // Links without a scheme are accepted only when they end in a known top-level domain
                candidate.toHttpUrlOrNull()
                    ?.takeIf {
                        value.contains("://") ||
                            it.host.substringAfterLast('.').lowercase() in messageLinkDomains
                    }
                    ?.toString()
            }
        }
        // Trimming only removes characters from the end, so the start offset is unchanged. The end
        // is the start plus the trimmed length, which excludes any stripped punctuation or
        // brackets from the span.
        url?.let { MessageLink(match.range.first, match.range.first + value.length, it) }
    }.toList()
}
