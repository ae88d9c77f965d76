/*
 * Builds forward destinations for one profile: its targets, optionally plus pinned, unarchived,
 * unblacklisted known rooms, deduplicated by key with targets kept first, then given known pin
 * state and the later last message, and sorted.
 */
package pro.teldalio.android.data

fun forwardDestinations(
    targets: List<Room>,
    knownRooms: List<Room>,
    profileID: String,
    includeMissingPinned: Boolean,
): List<Room> {
    val knownById = knownRooms
        .filter { it.profile.uuid == profileID && !it.deleted }
        .associateBy { it.key }
    val combined = targets
        .filter { it.profile.uuid == profileID }
        .toMutableList()
    if (includeMissingPinned) {
        combined += knownById.values.filter { it.pinned && !it.archived && !it.blacklisted }
    }
    return combined
        .distinctBy { it.key }
        .map { room ->
            val known = knownById[room.key] ?: return@map room
            room.copy(
                pinned = known.pinned,
                pinnedOrder = known.pinnedOrder,
                last = if ((known.last?.time ?: 0L) > (room.last?.time ?: 0L)) {
                    known.last
                } else {
                    room.last
                },
            )
        }
        .sortRooms(false)
}
