/*
 * Holds one active call's id, URL and peer JSON, with defaulted grant, profile and revision.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject

data class ActiveCall(
    val id: String,
    val url: String,
    val peer: JsonObject,
    val grant: String = "",
    val profile: String = "",
    val revision: Long = 0,
)
