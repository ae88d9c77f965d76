package pro.teldalio.android.stories

/**
 * Every capability is off by default until explicitly enabled.
 */
data class StoriesCapabilities(
    val feed: Boolean = false,
    val publishText: Boolean = false,
    val publishImage: Boolean = false,
    val publishVideo: Boolean = false,
    val reply: Boolean = false,
    val like: Boolean = false,
    val remoteSeen: Boolean = false
)
