/*
 * Serializable record pairing a manager's id with a name, encoded by kotlinx.serialization.
 */
package pro.teldalio.android.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Manager(
    @SerialName("") val id: String,
    val name: String,
)
