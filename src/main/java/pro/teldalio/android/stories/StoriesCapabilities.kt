/*
 * Immutable story feature flags that all default to false, so a default instance enables nothing.
 */
package pro.teldalio.android.stories

data class StoriesCapabilities(
    val storyRead: Boolean = false,
    val storyWrite: Boolean = false,
    val image: Boolean = false,
    val video: Boolean = false,
    val animation: Boolean = false,
    val caption: Boolean = false,
    val ownAvatar: Boolean = false,
)
