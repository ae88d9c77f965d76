/*
 * Keeps one StoriesPublisher and rebuilds it when the api instance, revision, selected profiles or
 * storage key change, invalidating the old one first. On creation, pending data is decoded from
 * read. Changes are encoded through write, under a key built from the account hash.
 */
package pro.teldalio.android.stories

import kotlinx.coroutines.CoroutineScope
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.TeldalioApi

class StoriesSessionOwner(
    private val scope: CoroutineScope,
    private val read: (String) -> String,
    private val write: (String, String) -> Unit,
    private val onPublished: (Profile) -> Unit = {},
) {
    private var client: TeldalioApi? = null
    private var publisher: StoriesPublisher? = null
    private var storage: String? = null
    private var generation = Long.MIN_VALUE
    private var profiles = emptyList<Triple<String, String, String>>()

    // Order-independent fingerprint: the profiles chosen by StoriesPolicy, reduced to uuid,
    // platform and token and sorted by uuid.
    private fun signature(
        profiles: List<Profile>,
    ) = StoriesPolicy.profiles(profiles).map { Triple(it.uuid, it.platform, it.token) }
        .sortedBy { it.first }

    // Only drops a stale publisher, and the next get builds its replacement. The storage key is
    // not compared here.
    fun invalidateIfChanged(
        api: TeldalioApi,
        revision: Long,
        active: List<Profile>,
    ) {
        if (publisher != null && (client !== api || generation != revision
                || profiles != signature(active))
        ) {
            publisher?.invalidate()
            publisher = null
        }
    }

    fun get(
        api: TeldalioApi,
        revision: Long,
        active: List<Profile>,
        accountHash: String?,
        valid: (Profile) -> Boolean,
    ): StoriesPublisher {
        val selectedProfiles = signature(active)
        // A null account hash means nothing is read or written.
        val selectedStorage = accountHash?.let { "stories.pending.v1.$it" }
        if (publisher == null || client !== api || generation != revision ||
            profiles != selectedProfiles || storage != selectedStorage
        ) {
            publisher?.invalidate()
            client = api
            generation = revision
            profiles = selectedProfiles
            storage = selectedStorage
            publisher = StoriesPublisher(
                StoriesApi(api),
                scope,
                valid,
                selectedStorage?.let { StoriesPending.decode(read(it)) } ?: emptyMap(),
                { pending ->
                    if (selectedStorage != null && client === api && generation == revision) {
                        write(selectedStorage, StoriesPending.encode(pending))
                    }
                },
                onPublished = onPublished,
            )
        }
        return publisher!!
    }
}
