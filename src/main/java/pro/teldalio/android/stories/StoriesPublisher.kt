/*
 * Tracks story publication per profile in a StateFlow keyed by profile uuid, running one coroutine
 * per profile that submits a draft and, if the server queues it, polls the task until it settles.
 * State writes from publishing, checking and clearing go through set, which persists the whole map
 * before exposing it. A per-uuid revision, bumped by next before each new job, lets a superseded
 * job notice and drop its results. The valid predicate gates each entry point and is rechecked
 * after every network call.
 */
package pro.teldalio.android.stories

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pro.teldalio.android.data.ApiException
import pro.teldalio.android.data.Profile

class StoriesPublisher(
    private val api: StoriesApi,
    private val scope: CoroutineScope,
    private val valid: (Profile) -> Boolean,
    restored: Map<String, State> = emptyMap(),
    private val persist: (Map<String, State>) -> Unit = {},
    private val pollAttempts: Int = 12,
    private val pollDelayMillis: Long = 2_000,
    private val onPublished: (Profile) -> Unit = {},
) {
    // publish refuses while busy (submitting), checking (polling) or ambiguous (a submit failed
    // after possibly reaching the server) is set, or while a result is held.
    data class State(
        val busy: Boolean = false,
        val checking: Boolean = false,
        val result: StoryPublishResult? = null,
        val error: String? = null,
        val ambiguous: Boolean = false,
    )

    private val mutable = MutableStateFlow(restored)
    val states: StateFlow<Map<String, State>> = mutable.asStateFlow()
    private val work = mutableMapOf<String, Job>()
    // A job captures its value from next and stops writing once the stored value differs.
    private val revisions = mutableMapOf<String, Long>()

    fun capabilities(profile: Profile): StoriesCapabilities = api.capabilities(profile)

    suspend fun ownAvatar(profile: Profile): String? {
        if (!valid(profile)) return null
        return try {
            // Validity is rechecked after the call, so no avatar is returned for a profile that
            // became invalid meanwhile.
            api.ownAvatar(profile).takeIf { valid(profile) }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops. Any other failure gives null.
            throw failure
        } catch (failure: Exception) {
            null
        }
    }

    // Bumping revisions makes every running job's revision stale, in addition to cancelling it.
    fun invalidate() {
        for (entry in revisions.entries) entry.setValue(entry.value + 1L)
        work.values.forEach(Job::cancel)
        work.clear()
        // Assigned directly, so the empty map is not passed to persist.
        mutable.value = emptyMap()
    }

    fun clear(profile: Profile) {
        val current = mutable.value[profile.uuid] ?: return
        // A running submission or poll is never cleared.
        if (current.busy || current.checking) return
        // Bumping the revision makes any leftover job's writes stale.
        next(profile)
        set(profile, State())
    }

    // Persists first and publishes only on success. If persist throws, the state is still shown,
    // but with busy and checking dropped and a storage error added. False tells callers to stop.
    private fun set(profile: Profile, state: State): Boolean {
        val value = mutable.value + (profile.uuid to state)
        return try {
            persist(value)
            mutable.value = value
            true
        } catch (failure: Exception) {
            mutable.value = value + (profile.uuid to state.copy(
                busy = false,
                checking = false,
                error = "Не удалось сохранить состояние публикации на устройстве. Проверьте свободное место",
            ))
            false
        }
    }

    // A missing uuid counts as 0, so the first call stores and returns 1.
    private fun next(profile: Profile): Long = ((revisions[profile.uuid] ?: 0L) + 1L)
        .also { revisions[profile.uuid] = it }

    private fun current(profile: Profile, revision: Long): Boolean =
        revisions[profile.uuid] == revision && valid(profile)

    fun publish(profile: Profile, draft: StoryDraft) {
        val current = mutable.value[profile.uuid] ?: State()
        // An existing result or ambiguous state blocks resubmission until clear, so the same story
        // is not sent twice.
        if (current.busy || current.checking || current.ambiguous || current.result != null ||
            !valid(profile)
        ) return
        // A validation error is stored without bumping the revision or starting a job.
        runCatching { draft.validate(profile) }.onFailure {
            set(profile, State(error = it.message))
            return
        }
        val revision = next(profile)
        // Nothing is submitted if the busy state cannot be persisted.
        if (!set(profile, State(busy = true))) return
        work[profile.uuid] = scope.launch {
            try {
                val result = api.publish(profile, draft)
                if (!current(profile, revision)) return@launch
                if (!set(profile, State(result = result))) return@launch
                if (result is StoryPublishResult.Published) onPublished(profile)
                // Polling continues inside the same job and under the same revision.
                if (result is StoryPublishResult.Queued) poll(profile, result.taskId, revision)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // The request may have reached the server, so the state is marked ambiguous rather
                // than failed.
                if (current(profile, revision)) {
                    set(profile, State(ambiguous = true, error = safeError(failure, true)))
                }
            }
        }
    }

    fun check(profile: Profile, taskId: String) {
        val current = mutable.value[profile.uuid] ?: State()
        if (current.busy || current.checking || !valid(profile)) return
        val revision = next(profile)
        set(profile, State(checking = true, result = StoryPublishResult.Queued(taskId)))
        work[profile.uuid] = scope.launch { poll(profile, taskId, revision) }
    }

    private suspend fun poll(profile: Profile, taskId: String, revision: Long) {
        try {
            // The attempt count is clamped to 1..60. With the defaults this makes at most 12
            // requests, each followed by a 2000 ms delay while the task is still pending.
            repeat(pollAttempts.coerceIn(1, 60)) { attempt ->
                if (!current(profile, revision)) return
                val before = mutable.value[profile.uuid] ?: State()
                set(profile, before.copy(
                    checking = true,
                    error = null,
                ))
                val result = api.publication(profile, taskId)
                if (!current(profile, revision)) return
                // Only Queued or a retryable Unknown keeps the loop going. Any other result ends
                // it.
                val checking = result is StoryPublishResult.Queued ||
                    (result is StoryPublishResult.Unknown && result.retryable)
                set(profile, State(checking = checking, result = result))
                if (result is StoryPublishResult.Published) onPublished(profile)
                if (!checking) return
                delay(pollDelayMillis.coerceAtLeast(0))
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // The task stays shown as Queued, so check can retry it.
            if (current(profile, revision)) {
                set(profile, State(
                    result = StoryPublishResult.Queued(taskId),
                    error = safeError(failure, false),
                ))
            }
        } finally {
            // This runs on every exit, including when attempts run out, so checking never stays
            // true. It is skipped when the job is superseded, so a newer job's state is left
            // alone.
            if (current(profile, revision)) {
                val before = mutable.value[profile.uuid] ?: State()
                set(profile, before.copy(
                    checking = false,
                ))
            }
        }
    }

    // An ApiException message is shown unless it contains an http or https URL. Other cases get a
    // fixed text chosen by submitting.
    private fun safeError(failure: Exception, submitting: Boolean): String {
        val message = (failure as? ApiException)?.message.orEmpty()
        if (failure is ApiException && !"https?://".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(message)) {
            return message
        }
        return if (submitting) {
            "Не удалось подтвердить публикацию. Проверьте приложение мессенджера перед повторной отправкой"
        } else {
            "Не удалось проверить задачу. Проверьте подключение и повторите проверку"
        }
    }
}
