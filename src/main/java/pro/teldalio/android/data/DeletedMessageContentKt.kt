@file:JvmName("DeletedMessageContentKt")

package pro.teldalio.android.data

// Returns the already retained deleted content, or a fresh snapshot of this message's
// content-bearing fields.
fun Message.deletedSnapshot(): DeletedMessageContent =
    retainedDeletedContent ?: DeletedMessageContent(
        text = text, files = files, reply = reply, recording = recording,
        contactName = contactName, contactPhone = contactPhone,
        latitude = latitude, longitude = longitude,
        richText = richText, subject = subject,
    )

// Returns this message with its retained deleted content substituted in when a snapshot exists,
// the message is marked deleted and display is allowed; otherwise returns the message unchanged.
fun Message.displayingDeletedContent(allowed: Boolean): Message {
    val saved = retainedDeletedContent ?: return this
    // A retained snapshot is ignored unless the message is deleted and display is allowed.
    if (!deleted || !allowed) return this
    // Every content field is replaced, so a blank snapshot field overwrites whatever the message
    // currently holds.
    return copy(
        text = saved.text, files = saved.files, reply = saved.reply,
        recording = saved.recording,
        contactName = saved.contactName, contactPhone = saved.contactPhone,
        latitude = saved.latitude, longitude = saved.longitude,
        richText = saved.richText, subject = saved.subject,
    )
}
