/*
 * Wraps a history request for one room as a suspend call that runs checkOwner on the captured job,
 * generation and timeline before fetching.
 */
package pro.teldalio.android.data

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

internal class HistoryFetchLambda(private val client: TeldalioApi, private val room: Room, private val offset: Int, private val showSystem: Boolean, private val job: Job, private val gen: Long, private val viewModel: TeldalioViewModel, private val timeline: Timeline) {
    suspend operator fun invoke(autoHistory: Boolean): JsonObject {
        // Runs before the request, so the fetch starts only if this check returns normally.
        checkOwner(job, gen, viewModel, client, room, timeline)
        return client.history(room, offset = offset, showSystem = showSystem, autoHistory = autoHistory)
    }
}
