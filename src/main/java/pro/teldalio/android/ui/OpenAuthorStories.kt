/*
 * A reusable callback object that forwards the chosen story author to openAuthor on the stories
 * controls.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.stories.StoriesListControls
import pro.teldalio.android.stories.StoryAuthor

internal class OpenAuthorStories(
    private val controls: StoriesListControls,
) : (StoryAuthor) -> Unit {
    override fun invoke(p0: StoryAuthor) {
        controls.openAuthor(p0)
    }
}
