package pro.teldalio.android.stories

import kotlinx.coroutines.withTimeoutOrNull
import pro.teldalio.android.data.Profile

/**
 * A soft, best-effort contact-name enrichment. It is bounded by a 5 s timeout; when the
 * fetch does not finish in time, an empty map is returned instead.
 */
internal suspend fun fetchContactNames(api: StoriesReadApi, profile: Profile): Map<String, StoriesReadApi.Contact> {
    // On timeout the MAX fetch is cancelled and null is returned rather than
    // TimeoutCancellationException thrown.
    val names = withTimeoutOrNull(5_000) { fetchMaxContacts(api, profile) }
    return names ?: emptyMap()
}
