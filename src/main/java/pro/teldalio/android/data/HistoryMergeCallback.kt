/*
 * Adapts mergePage to a (JsonObject) -> Unit callback, capturing every argument except the
 * incoming page.
 */
package pro.teldalio.android.data

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.internal.Ref

/**
 * pageCount and waitingRemote are Ref holders, so changes made during a merge are seen by all code
 * holding the same Ref objects.
 */
internal class HistoryMergeCallback(private val room: Room, private val refresh: Boolean, private val offset: Int, private val timeline: Timeline, private val pageCount: Ref.IntRef, private val waitingRemote: Ref.BooleanRef, private val job: Job, private val gen: Long, private val viewModel: TeldalioViewModel, private val client: TeldalioApi) : (JsonObject) -> Unit {
    override fun invoke(page: JsonObject) {
        mergePage(room, refresh, offset, timeline, pageCount, waitingRemote, job, gen, viewModel, client, page)
    }
}
