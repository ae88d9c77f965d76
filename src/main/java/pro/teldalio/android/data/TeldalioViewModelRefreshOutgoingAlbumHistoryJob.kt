/*
 * Polls a room's history once a second while its timeline still awaits outgoing album pieces,
 * merging decoded messages and publishing after each fetch. A per-room map holds at most one
 * active job, and the launcher captures the generation and client up front. The loop stops once
 * the generation or the registered timeline instance changes, or takeOutgoingAlbumHistoryAttempt
 * returns false.
 */
package pro.teldalio.android.data

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

private suspend fun TeldalioViewModel.refreshOutgoingAlbumHistoryJob(
    gen: Long,
    room: Room,
    timeline: Timeline,
    client: TeldalioApi,
) {
    try {
        while (gen == generation &&
            timelines[room.key] === timeline &&
            timeline.needsOutgoingAlbumHistory &&
            timeline.takeOutgoingAlbumHistoryAttempt()
        ) {
            try {
                val live = client.history(room, 0, _state.value.settings.showSystem)
                // The request suspends, so the generation and the registered timeline are checked
                // again, and a stale response is dropped unmerged.
                if (gen != generation || timelines[room.key] !== timeline) break
                val messages = live.array("messages").mapNotNull { element ->
                    (element as? JsonObject)?.let { Message.decode(it, room.profile.uuid, room.chatId) }
                }
                timeline.merge(messages)
                publish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed attempt falls through to the retry check below.
            }
            if (!timeline.needsOutgoingAlbumHistory) break
            delay(1000L)
        }
    } finally {
        val current = outgoingAlbumHistoryJobs[room.key]
        // This identity check keeps a newer job registered under the same key from being removed
        // by this finishing one.
        if (current?.job === coroutineContext[Job]) {
            outgoingAlbumHistoryJobs.remove(room.key)
        }
    }
}

internal class OutgoingAlbumHistory(val job: Job)

/** Polls [room]'s history while its timeline waits for the pieces of an outgoing album; one job a room. */
internal fun TeldalioViewModel.refreshOutgoingAlbumHistory(room: Room, timeline: Timeline) {
    if (!timeline.needsOutgoingAlbumHistory || outgoingAlbumHistoryJobs[room.key]?.job?.isActive == true) return
    val gen = generation
    val client = api
    outgoingAlbumHistoryJobs[room.key] = OutgoingAlbumHistory(launch { refreshOutgoingAlbumHistoryJob(gen, room, timeline, client) })
}
