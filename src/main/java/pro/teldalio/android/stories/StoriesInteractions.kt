/*
 * Tracks per-story interaction state for viewing media, marking stories read, liking and replying,
 * and publishes it as a StateFlow map keyed by StoryItem.key. configure must supply the account,
 * generation, active profiles and API client before run will start any network action. Each action
 * goes through run, which launches one coroutine per item and action name in the given scope. It
 * also gives the action a validity check, so results are written back through set only while the
 * configuration captured at launch is still current. Changing any configuration value cancels all
 * jobs and clears the state and the read set. Confirmed reads and likes are also pushed to the
 * feed coordinator.
 */
package pro.teldalio.android.stories

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pro.teldalio.android.data.Profile

class StoriesInteractions(
    private val scope: CoroutineScope,
    private val feed: StoriesFeedCoordinator,
) {
    /**
     * An item with no entry is treated as a default StoryInteractionState by set.
     */
    private val mutable = MutableStateFlow<Map<String, StoryInteractionState>>(emptyMap())
    val states = mutable.asStateFlow()
    private var api: StoriesReadApi? = null
    private var profiles: Map<String, Profile> = emptyMap()
    private var revision = Long.MIN_VALUE
    private var account = ""
    /**
     * Keys are "itemKey:actionName", so one item can have a media, read, like and reply job
     * running at once.
     */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * Item keys confirmed read under the current configuration, so viewed does not call the API
     * again for them.
     */
    private val read = mutableSetOf<String>()

    fun configure(
        account: String,
        generation: Long,
        active: List<Profile>,
        api: StoriesReadApi,
    ) {
        // Compared by map equality below, so a change in any field of any profile counts as a new
        // configuration.
        val next = StoriesPolicy.profiles(active).associateBy { it.uuid }
        // The API client is compared by identity, so passing a new client instance resets
        // everything even if it would compare equal.
        if (this.account != account || revision != generation || profiles != next || this.api !== api) {
            jobs.values.forEach { it.cancel() }
            jobs.clear()
            read.clear()
            mutable.value = emptyMap()
        }
        this.account = account
        revision = generation
        profiles = next
        this.api = api
    }

    private fun set(
        item: StoryItem,
        change: (StoryInteractionState) -> StoryInteractionState,
    ) {
        // Replaces the whole map so collectors of states receive a new value.
        mutable.value = mutable.value + (item.key to change(mutable.value[item.key] ?: StoryInteractionState()))
    }

    private fun run(
        item: StoryItem,
        name: String,
        action: suspend (StoriesReadApi, Profile, () -> Boolean) -> Unit,
    ) {
        val key = "${item.key}:$name"
        // A repeat request of the same kind for the same item is dropped while the first is
        // active; a finished job is simply replaced.
        if (jobs[key]?.isActive == true) return
        val profile = profiles[item.profileId] ?: return
        // An item with a blank platform is accepted for any profile.
        if (item.platform.isNotBlank() && item.platform != profile.platform) return
        val client = api ?: return
        // Captured so valid() can detect a configure call that happened while the action was
        // suspended.
        val generation = revision
        val owner = account
        jobs[key] = scope.launch {
            // Results are applied only while the configuration the job started with is still current.
            fun valid(): Boolean =
                api === client && revision == generation && account == owner &&
                    profiles[profile.uuid] == profile
            action(client, profile, ::valid)
        }
    }

    fun media(
        item: StoryItem,
        force: Boolean = false,
    ) {
        if (!item.canView) {
            set(item) { it.copy(mediaError = "Эта история недоступна для просмотра в Teldalio") }
            return
        }
        val current = mutable.value[item.key]
        val expired = current?.media?.expiresAt?.let {
            // expiresAt is in seconds, and media counts as expired 15 seconds early; with
            // expiresAt 1000 and a current time of 990, 1000 <= 1005, so it is expired.
            it <= System.currentTimeMillis() / 1_000 + 15
        } == true
        // force skips the cached media and is also passed to the API.
        if (!force && current?.media != null && !expired) return
        run(item, "media") { client, profile, active ->
            set(item) { it.copy(loadingMedia = true, mediaError = null) }
            try {
                val media = client.media(profile, item, force)
                if (active()) set(item) {
                    it.copy(
                        media = StoryResolvedMedia(
                            url = media.mediaUrl,
                            kind = media.kind,
                            expiresAt = media.mediaExpiresAt,
                            headers = media.mediaHeaders,
                            viewOnly = media.protected,
                        ),
                        loadingMedia = false,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation from configure is not reported as a load failure by the
                // generic catch below.
                throw e
            } catch (_: Exception) {
                if (active()) set(item) {
                    it.copy(
                        loadingMedia = false,
                        mediaError = "Не удалось загрузить историю. Возможно, она больше недоступна",
                    )
                }
            }
        }
    }

    fun viewed(item: StoryItem) {
        // Skips stories the feed already marks viewed and ones already confirmed here.
        if (!item.canMarkRead || item.viewed == true || item.key in read) return
        run(item, "read") { client, profile, active ->
            try {
                client.markRead(profile, item)
                if (active()) {
                    // Recorded only after a confirmed success, so a failed mark can be retried on
                    // the next view.
                    read += item.key
                    feed.markRead(item)
                    set(item) { it.copy(readError = null) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (active()) set(item) { it.copy(readError = "Не удалось отметить просмотр") }
            }
        }
    }

    fun like(item: StoryItem) {
        if (!item.canLike) return
        // The new like value is the opposite of item.liked from this snapshot, with null treated
        // as not liked, so the call sets a like.
        run(item, "like") { client, profile, active ->
            val next = item.liked != true
            set(item) { it.copy(likePending = true, actionError = null) }
            try {
                client.like(profile, item, next)
                if (active()) {
                    feed.setLiked(item, next)
                    set(item) { it.copy(likePending = false) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (active()) {
                    set(item) {
                        it.copy(
                            likePending = false,
                            actionError = "Не удалось изменить отметку «Нравится»",
                        )
                    }
                }
            }
        }
    }

    fun reply(item: StoryItem, text: String) {
        if (!item.canReply || text.isBlank()) return
        // A reply with an unconfirmed outcome blocks resending until it is checked.
        if (mutable.value[item.key]?.replyAmbiguous == true) return
        run(item, "reply") { client, profile, active ->
            set(item) { it.copy(replyPending = true, actionError = null) }
            try {
                client.reply(profile, item, text)
                if (active()) {
                    set(item) {
                        it.copy(
                            replyPending = false,
                            replyRevision = it.replyRevision + 1,
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (active()) {
                    set(item) {
                        it.copy(
                            replyPending = false,
                            actionError = "Не удалось подтвердить ответ. Проверьте чат перед повторной отправкой",
                            replyAmbiguous = true,
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs outside run, so it applies at once and does not check that the configuration is still
     * current.
     */
    fun checkedReply(item: StoryItem) {
        set(item) {
            it.copy(replyAmbiguous = false, actionError = null)
        }
    }
}
