/*
 * A callback object that calls openOwn on the stories controls when it is invoked.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.stories.StoriesListControls

internal class OpenOwnStories(
    private val controls: StoriesListControls,
) : () -> Unit {
    override fun invoke() {
        controls.openOwn()
    }
}
