package pro.teldalio.android.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from stored JSON and still decode.
 */
@Serializable
data class PendingFile(
    val path: String, val name: String, val mime: String, val size: Long,
    val isVideoNote: Boolean = false, val width: Int = 0, val height: Int = 0,
)
