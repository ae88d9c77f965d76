/*
 * A callback object that calls publish on the stories controls when it is invoked.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.stories.StoriesListControls

internal class PublishStories(
    private val controls: StoriesListControls,
) : () -> Unit {
    override fun invoke() {
        controls.publish()
    }
}
