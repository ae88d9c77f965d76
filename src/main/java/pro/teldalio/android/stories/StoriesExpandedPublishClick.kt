/*
 * Forwards publish clicks to onPublish only if constructed with visible true.
 */
package pro.teldalio.android.stories

internal class StoriesExpandedPublishClick(
    private val visible: Boolean,
    private val onPublish: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (visible) onPublish()
    }
}
