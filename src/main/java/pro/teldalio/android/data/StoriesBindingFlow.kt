/*
 * Cold flow that maps each app state from the source into a stories binding snapshot, starting a
 * fresh source collection for every collector.
 */
package pro.teldalio.android.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StoriesBindingFlow(
    private val source: Flow<AppState>,
    private val viewModel: TeldalioViewModel,
) : Flow<StoriesBindingSnapshot> {
    override suspend fun collect(collector: FlowCollector<StoriesBindingSnapshot>) =
        source.collect(StoriesBindingFlowCollector(collector, viewModel))
}
