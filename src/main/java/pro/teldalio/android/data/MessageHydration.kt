/*
 * Decides whether a message has no usable content and, if so, refills it from another copy of the
 * same message. A non-deleted, non-system message counts as incomplete when its type is blank or
 * marked unsupported, or when it has no text, files, recording, subject or coordinates. Contact
 * fields count only for contact-like types. The recovery step checks this flag on both copies to
 * decide whether to take the incoming content.
 */
package pro.teldalio.android.data

import java.util.Locale

/** Сообщение с неподдерживаемым типом или без какого-либо содержимого. */
val Message.hasIncompletePayload: Boolean
    get() = !deleted && !system && (
        type.lowercase(Locale.ROOT) in setOf(
            "",
            "unsupported",
            "unsupported type",
            "not_supported",
            "unknown",
        ) ||
            (
                text.isBlank() &&
                files.isEmpty() &&
                recording == null &&
                subject.isBlank() &&
                (
                    type.lowercase(Locale.ROOT) !in setOf("contact", "vcard", "contacts", "array_vcard") ||
                        contactName.isBlank() && contactPhone.isBlank()
                    ) &&
                latitude == null &&
                longitude == null
            )
        )

/**
 * Copies content only when the ids match, neither copy is deleted or system, this copy is
 * incomplete and the incoming one is complete; otherwise it returns this copy unchanged. Most
 * fields are replaced outright, even with blanks. Reply, groupId, author and forwardedFrom keep
 * their old values when the incoming ones are missing, and edited and forwarded are OR-ed. For
 * example, an "unsupported" copy receiving a "text" copy with the same id takes that type and
 * text, while its id and delivery flags stay as they were.
 */
internal fun Message.recoverPayloadFrom(incoming: Message): Message =
    if (
        id == incoming.id &&
        !deleted &&
        !incoming.deleted &&
        !system &&
        !incoming.system &&
        hasIncompletePayload &&
        !incoming.hasIncompletePayload
    ) copy(
        type = incoming.type,
        text = incoming.text,
        files = mergingAvailableFiles(incoming.files, files),
        recording = incoming.recording,
        reply = incoming.reply ?: reply,
        groupId = incoming.groupId.ifEmpty { groupId },
        sender = incoming.sender,
        own = incoming.own,
        author = incoming.author.ifEmpty { author },
        contactName = incoming.contactName,
        contactPhone = incoming.contactPhone,
        latitude = incoming.latitude,
        longitude = incoming.longitude,
        subject = incoming.subject,
        richText = incoming.richText,
        edited = edited || incoming.edited,
        forwarded = forwarded || incoming.forwarded,
        forwardedFrom = incoming.forwardedFrom.ifBlank { forwardedFrom },
    )
    else this
