/*
 * Adapts StoriesListControls to a one-argument callback that forwards each chosen StoryAuthor to
 * openAuthor unchanged.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.stories.StoriesListControls
import pro.teldalio.android.stories.StoryAuthor

internal class ChatListOpenAuthorAction(
    private val receiver: StoriesListControls
) : (StoryAuthor) -> Unit {
    override fun invoke(author: StoryAuthor) {
        receiver.openAuthor(author)
    }
}
