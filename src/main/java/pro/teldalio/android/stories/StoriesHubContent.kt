/*
 * Renders a scrollable stories hub with a heading, a status area driven by the feed's load state,
 * buttons for the user's own stories, one publish row per profile and a close button.
 * StoriesHubContent takes all of its data and callbacks through its constructor and draws them
 * when it is invoked as a composable. It holds no state of its own beyond the scroll position.
 * Each nullable callback also decides whether its control appears: when onRetry, onOpenOwn or
 * onChooseProfiles is null, the matching button is left out. Status for each profile is looked up
 * by profile uuid in two maps, and a reported issue wins over the load state.
 */
package pro.teldalio.android.stories

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.ui.accent
import pro.teldalio.android.ui.PlatformIcon
import pro.teldalio.android.ui.Palette
import pro.teldalio.android.ui.neutralTextButtonColors

/**
 * Holds immutable inputs for one render, so a caller builds a new instance whenever the feed, the
 * profiles or the per-profile maps change.
 */
internal class StoriesHubContent(
    private val palette: Palette,
    private val feed: StoriesFeed,
    private val onRetry: (() -> Unit)?,
    private val profiles: List<pro.teldalio.android.data.Profile>,
    private val onOpenOwn: ((StoryAuthor) -> Unit)?,
    private val ownAuthors: List<StoryAuthor>,
    private val onChooseProfiles: (() -> Unit)?,
    private val onClose: () -> Unit,
    private val onPublish: (pro.teldalio.android.data.Profile) -> Unit,
    private val profileStates: Map<String, StoriesLoadState>,
    private val profileIssues: Map<String, String>,
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 0.dp)
                .padding(bottom = 28.dp)
                .testTag("stories.hub"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "Истории",
                color = palette.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Exactly one status branch is drawn per render, chosen by the feed state. READY shows
            // only a caption here, because its content is the list of authors and profiles below.
            when (feed.state) {
                StoriesLoadState.LOADING -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = palette.accent,
                            strokeWidth = 2.dp
                        )
                        Text("Загружаем истории…", color = palette.secondary)
                    }
                }

                StoriesLoadState.EMPTY -> Text("Пока нет активных историй", color = palette.secondary)
                StoriesLoadState.ERROR -> {
                    Text(feed.message ?: "Не удалось загрузить истории", color = MaterialTheme.colorScheme.error)
                    onRetry?.let { TextButton(it, colors = neutralTextButtonColors()) { Text("Повторить") } }
                }

                // The elvis operator binds inside the else branch. With no profiles, the
                // no-supported-profiles text is shown even when feed.message is set; otherwise
                // feed.message is shown, falling back to the generic unavailable text.
                StoriesLoadState.UNAVAILABLE -> Text(
                    text = if (profiles.isEmpty()) StoriesPolicy.NO_SUPPORTED_PROFILES else feed.message
                        ?: StoriesPolicy.FEED_UNAVAILABLE,
                    color = palette.secondary
                )
                StoriesLoadState.READY -> Text("Моя история", color = palette.secondary)
            }
            // A recheck is offered only when a retry callback exists and at least one profile
            // exists, because with no profiles the message above already points the user
            // elsewhere.
            if (feed.state == StoriesLoadState.UNAVAILABLE && onRetry != null && profiles.isNotEmpty()) {
                TextButton(onRetry, colors = neutralTextButtonColors()) { Text("Проверить ещё раз") }
            }
            // In the READY state a feed message is shown as a smaller note under the caption
            // instead of replacing it.
            if (feed.state == StoriesLoadState.READY && feed.message != null) {
                Text(feed.message, color = palette.secondary, fontSize = 13.sp)
            }

            // When onOpenOwn is null, own stories cannot be opened, so no author buttons are drawn
            // even if ownAuthors is non-empty.
            if (onOpenOwn != null) {
                ownAuthors.forEach { author ->
                    TextButton(
                        onClick = { onOpenOwn(author) },
                        colors = neutralTextButtonColors(),
                    ) {
                        StoriesHubOwnAuthorLabel(author)
                    }
                }
            }

            // Each profile row as a whole is the tap target for publishing, and its test tag
            // includes the uuid so that tests can pick a specific profile.
            profiles.forEach { profile ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPublish(profile) }
                        .heightIn(min = 56.dp)
                        .testTag("stories.profile.${profile.uuid}"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    PlatformIcon(profile.channel, size = 28.dp)
                    // A weight of 1f gives the text column all the leftover width, which keeps the
                    // add icon pinned to the row's end even with long names.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        // A blank profile name falls back to the channel label, so the row then
                        // shows that label twice.
                        Text(profile.name.ifBlank { profile.channel.label }, color = palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(profile.channel.label, color = palette.secondary, fontSize = 13.sp)
                        // A reported issue takes precedence over the per-profile load state.
                        (profileIssues[profile.uuid] ?: when (profileStates[profile.uuid]) {
                            // ERROR, UNAVAILABLE and a uuid with no entry in the map all give
                            // null, which draws no status line at all.
                            StoriesLoadState.LOADING -> "Проверяем истории…"
                            StoriesLoadState.EMPTY -> "Нет активных историй"
                            StoriesLoadState.READY -> "Истории загружены"
                            else -> null
                        })?.let { Text(it, color = palette.secondary, fontSize = 12.sp) }
                    }
                    Icon(Icons.Outlined.AddCircleOutline, contentDescription = "Добавить историю", tint = palette.accent)
                }
            }
            // The profile picker is offered only when there are no profiles, so it cannot crowd
            // out the publish rows.
            if (profiles.isEmpty() && onChooseProfiles != null) {
                TextButton(onChooseProfiles, colors = neutralTextButtonColors()) { Text("Выбрать профиль") }
            }
            // The close button is always drawn last and aligned to the end of the column, whatever
            // state the feed is in.
            TextButton(onClose, modifier = Modifier.align(Alignment.End), colors = neutralTextButtonColors()) { Text("Закрыть") }
        }
    }
}

/**
 * Blank parts are filtered out before joining. For example, a profile name of "Work" gives the
 * caption followed by " · Work", while a blank name leaves only the caption, with no trailing
 * separator.
 */
@Composable
private fun StoriesHubOwnAuthorLabel(author: StoryAuthor) {
    // Own stories of several profiles are told apart by the profile name.
    Text(
        text = listOf("Моя история", author.profileName).filter(String::isNotBlank).joinToString(" · "),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
