/*
 * Reads and changes per-room chat controls. Mute state is evaluated locally. Mute and pinned-order
 * changes are posted through the API's request call. A refreshed room can inherit preferences from
 * its previous copy.
 */
package pro.teldalio.android.data

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Delegates expiry rules to RoomMutePreference; the clock defaults to the current epoch second but
 * can be passed to evaluate at another moment.
 */
fun Room.isMutedAt(nowSeconds: Long = Instant.now().epochSecond): Boolean =
    RoomMutePreference(isMuted, muteForever, mutedUntil).active(nowSeconds)

/// When this room's chat preferences are unknown, carries over the mute and
/// pin state of the previous copy of the same room; the pinned order is kept
/// only while the room is pinned. Rooms with known preferences are returned
/// unchanged.
internal fun Room.preservingChatPreferences(previous: Room?): Room {
    // A previous copy with a different key is ignored, so preferences never carry over between
    // rooms.
    if (chatPreferencesKnown || previous == null || previous.key != key) return this
    return copy(
        isMuted = previous.isMuted,
        muteForever = previous.muteForever,
        mutedUntil = previous.mutedUntil,
        pinnedOrder = if (pinned) previous.pinnedOrder else null,
        chatPreferencesKnown = previous.chatPreferencesKnown,
    )
}

suspend fun TeldalioApi.setChatMute(
    room: Room,
    durationSeconds: Long,
    appId: String,
): JsonObject {
    // Accepts only 0, one, three, six or twenty-four hours in seconds, or -1; anything else throws
    // IllegalArgumentException before a request is sent.
    require(durationSeconds in setOf(0L, 3_600L, 10_800L, 21_600L, 86_400L, -1L)) {
        "Недопустимый срок отключения уведомлений"
    }
    return request(
        path = "/messanger/chat/mute",
        method = "POST",
        body = obj("duration_seconds" to durationSeconds),
        query = mapOf(
            "profile_id" to room.profile.uuid,
            "chat_id" to canonicalChat(room.chatId, room.profile.platform),
            "app_id" to appId,
        ),
    )
}

suspend fun TeldalioApi.savePinnedOrder(
    roomIds: List<String>,
    expectedRevision: Long,
    appId: String,
): JsonObject {
    // Rejects lists under 2 or over 500 ids, duplicates and blank ids; for example, three ids with
    // one repeated fail here.
    require(
        roomIds.size in 2..500 && roomIds.distinct().size == roomIds.size && roomIds.all { it.isNotBlank() }
    ) { "Нужно от 2 до 500 разных закреплённых чатов" }
    // The revision is sent as expected_revision so the server can compare it with its current
    // pinned-order revision.
    require(expectedRevision >= 0) { "Некорректная версия порядка" }
    return request(
        path = "/messanger/chats/pinned-order",
        method = "POST",
        body = buildJsonObject {
            put("room_ids", JsonArray(roomIds.map { JsonPrimitive(it) }))
            put("expected_revision", expectedRevision)
        },
        query = mapOf("app_id" to appId),
    )
}
