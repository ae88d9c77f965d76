/*
 * Holds an incoming call's identity, revision, expiry text and raw JSON payload.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject

data class IncomingCall(
    val id: String,
    val profile: String,
    val revision: Long,
    val name: String,
    val expires: String,
    val raw: JsonObject,
)
