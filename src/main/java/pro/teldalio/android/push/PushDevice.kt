/*
 * Serializable push device record whose defaults give a random UUID id and a 64-hex-character
 * secret.
 */
package pro.teldalio.android.push

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class PushDevice(val id: String = UUID.randomUUID().toString(), val secret: String = randomSecret(), val revision: Long = 0, val type: String = "alert", val confirmed: Long = 0)
