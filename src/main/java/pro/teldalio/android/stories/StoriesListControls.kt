/*
 * Holds the Compose-observable UI state for the stories list and decides what opening an author,
 * publishing or tapping one's own story shows. Incoming snapshots and the own avatar both go
 * through rebuild, which puts one "Моя история" entry at the front of feed.
 */
package pro.teldalio.android.stories

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import pro.teldalio.android.data.Profile

class StoriesListControls(
    val profiles: List<Profile>,
    val publisher: StoriesPublisher,
    val interactions: StoriesInteractions? = null,
    val refresh: () -> Unit = {},
    val more: () -> Unit = {}
) {
    var hub by mutableStateOf(false)
    var selectedProfile by mutableStateOf<String?>(null)
    var viewer by mutableStateOf<StoryAuthor?>(null)
    var unavailableAuthor by mutableStateOf<String?>(null)
    var snapshot by mutableStateOf(StoriesFeedSnapshot())
        private set
    private var avatar = ""
    private var remote = StoriesFeed()
    private val own = StoryAuthor(
        profileId = profiles.firstOrNull()?.uuid.orEmpty(),
        id = "own",
        name = "Моя история",
        own = true
    )

    var feed by mutableStateOf(StoriesFeed(StoriesLoadState.UNAVAILABLE, listOf(own)))
        private set

    fun ownAvatar(url: String?) {
        avatar = url.orEmpty()
        rebuild()
    }

    fun receive(value: StoriesFeedSnapshot) {
        snapshot = value
        remote = value.feed
        rebuild()
    }

    // Uses the remote own author for the first profile if present, else the empty placeholder,
    // then renames it and applies the stored avatar unless it is blank.
    private fun rebuild() {
        val source = remote.authors.firstOrNull { it.own && it.profileId == own.profileId } ?: own
        val primary = source.copy(
            name = "Моя история",
            avatarUrl = avatar.ifBlank { source.avatarUrl }
        )
        // Drops every author with the chosen entry's key, so it is not listed twice.
        val others = remote.authors.filterNot { it.key == source.key }
        feed = remote.copy(authors = listOf(primary) + others)
    }

    fun openOwn() {
        val owned = feed.authors.filter { it.own && it.items.isNotEmpty() }
        // Exactly one own author with items opens the viewer; none or several open the hub.
        if (owned.size == 1) viewer = owned.single() else hub = true
    }

    fun publish() {
        // A single profile is preselected; otherwise the hub opens.
        if (profiles.size == 1) selectedProfile = profiles.single().uuid else hub = true
    }

    fun openAuthor(author: StoryAuthor) {
        if (author.items.isNotEmpty()) viewer = author else {
            unavailableAuthor = author.unavailableMessage ?: "Эта история пока недоступна"
        }
    }
}
