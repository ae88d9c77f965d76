package pro.teldalio.android.data

import kotlinx.serialization.Serializable

// Snapshot of a message's content-bearing fields, kept so the content can still be shown
// after the message is marked deleted.
@Serializable
data class DeletedMessageContent(
    val text: String = "",
    val files: List<MediaFile> = emptyList(),
    val reply: Reply? = null,
    val recording: Recording? = null,
    val contactName: String = "",
    val contactPhone: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val richText: String = "",
    val subject: String = "",
) {
    /**
     * A snapshot holding only a reply, phone number, longitude, rich text or subject counts as
     * empty; latitude alone is enough to count.
     */
    val hasContent: Boolean
        get() = text.isNotBlank() || files.isNotEmpty() || recording != null ||
            contactName.isNotBlank() || latitude != null
}
