package pro.teldalio.android.data

import kotlinx.serialization.Serializable

/**
 * A reply to a message. `files` uses the same [MediaFile] type as regular
 * messages, so quoted media is described the same way.
 */
@Serializable
data class Reply(
    val id: String,
    val author: String = "",
    val text: String = "",
    val sender: String = "",
    val type: String = "text",
    val files: List<MediaFile> = emptyList(),
    val isQuote: Boolean = false,
    val quoteText: String = "",
    val deleted: Boolean = false,
)
