/*
 * Immutable value bundling a stories feed with refresh and paging flags, string-keyed load states
 * and issue texts, two revision counters and author ids; all fields default.
 */
package pro.teldalio.android.stories

data class StoriesFeedSnapshot(
    val feed: StoriesFeed = StoriesFeed(),
    val refreshing: Boolean = false,
    val profileStates: Map<String, StoriesLoadState> = emptyMap(),
    val issues: Map<String, String> = emptyMap(),
    val hasMore: Boolean = false,
    val checkRevision: Long = 0,
    val arrivalRevision: Long = 0,
    val arrivedAuthors: Set<String> = emptySet()
)
