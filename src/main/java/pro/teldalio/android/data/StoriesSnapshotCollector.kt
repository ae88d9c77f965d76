/*
 * Reconfigures the stories feed, the chat avatars and the interactions for each emitted snapshot.
 * The reader is rebuilt whenever the API client object changes. Owner, generation and the active
 * list come from the view model and current state, and only the snapshot's rooms are used.
 */
package pro.teldalio.android.data

import kotlinx.coroutines.flow.FlowCollector
import pro.teldalio.android.stories.StoriesChatAvatars
import pro.teldalio.android.stories.StoriesReadApi

internal class StoriesSnapshotCollector(
    private val viewModel: TeldalioViewModel,
) : FlowCollector<StoriesBindingSnapshot> {
    override suspend fun emit(snapshot: StoriesBindingSnapshot) {
        viewModel.storiesOwner.invalidateIfChanged(viewModel.api, viewModel.generation, viewModel.active)
        // Identity comparison, so any new client instance gets a fresh reader.
        if (viewModel.storiesReaderClient !== viewModel.api) {
            viewModel.storiesReaderClient = viewModel.api
            viewModel.storiesReader = StoriesReadApi(viewModel.api)
        }
        // В диагностике лента получает владельца "fixture" и подставной reader, если он задан;
        // иначе используется обычный reader.
        val active = if (viewModel._state.value.signedIn) viewModel.active else emptyList()
        // Diagnostics gives "fixture" even when signed in, signed out gives "signed-out", and
        // otherwise the cache key is used.
        val owner = if (viewModel.diagnostics) "fixture" else if (viewModel._state.value.signedIn)
            viewModel.cacheKey() else "signed-out"
        viewModel.storiesFeed.configure(
            owner,
            viewModel.generation,
            active,
            (if (viewModel.diagnostics) viewModel.diagnosticStoriesReader else null) ?: viewModel.storiesReader!!,
        )
        // Аватары чатов привязаны к тому же владельцу, generation и набору профилей, что и лента.
        viewModel.storiesFeed.updateChatAvatars(
            owner,
            viewModel.generation,
            StoriesChatAvatars.metadata(snapshot.rooms, active),
        )
        // Interactions always use the regular reader, never the diagnostic one.
        viewModel.storiesInteractions.configure(owner, viewModel.generation, active, viewModel.storiesReader!!)
    }
}
