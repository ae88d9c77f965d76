/*
 * Serializable record tying a registration, profile and chat together, with a nonce that defaults
 * to a fresh random UUID.
 */
package pro.teldalio.android.push

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class PushTarget(
    val nonce: String = UUID.randomUUID().toString(),
    val registration: String,
    val profile: String,
    val chat: String
)
