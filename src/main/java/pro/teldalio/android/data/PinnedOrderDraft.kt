/*
 * Keeps a user-ordered list of pinned room keys; move and reconcile return new drafts and never
 * change this one.
 */
package pro.teldalio.android.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PinnedOrderDraft(
    val roomIds: List<String>,
    val revision: Long
) {
    fun move(id: String, delta: Int): PinnedOrderDraft {
        val from = roomIds.indexOf(id)
        val to = from + delta
        // Out-of-range moves keep the draft: for [a,b,c], move(c,-1) gives [a,c,b], but move(c,1)
        // returns this.
        if (from < 0 || to < 0 || to >= roomIds.size) return this
        val next = roomIds.toMutableList()
        next.removeAt(from)
        next.add(to, id)
        return copy(roomIds = next)
    }

    fun reconcile(visiblePinned: List<Room>, revision: Long): PinnedOrderDraft {
        val visible = visiblePinned.filter(Room::pinned).map(Room::key).distinct()
        // Known keys keep their draft order, and newly visible pinned rooms are appended.
        val kept = roomIds.filter { it in visible }
        val added = visible.filter { it !in roomIds }
        return PinnedOrderDraft(kept + added, revision)
    }
}
