package pro.teldalio.android.data

fun mergingAvailableFiles(incoming: List<MediaFile>, previous: List<MediaFile>): List<MediaFile> {
    if (incoming.isEmpty()) return previous
    // Lists of different sizes are not merged: the incoming list is taken as is.
    if (incoming.size != previous.size) return incoming
    return incoming.zip(previous).map { (file, old) ->
        // Files of the same media family (or same type and name) are merged pairwise.
        val sameFamily = (file.video && old.video) || (file.audio && old.audio) ||
                (file.image && old.image) || (file.type == old.type && file.name == old.name)
        if (!sameFamily) file else {
            val oldUsable = old.url.isNotBlank() && !old.expired()
            // A local "file:" URL from the previous list only wins when the incoming file has no
            // URL at all. An incoming expired remote URL is kept over it.
            val oldMoreDurable = oldUsable && (!old.url.startsWith("file:", true) || file.url.isBlank())
            // Fall back to the previous file when the incoming URL is blank or expired
            // and the previous one is still usable.
            val base = if ((file.url.isBlank() || file.expired()) && oldMoreDurable) old else file
            val note = base.isRound || (file.video && (file.videoNote || old.videoNote))
            // Zero or negative incoming duration and size values mean unknown, so the previous
            // values are kept.
            base.copy(duration = if (file.duration > 0) file.duration else old.duration,
                width = if (file.width > 0) file.width else old.width,
                height = if (file.height > 0) file.height else old.height,
                isRound = note, previewURL = file.previewURL.ifBlank {
                    // Preview order: incoming preview, then previous preview, then the previous
                    // local file URL if it differs from the chosen URL.
                    old.previewURL.ifBlank { old.url.takeIf { it.startsWith("file:", true) && it != base.url } ?: "" }
                })
        }
    }
}

fun groupedRows(messages: List<Message>, channel: Channel, unreadId: String, showDeleted: Boolean = true): List<MessageRow> {
    val result = mutableListOf<MessageRow>()
    var nextIsUnread = false
    messages.forEach { message ->
        nextIsUnread = nextIsUnread || message.rowId == unreadId
        if (!showDeleted && message.deleted) return@forEach
        val previousRow = result.lastOrNull()
        val previous = previousRow?.members?.lastOrNull()
        // An empty or "0" groupId means the message has no group. A message at the unread boundary
        // always starts a new row.
        val joined = channel in setOf(Channel.TG, Channel.TGBOT, Channel.WZ) && previous != null && message.groupId.isNotEmpty() && message.groupId != "0" &&
                previous.groupId == message.groupId && previous.sender == message.sender && previous.own == message.own &&
                dateLabel(previous.time) == dateLabel(message.time) && message.profileId == previous.profileId && message.chatId == previous.chatId &&
                !message.deleted && !previous.deleted && !message.system && !previous.system && message.failure.isEmpty() &&
                previous.failure.isEmpty() && message.files.isNotEmpty() && previous.files.isNotEmpty() && message.type != "collection" &&
                previous.type != "collection" && !nextIsUnread
        // The row keeps the rowId of its first message.
        if (joined) result[result.lastIndex] = previousRow!!.copy(members = previousRow.members + message)
        else result += MessageRow(message.rowId, listOf(message))
        nextIsUnread = false
    }
    return result
}
