/*
 * Turns each app state into a snapshot of its sign-in flag, profiles, active ids and rooms, then
 * passes it downstream.
 */
package pro.teldalio.android.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * Преобразует состояние приложения в snapshot для привязки stories.
 */
internal class StoriesBindingFlowCollector(
    private val collector: FlowCollector<StoriesBindingSnapshot>,
    private val viewModel: TeldalioViewModel,
) : FlowCollector<AppState> {
    override suspend fun emit(value: AppState) {
        // Generation comes from the view model at emit time, not from the state.
        val snapshot = StoriesBindingSnapshot(
            value.signedIn,
            viewModel.generation,
            value.profiles,
            value.activeIds,
            value.rooms,
        )
        collector.emit(snapshot)
    }
}
