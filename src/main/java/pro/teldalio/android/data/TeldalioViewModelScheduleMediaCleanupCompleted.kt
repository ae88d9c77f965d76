/*
 * Runs one media cleanup pass that protects both snapshot paths and database-stored paths, and
 * reports whether the snapshot and generation stayed current.
 */
package pro.teldalio.android.data

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

private suspend fun TeldalioViewModel.scheduleMediaCleanupCompleted(
    now: Long,
    snapshot: ManagedMediaProtection.Snapshot,
    gen: Long,
): Boolean {
    val databaseRecords = store.mediaRecords().storedMediaPaths(now)
    val protection = canonicalMediaProtection(snapshot.paths + databaseRecords, snapshot.folders)
    // The context is captured so that each guarded mutation can check whether this cleanup
    // coroutine is still active.
    val cleanupContext = coroutineContext
    if (!mediaProtection.current(snapshot) || gen != generation) return false
    mediaRetention.cleanup(
        now,
        protection.paths,
        protection::contains,
        { action ->
            mediaProtection.mutate(snapshot, { cleanupContext.isActive && gen == generation }, action)
        },
    )
    return mediaProtection.current(snapshot) && gen == generation
}
