/*
 * Adapts StoriesListControls to a no-argument callback that calls publish each time it is invoked.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.stories.StoriesListControls

internal class ChatListPublishAction(
    private val receiver: StoriesListControls
) : () -> Unit {
    override fun invoke() {
        receiver.publish()
    }
}
