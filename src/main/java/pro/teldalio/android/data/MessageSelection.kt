/*
 * Decides whether a message can be selected: it must be forwardable, or deletable by its owner.
 * Deletion additionally needs a provider-side id and modify rights on the room's channel.
 */
package pro.teldalio.android.data

// UUID-shaped ids that equal the row id are local fallbacks.
private val localMessageUUID =
    Regex("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

/**
 * False for blank ids, ids equal to taskId, and UUID-shaped ids that also equal rowId.
 */
val Message.hasProviderMessageId: Boolean
    get() = id.isNotBlank() &&
        id != taskId &&
        (id != rowId || !localMessageUUID.matches(id))

val Message.canForwardSelection: Boolean
    get() = !deleted && !system &&
        !pending &&
        failure.isEmpty() &&
        id.isNotBlank() &&
        (taskId.isEmpty() || id != taskId) &&
        (text.isNotBlank() || files.isNotEmpty() ||
            contactPhone.isNotEmpty() || latitude != null)

/**
 * Contact, vcard, location and geo types are never deletable, even when every other check passes.
 */
fun canDeleteSelection(message: Message, room: Room): Boolean = with(message) {
    own && !deleted &&
        !system &&
        !pending &&
        failure.isEmpty() &&
        room.channel.modify &&
        hasProviderMessageId &&
        type !in setOf("contact", "vcard", "location", "geo")
}

fun canSelect(message: Message, room: Room): Boolean =
    message.canForwardSelection || canDeleteSelection(message, room)
