/*
 * Serializable queue entry for a message to send, where every field except localId, room and text
 * has a default.
 */
package pro.teldalio.android.data

import kotlinx.serialization.Serializable

@Serializable
data class OutboxItem(
    val localId: String,
    val room: Room,
    val text: String,
    val files: List<PendingFile> = emptyList(),
    val replyId: String = "",
    val accepted: Int = 0,
    val videoTaskId: String = "",
    val videoFailure: String = "",
    val operationId: String = "",
    val uploadTooLarge: Boolean = false,
) {
    /**
     * Falls back to localId while operationId is empty, so every item has a non-empty request id
     * as long as localId is not empty.
     */
    val requestId: String get() = if (operationId.isEmpty()) localId else operationId
}
