package pro.teldalio.android.data

import java.time.Instant
import kotlinx.serialization.Serializable

/** A call's recording attached to a message (call_recording). */
@Serializable
data class Recording(
    val callId: String,
    val url: String = "",
    val expiresAt: String = "",
    val durationMs: Long = 0L,
) {
    val id: String get() = callId
    val expires: String get() = expiresAt

    /** A recording whose expiry can't be read never counts as expired. */
    val expired: Boolean get() {
        val deadline = expiresAt.toLongOrNull()?.seconds()
            ?: runCatching { serverInstant(expiresAt).epochSecond }.getOrNull()
            ?: return false
        return Instant.now().epochSecond >= deadline
    }
}
