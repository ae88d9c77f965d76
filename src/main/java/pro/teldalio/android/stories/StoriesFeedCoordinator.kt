/*
 * Coordinates a stories feed across several profiles and publishes it as one StateFlow snapshot.
 * configure binds an account, a generation, the filtered profiles and a reader, and seeds a
 * per-profile cache. refresh and loadMore then launch parallel reads, and apply folds each result
 * into that profile's cache entry before publish rebuilds the snapshot from all entries. A
 * revision counter is captured at launch; configure, foreground(false) and close bump it, so later
 * results from a superseded load are discarded. Nothing loads until configure has run and the
 * coordinator is in the foreground.
 */
package pro.teldalio.android.stories

import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import pro.teldalio.android.data.Profile

class StoriesFeedCoordinator(
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() / 1_000 },
) {
    private val mutable = MutableStateFlow(StoriesFeedSnapshot())
    val state: StateFlow<StoriesFeedSnapshot> = mutable.asStateFlow()

    // Null until configure and again after close, and start and updateChatAvatars return early
    // while it is null.
    private var binding: Binding? = null
    // Keyed by profile uuid in insertion order, so publish concatenates authors in the scoped
    // profile order.
    private val cache = linkedMapOf<String, Cache>()
    private var chatAvatars: Map<Pair<String, String>, String> = emptyMap()
    private var foreground = false
    // Incremented by every launch and every cancel; valid compares it with the value captured at
    // launch.
    private var revision = 0L
    private var job: Job? = null
    // Bumped on every start that passes its guards, even when nothing is loaded, so observers can
    // tell a check ran.
    private var checkRevision = 0L
    private var arrivalRevision = 0L
    private var arrivalKeys = emptySet<String>()

    fun configure(account: String, generation: Long, profiles: List<Profile>, reader: StoriesFeedReader) {
        val scoped = StoriesPolicy.profiles(profiles)
        // Each field is length-prefixed, so account "ab" writes "2:ab" and field boundaries cannot
        // blur. Tokens enter only as SHA-256 hex, and sorting by uuid makes the same profiles in
        // any order give the same key.
        val key = buildString {
            append(account.length).append(':').append(account)
            append(':').append(generation)
            scoped.sortedBy { profile -> profile.uuid }.forEach { profile ->
                val tokenKey = MessageDigest.getInstance("SHA-256")
                    .digest(profile.token.toByteArray(Charsets.UTF_8))
                    .joinToString(separator = "") { byte -> "%02x".format(byte) }
                listOf(profile.uuid, profile.platform, tokenKey).forEach { value ->
                    append(value.length).append(':').append(value)
                }
            }
        }
        val current = binding
        // With the same key and the same reader instance, only the binding is replaced; the cache
        // and any running job are kept.
        if (current?.key == key && current.reader === reader) {
            binding = Binding(key, account, generation, scoped, reader)
            return
        }

        // Cancelling first bumps the revision, so the old job's results fail valid once the new
        // binding is in place.
        cancel()
        binding = Binding(key, account, generation, scoped, reader)
        cache.clear()
        arrivalKeys = emptySet()
        chatAvatars = emptyMap()
        // Unsupported profiles get UNAVAILABLE with a message, and start never targets them.
        scoped.forEach { profile ->
            cache[profile.uuid] = if (reader.supports(profile)) Cache() else Cache(
                phase = StoriesLoadState.UNAVAILABLE,
                issue = "Просмотр историй этого канала пока недоступен",
            )
        }
        publish(refreshing = false)
        if (foreground) refresh()
    }

    fun foreground(value: Boolean) {
        // A repeated value is a no-op, so calling foreground(true) twice does not start a second
        // refresh.
        if (foreground == value) return
        foreground = value
        if (value) refresh()
        else {
            cancel()
            publish(refreshing = false)
        }
    }

    fun refresh() = start(append = false)

    fun loadMore() = start(append = true)

    fun close() {
        foreground = false
        cancel()
        binding = null
        cache.clear()
        chatAvatars = emptyMap()
        mutable.value = StoriesFeedSnapshot()
    }

    fun updateChatAvatars(account: String, generation: Long, metadata: Map<Pair<String, String>, String>) {
        val current = binding ?: return
        // Metadata for another account or generation is ignored, and an equal map skips the
        // republish.
        if (current.account != account || current.generation != generation || chatAvatars == metadata) return
        chatAvatars = metadata
        publish(refreshing = job?.isActive == true)
    }

    private fun cancel() {
        revision += 1
        job?.cancel()
        job = null
    }

    private fun start(append: Boolean) {
        val current = binding ?: return
        // Only one job runs at a time; a call made while a load is active is dropped, not queued.
        if (!foreground || job?.isActive == true) return
        // An append targets only profiles that have more pages and fewer than 20 loaded, so paging
        // stops at 20.
        val targets = current.profiles.filter { profile ->
            current.reader.supports(profile) &&
                (!append || cache[profile.uuid]?.let { item -> item.more && item.pages < 20 } == true)
        }
        checkRevision += 1
        // For example, loadMore after every profile hits the page cap publishes without launching
        // anything.
        if (targets.isEmpty()) {
            publish(refreshing = false)
            return
        }
        revision += 1
        val currentRevision = revision
        // Targets are set to LOADING before publishing, so the aggregate shows LOADING unless some
        // author already has stories.
        targets.forEach { profile ->
            cache.getValue(profile.uuid).apply {
                phase = StoriesLoadState.LOADING
                issue = null
            }
        }
        publish(refreshing = true)
        job = scope.launch {
            try {
                // At most four reads run at once; with six targets, two wait for a permit.
                val limit = Semaphore(4)
                coroutineScope {
                    targets.map { profile ->
                        launch {
                            // The state string saved from this profile's last success is handed
                            // back to the reader.
                            val token = cache.getValue(profile.uuid).state
                            val result = try {
                                limit.withPermit {
                                    current.reader.read(profile, token, append)
                                }
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (_: Exception) {
                                StoriesReadResult.Failure("Не удалось загрузить истории. Проверьте подключение")
                            }
                            // Results arriving after a cancel, rebind or background switch are
                            // dropped.
                            if (valid(current.key, currentRevision)) apply(profile, result, append)
                        }
                    }.joinAll()
                }
            } finally {
                // This also runs on cancellation, but the revision has changed by then, so
                // clearing job and publishing is left to the caller that cancelled.
                if (valid(current.key, currentRevision)) {
                    job = null
                    publish(refreshing = false)
                }
            }
        }
    }

    private fun valid(key: String, token: Long): Boolean = foreground && binding?.key == key && revision == token

    private fun apply(profile: Profile, result: StoriesReadResult, append: Boolean) {
        val item = cache.getValue(profile.uuid)
        var fresh = emptySet<String>()
        when (result) {
            is StoriesReadResult.Failure -> {
                item.phase = StoriesLoadState.ERROR
                item.issue = result.message
            }
            is StoriesReadResult.Unavailable -> {
                item.authors = emptyList()
                item.phase = StoriesLoadState.UNAVAILABLE
                item.issue = result.message
                item.more = false
            }
            is StoriesReadResult.Success -> {
                // A notModified reply has no list to reuse if nothing was loaded before, so it
                // counts as an error.
                if (result.notModified && !item.loaded) {
                    item.phase = StoriesLoadState.ERROR
                    item.issue = "Сервис вернул историю без исходного списка"
                } else {
                    // Story keys per author before this result, used below to detect new arrivals.
                    val previous = item.authors
                        .associateBy({ author -> author.key }, { author -> author.items.map(StoryItem::key).toSet() })
                    val normalized = StoriesFeed(
                        state = StoriesLoadState.READY,
                        authors = result.authors,
                    ).scoped(setOf(profile.uuid), now()).authors
                    if (result.notModified) {
                        // Replace only the authors this profile returned, keep the rest.
                        val touched = result.authors
                            .filter { author -> author.profileId == profile.uuid }
                            .mapTo(mutableSetOf(), StoryAuthor::key)
                        // touched comes from the raw result, so an author that scoped filters out
                        // is still removed from this profile.
                        item.authors = item.authors.filterNot { author -> author.key in touched } + normalized
                    } else {
                        item.authors = if (append) merge(item.authors, normalized) else normalized
                    }
                    // An author counts as arrived if it is new or has an unseen story key;
                    // previous a={1,2} and now a={2,3} marks a as arrived because of 3.
                    fresh = normalized
                        .filter { author ->
                            author.items.isNotEmpty() &&
                                (author.key !in previous || author.items.any { story -> story.key !in previous[author.key].orEmpty() })
                        }
                        .mapTo(mutableSetOf(), StoryAuthor::key)
                    // A result without state keeps the earlier token.
                    if (result.state != null) item.state = result.state
                    // notModified leaves paging untouched; a refresh resets pages to 1, and each
                    // append adds one.
                    if (!result.notModified) {
                        item.more = result.hasMore
                        item.pages = if (append) item.pages + 1 else 1
                    }
                    item.loaded = true
                    item.phase = if (item.authors.any(StoryAuthor::hasStories)) StoriesLoadState.READY else StoriesLoadState.EMPTY
                    item.issue = null
                }
            }
        }
        // arrivalKeys is replaced only when something new arrived, so earlier arrivals stay
        // published otherwise.
        if (fresh.isNotEmpty()) {
            arrivalRevision += 1
            arrivalKeys = fresh
        }
        publish(refreshing = true, arrivals = fresh)
    }

    // Old authors keep their order and new ones are added at the end. Items are joined and
    // deduplicated by key; a repeated key keeps its first position but takes the fresh value, and
    // own stays true once set.
    private fun merge(old: List<StoryAuthor>, fresh: List<StoryAuthor>): List<StoryAuthor> {
        val result = linkedMapOf<String, StoryAuthor>()
        old.forEach { result[it.key] = it }
        fresh.forEach { author ->
            val previous = result[author.key]
            result[author.key] = author.copy(
                own = author.own || previous?.own == true,
                items = (previous?.items.orEmpty() + author.items).associateBy { it.key }.values.toList(),
            )
        }
        return result.values.toList()
    }

    private fun publish(refreshing: Boolean, arrivals: Set<String> = emptySet()) {
        val scopeIds = binding?.profiles?.mapTo(mutableSetOf(), Profile::uuid).orEmpty()
        // A blank avatar is filled from chatAvatars by (profileId, author id), or by an empty
        // string if none is found.
        val authors = StoriesFeed(StoriesLoadState.READY, cache.values.flatMap(Cache::authors))
            .scoped(scopeIds, now())
            .authors
            .map { author ->
                if (author.avatarUrl.isNotBlank()) author
                else author.copy(avatarUrl = chatAvatars[author.profileId to author.id].orEmpty())
            }
        val states = cache.mapValues { (_, item) -> item.phase }
        // Precedence: any author with stories gives READY even while others load or fail, then
        // LOADING, then ERROR, then UNAVAILABLE or EMPTY; an empty cache gives UNAVAILABLE.
        val aggregate = when {
            authors.any(StoryAuthor::hasStories) -> StoriesLoadState.READY
            states.values.any { it == StoriesLoadState.LOADING } -> StoriesLoadState.LOADING
            states.values.any { it == StoriesLoadState.ERROR } -> StoriesLoadState.ERROR
            states.isNotEmpty() -> {
                if (states.values.any { it == StoriesLoadState.UNAVAILABLE }) StoriesLoadState.UNAVAILABLE
                else StoriesLoadState.EMPTY
            }
            else -> StoriesLoadState.UNAVAILABLE
        }
        val issues = cache.mapNotNull { (profile, item) -> item.issue?.let { profile to it } }.toMap()
        // READY with some issues shows a generic partial-failure message, while ERROR or
        // UNAVAILABLE shows the first issue in cache order.
        val presentation = StoriesFeed(
            state = aggregate,
            authors = authors,
            message = if (aggregate == StoriesLoadState.READY && issues.isNotEmpty()) {
                "Часть профилей не удалось проверить"
            } else if (aggregate in setOf(StoriesLoadState.ERROR, StoriesLoadState.UNAVAILABLE)) {
                issues.values.firstOrNull()
            } else null,
        )
        mutable.value = StoriesFeedSnapshot(
            feed = presentation,
            refreshing = refreshing,
            profileStates = states,
            issues = issues,
            hasMore = cache.values.any { item -> item.more && item.pages < 20 },
            checkRevision = checkRevision,
            arrivalRevision = arrivalRevision,
            arrivedAuthors = arrivalKeys,
        )
    }

    // Only the cache entry of the item's profile is changed.
    fun markRead(item: StoryItem) {
        val account = cache[item.profileId] ?: return
        account.authors = account.authors.map { author ->
            if (author.id != item.authorId) return@map author
            // For "tg" items, every story whose numeric id is at most the item's id is also marked
            // viewed, so reading 7 marks 3, 5 and 7; a non-numeric item id becomes -1 and matches
            // none.
            val items = author.items.map { story ->
                val sameServerSequence = item.platform == "tg" &&
                    story.id.toLongOrNull()?.let { it <= item.id.toLongOrNull() ?: -1L } == true
                if (story.key == item.key || sameServerSequence) story.copy(viewed = true) else story
            }
            // readCount becomes totalCount only when at least that many items are loaded and all
            // are viewed; otherwise it stays as it was.
            author.copy(
                items = items,
                readCount = author.totalCount?.takeIf {
                    items.size >= it && items.all { story -> story.viewed == true }
                } ?: author.readCount,
            )
        }
        publish(refreshing = job?.isActive == true)
    }

    // The matching story key is updated under every author of that profile.
    fun setLiked(item: StoryItem, liked: Boolean) {
        val account = cache[item.profileId] ?: return
        account.authors = account.authors.map { author ->
            author.copy(
                items = author.items.map { story ->
                    if (story.key == item.key) story.copy(liked = liked) else story
                },
            )
        }
        publish(refreshing = job?.isActive == true)
    }

    private data class Binding(
        val key: String,
        val account: String,
        val generation: Long,
        val profiles: List<Profile>,
        val reader: StoriesFeedReader,
    )

    // Mutable load state for one profile; a new entry starts in LOADING, and state holds the
    // reader's token.
    private data class Cache(
        var authors: List<StoryAuthor> = emptyList(),
        var state: String? = null,
        var more: Boolean = false,
        var loaded: Boolean = false,
        var phase: StoriesLoadState = StoriesLoadState.LOADING,
        var issue: String? = null,
        var pages: Int = 0,
    )
}
