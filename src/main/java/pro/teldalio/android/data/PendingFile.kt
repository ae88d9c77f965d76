package pro.teldalio.android.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from stored JSON and still decode.
 */
@Serializable
data class PendingFile(
    val path: String, val name: String, val mime: String, val size: Long,
    val isVideoNote: Boolean = false, val width: Int = 0, val height: Int = 0,
) {
    /** Null for a file that is neither a picture nor a video. */
    val kind: PendingKind? get() = when {
        mime.equals("image/gif", ignoreCase = true) -> PendingKind.ANIMATION
        mime.startsWith("image/") -> PendingKind.PHOTO
        isVideoNote || mime.startsWith("video/") -> PendingKind.VIDEO
        else -> null
    }
}

enum class PendingKind { PHOTO, VIDEO, ANIMATION }
