package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject

/**
 * Проверяет, относится ли статус доставки к сообщению: по совпадению `task_id`
 * или `message_id` с алиасами сообщения.
 */
internal fun Message.matchesDeliveryStatus(
    status: JsonObject,
    scoped: Boolean,
): Boolean {
    val task = status.str("task_id")
    // A provider id equal to task_id is dropped, so one value never counts as both.
    val provider = status.str("message_id", "id")
        .takeIf { it != task }.orEmpty()
    // An album part whose id already differs from taskId rejects a status naming another provider
    // id.
    if (
        groupId.isNotEmpty() &&
        id != taskId &&
        provider.isNotEmpty() &&
        provider != id
    ) return false
    val incoming = setOf(task, provider).filterTo(mutableSetOf(), String::isNotEmpty)
    // Without scoped, an alias match alone is not enough: task_id must equal this message's own
    // non-empty taskId.
    return aliases.intersect(incoming).isNotEmpty() &&
        (scoped || taskId.isNotEmpty() && taskId == task)
}

/** Применяет статус доставки; у альбома и при `preserveId` id сообщения сохраняется. */
internal fun Message.applyingDeliveryStatus(
    status: JsonObject,
    preserveId: Boolean = false,
): Message {
    val task = status.str("task_id")
    val provider = status.str("message_id", "id")
        .takeIf { it != task }.orEmpty()
    val resolvedAlbum = groupId.isNotEmpty() && id != taskId
    // Example: with no album and preserveId false, id "t1" with message_id "m9" becomes "m9"; with
    // an empty message_id it stays "t1".
    val resolvedId = if (preserveId || resolvedAlbum) id else provider.ifEmpty { id }
    // delivered and seen only ever turn on; a later "sent" status cannot clear them.
    val delivered = delivered ||
        status.str("status") in setOf("delivered", "read")
    val seen = seen || status.str("status") == "read"
    // Only an "error" status replaces failure.
    val terminal = status.str("status") == "error"
    val reason = if (terminal) {
        status.str("error", "detail").ifEmpty { "Ошибка отправки" }
    } else failure
    return copy(
        id = resolvedId,
        delivered = delivered,
        seen = seen,
        failure = reason,
    )
}
