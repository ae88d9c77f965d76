/*
 * Decodes the chat-controls flag and pinned-order revision from a JSON object, clamping a negative
 * revision to zero.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject

data class ChatControlsEnvelope(
    val enabled: Boolean = false,
    val revision: Long = 0,
) {
    companion object {
        fun decode(json: JsonObject): ChatControlsEnvelope =
            ChatControlsEnvelope(
                enabled = json.flag("chat_controls_enabled"),
                revision = json.num("pinned_order_revision").coerceAtLeast(0),
            )
    }
}
