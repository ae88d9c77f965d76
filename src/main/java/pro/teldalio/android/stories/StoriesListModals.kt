/*
 * Builds one StoriesListControls per publisher and profile set, feeds it each new snapshot of the
 * stories feed, and draws the modals it drives: the hub, the publish sheet, the viewer and an
 * unavailable-author dialog. Each modal shows only while its field on the controls is set, and its
 * callbacks show it or hide it by setting or clearing those fields.
 */
package pro.teldalio.android.stories

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel

@Composable
fun rememberStoriesListControls(state: AppState, vm: TeldalioViewModel): StoriesListControls {
    val publisher = vm.storiesPublisher()
    val profiles = StoriesPolicy.profiles(state.profiles.filter { it.uuid in state.activeIds })
    // Keyed on publisher and profiles, so a changed profile list builds fresh controls and drops
    // the open modals held by the old ones.
    val controls = remember(publisher, profiles) {
        StoriesListControls(
            profiles = profiles,
            publisher = publisher,
            interactions = vm.storiesInteractions,
            refresh = vm.storiesFeed::refresh,
            more = vm.storiesFeed::loadMore,
        )
    }
    val snapshot by vm.storiesFeed.state.collectAsState()
    // Runs again whenever the snapshot changes, so the controls always receive the latest feed
    // state.
    LaunchedEffect(controls, snapshot) { controls.receive(snapshot) }
    LaunchedEffect(controls) {
        // Runs once per controls instance and loads the avatar of the first profile only; with no
        // profiles nothing is loaded.
        profiles.firstOrNull()?.let { controls.ownAvatar(publisher.ownAvatar(it)) }
    }
    return controls
}

@Composable
fun StoriesListModals(
    controls: StoriesListControls,
    chooseProfiles: () -> Unit,
) {
    if (controls.hub) {
        StoriesHub(
            profiles = controls.profiles,
            feed = controls.feed,
            close = { controls.hub = false },
            publish = {
                controls.hub = false
                controls.selectedProfile = it.uuid
            },
            retry = controls.refresh,
            chooseProfiles = {
                controls.hub = false
                chooseProfiles()
            },
            ownAuthors = controls.feed.authors.filter { it.own && it.items.isNotEmpty() },
            openOwn = {
                controls.hub = false
                controls.openAuthor(it)
            },
            profileStates = controls.snapshot.profileStates,
            profileIssues = controls.snapshot.issues,
        )
    }
    // An id that matches no current profile shows nothing, but selectedProfile stays set.
    controls.selectedProfile?.let { selectedId ->
        val profile = controls.profiles.firstOrNull { it.uuid == selectedId }
        if (profile != null) {
            StoryPublishSheet(
                profile = profile,
                publisher = controls.publisher,
                close = { controls.selectedProfile = null },
            )
        }
    }
    controls.viewer?.let { viewer ->
        val author = controls.feed.authors.firstOrNull { it.key == viewer.key }
        if (author != null)
            StoriesViewer(
                author,
                { controls.viewer = null },
                onViewed = { controls.interactions?.viewed(it) },
                interactions = controls.interactions,
            )
        else
            // The author is no longer in the feed, so close the viewer.
            LaunchedEffect(viewer.key) { controls.viewer = null }
    }
    // Both dismissing and pressing OK clear the name, which hides the dialog.
    controls.unavailableAuthor?.let { name ->
        AlertDialog(
            onDismissRequest = { controls.unavailableAuthor = null },
            confirmButton = { TextButton(onClick = { controls.unavailableAuthor = null }) { Text("OK") } },
            title = { Text("Unavailable") },
            text = { Text(name) },
        )
    }
}
