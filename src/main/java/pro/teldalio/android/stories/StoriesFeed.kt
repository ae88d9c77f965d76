/*
 * Narrows a stories feed to a set of profiles at a given time. Authors are kept when they belong
 * to one of those profiles and their latestExpiresAt is null or later than now. Each author's
 * items are then reduced to active ones from the same profile and author.
 */
package pro.teldalio.android.stories

data class StoriesFeed(
    val state: StoriesLoadState = StoriesLoadState.UNAVAILABLE,
    val authors: List<StoryAuthor> = emptyList(),
    val message: String? = null
) {
    val hasStories get() = authors.any { it.hasStories }

    /**
     * Authors left with no stories are dropped unless own; items and authors are de-duplicated by
     * key, keeping the first, and state and message carry over unchanged.
     */
    fun scoped(profileIds: Set<String>, now: Long): StoriesFeed = copy(
        authors = authors.asSequence()
            .filter {
                it.profileId in profileIds &&
                    (it.latestExpiresAt == null || it.latestExpiresAt > now)
            }
            .map { author ->
                author.copy(
                    items = author.items
                        .filter { item ->
                            item.profileId == author.profileId &&
                                item.authorId == author.id &&
                                item.active(now)
                        }
                        .distinctBy { it.key }
                )
            }
            .filter { it.own || it.hasStories }
            .distinctBy { it.key }.toList()
    )
}
