/*
 * Decides which message rows play an arrival animation. update must run before the other calls.
 * The first update only records the rows and arrivals it sees, so rows that already exist at that
 * point never animate. Later updates queue new rows in pending. shouldAnimate and take read
 * pending, and take removes entries from it. takeFollowRequest reports and clears a flag that
 * update sets when following is true and new arrivals appear.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.MessageRow

internal class MessageArrivalTracker {
    private val seen = mutableSetOf<String>()
    private val pending = mutableMapOf<String, Long>()
    private var previous = emptySet<String>()
    private var initialized = false
    private var followRequested = false
    private var lastRows: List<MessageRow>? = null
    private var lastArrivals: Map<String, Long>? = null

    fun update(rows: List<MessageRow>, arrivals: Map<String, Long>, now: Long, following: Boolean = false) {
        // The check is by reference, so a new list with equal contents is processed again.
        if (lastRows === rows && lastArrivals === arrivals) return
        lastRows = rows
        lastArrivals = arrivals
        val fresh = arrivals.keys - seen
        if (initialized && following && fresh.isNotEmpty()) followRequested = true
        if (initialized) {
            // Rows that just appeared get queued if their newest fresh message arrived within the last 1.5 s.
            rows.forEach { row ->
                if (row.id !in previous) {
                    row.members
                        .filter { it.rowId in fresh }
                        .mapNotNull { arrivals[it.rowId] }
                        .maxOrNull()
                        ?.takeIf { now - it in 0..1500 }
                        ?.let { pending[row.id] = it }
                }
            }
        }
        seen += arrivals.keys
        previous = rows.map(MessageRow::id).toSet()
        // This drops pending entries for rows that are no longer listed, and entries whose arrival
        // is outside 0..1500 of now, including arrivals with times later than now.
        pending.entries.removeAll { it.key !in previous || now - it.value !in 0..1500 }
        initialized = true
    }

    fun shouldAnimate(row: MessageRow, arrivals: Map<String, Long>, now: Long): Boolean {
        pending[row.id]?.let { if (now - it in 0..1500) return true }
        // This also catches a row that update has not yet recorded, as long as one of its messages
        // is unseen and recent.
        return initialized && row.id !in previous && row.members.any {
            it.rowId !in seen && arrivals[it.rowId]?.let { time -> now - time in 0..1500 } == true
        }
    }

    /**
     * Removing the entry means each queued row animates at most once. For example, with an arrival
     * at 1000 and now at 2600, the gap is 1600, so the call returns false.
     */
    fun take(id: String, now: Long): Boolean = pending.remove(id)?.let { now - it in 0..1500 } == true

    fun takeFollowRequest(): Boolean = followRequested.also { followRequested = false }
}
