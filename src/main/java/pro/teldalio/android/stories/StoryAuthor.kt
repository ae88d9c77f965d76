/*
 * Describes one story author, with the loaded items and optional counters, and derives whether
 * that author has any stories and whether any are still unread.
 */
package pro.teldalio.android.stories

data class StoryAuthor(
    val profileId: String,
    val id: String,
    val name: String,
    val avatarUrl: String = "",
    val own: Boolean = false,
    val items: List<StoryItem> = emptyList(),
    val platform: String = "",
    val profileName: String = "",
    val totalCount: Int? = null,
    val readCount: Int? = null,
    val unavailableMessage: String? = null,
    val latestExpiresAt: Long? = null,
) {
    val key: String get() = storyScopeKey(profileId, id)
    /**
     * An author with no loaded items still has stories when totalCount is positive, for example
     * items empty and totalCount 3.
     */
    val hasStories: Boolean get() = items.isNotEmpty() || (totalCount ?: 0) > 0
    val unviewed: Boolean get() = when {
        // Counters take priority over per-item flags only when both are present: total 5 and read
        // 3 gives unviewed.
        totalCount != null && readCount != null -> readCount < totalCount
        items.isNotEmpty() -> items.any { it.viewed == false }
        else -> false
    }
}
