package pro.teldalio.android.data

/**
 * Tracks restore epochs, restored references and in-flight protected paths so that
 * managed-media cleanup only acts on a snapshot that is still current. The epoch keeps an
 * older restore from completing after a newer one has begun, and the revision changes on
 * every mutation so stale snapshots are rejected.
 */
class ManagedMediaProtection {
    private var epoch = 0L
    private var nextOperation = 0L
    private var ready = false
    private var revision = 0L
    private var references = emptySet<String>()
    private val operations = mutableMapOf<Long, Pair<Set<String>, Set<String>>>()

    @Synchronized
    fun beginRestore(): Long {
        // Bumping the epoch makes any earlier restore's completeRestore fail, and clearing ready
        // keeps snapshot null until this restore completes.
        epoch++
        revision++
        ready = false
        return epoch
    }

    @Synchronized
    fun completeRestore(expected: Long): Boolean {
        // A restore superseded by a later beginRestore cannot mark the state ready.
        if (expected != epoch) return false
        ready = true
        revision++
        return true
    }

    @Synchronized fun currentEpoch(): Long = epoch
    @Synchronized fun isReady(): Boolean = ready

    @Synchronized
    fun references(paths: Set<String>) {
        // Revision moves only on a real change, so resubmitting the same set keeps existing
        // snapshots current.
        if (references != paths) {
            references = paths
            revision++
        }
    }

    @Synchronized
    fun referenced(path: String): Boolean = path in references

    @Synchronized
    fun protect(
        paths: Set<String> = emptySet(),
        folders: Set<String> = emptySet()
    ): Long {
        val id = ++nextOperation
        operations[id] = paths to folders
        revision++
        return id
    }

    @Synchronized
    fun release(operation: Long) {
        if (operations.remove(operation) != null) revision++
    }

    @Synchronized
    fun snapshot(): Snapshot? = if (!ready) {
        null
    } else {
        Snapshot(
            epoch = epoch,
            revision = revision,
            paths = references + operations.values.flatMap { it.first },
            folders = operations.values.flatMap { it.second }.toSet()
        )
    }

    @Synchronized
    fun current(snapshot: Snapshot) =
        ready && snapshot.epoch == epoch && snapshot.revision == revision

    /**
     * The lock is held across the check and the action, so no other mutation can slip in between;
     * action runs only when the snapshot is current and active returns true.
     */
    @Synchronized
    fun mutate(
        snapshot: Snapshot,
        active: () -> Boolean,
        action: () -> Boolean
    ) = current(snapshot) && active() && action()

    data class Snapshot(
        val epoch: Long,
        val revision: Long,
        val paths: Set<String>,
        val folders: Set<String>
    )
}
