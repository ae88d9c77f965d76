/*
 * Forwards the captured author to onAuthor on each click, but only if constructed with visible
 * true.
 */
package pro.teldalio.android.stories

internal class StoriesExpandedAuthorClick(
    private val visible: Boolean,
    private val onAuthor: (StoryAuthor) -> Unit,
    private val author: StoryAuthor,
) : () -> Unit {
    override fun invoke() {
        if (visible) onAuthor(author)
    }
}
