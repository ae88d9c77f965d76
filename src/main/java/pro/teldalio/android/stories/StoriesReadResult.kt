/*
 * Outcome of a stories read: either success, with authors and optional paging state and flags, or
 * an unavailable or failure message.
 */
package pro.teldalio.android.stories

sealed interface StoriesReadResult {
    data class Success(
        val authors: List<StoryAuthor>,
        val state: String? = null,
        val hasMore: Boolean = false,
        val notModified: Boolean = false,
    ) : StoriesReadResult

    data class Unavailable(val message: String) : StoriesReadResult
    data class Failure(val message: String) : StoriesReadResult
}
