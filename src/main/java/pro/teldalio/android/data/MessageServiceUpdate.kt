/*
 * Applies a service payload's nested message to an existing message, leaving deleted messages
 * untouched.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject

fun JsonObject.changesMessageReactions(): Boolean =
    child("message").str("type") in setOf("reaction", "reaction_remove", "reaction_removed")

fun Message.applyingServiceEdit(service: JsonObject): Message {
    if (deleted) return this
    val raw = service.child("message")
    val decoded = Message.decode(raw)
    // Reaction events replace the reactions alone, keeping the text and edited flag.
    if (service.changesMessageReactions()) return copy(reactions = decoded.reactions)
    // Text updates only if the payload has body or caption; edited, once true, stays true.
    return copy(
        text = if (!raw.containsKey("body") && !raw.containsKey("caption")) text
            else decoded.text,
        edited = edited || service.str("type") == "edit",
        // An edit that omits reactions keeps the existing ones.
        reactions = if (raw.containsKey("reactions")) decoded.reactions else reactions,
    )
}
