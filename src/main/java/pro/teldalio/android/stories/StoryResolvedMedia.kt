package pro.teldalio.android.stories

/** Resolved media playback information. */
data class StoryResolvedMedia(
    val url: String,
    val kind: StoryMediaKind,
    /** Expiry of [url] itself; null when none is known. */
    val expiresAt: Long?,
    /** Extra headers the URL needs for playback. */
    val headers: Map<String, String> = emptyMap(),
    /** Saving and forwarding are not allowed for this media. */
    val viewOnly: Boolean = false,
)
