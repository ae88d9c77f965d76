/*
 * Room mute setting with a check for whether it applies now.
 */
package pro.teldalio.android.data

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RoomMutePreference(
    val isMuted: Boolean = false,
    val forever: Boolean = false,
    val until: Long? = null, // Unix seconds
) {
    /**
     * Timed mutes end once until is not after now.
     */
    fun active(nowSeconds: Long = Instant.now().epochSecond) = isMuted && (forever || until != null && until > nowSeconds)
}
