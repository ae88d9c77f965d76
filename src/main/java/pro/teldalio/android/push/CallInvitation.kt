/*
 * Carries an incoming call invitation taken from a JSON payload. decode checks each field and
 * returns null on any failure, and raw writes the same keys back, with the name nested under peer.
 * ringing reports whether the status is ringing and the expiry is still ahead of the given time.
 */
package pro.teldalio.android.push

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import pro.teldalio.android.data.child
import pro.teldalio.android.data.flag
import pro.teldalio.android.data.num
import pro.teldalio.android.data.obj
import pro.teldalio.android.data.serverInstant
import pro.teldalio.android.data.str

@Serializable data class CallInvitation(
    val id: String, val profile: String, val platform: String, val revision: Long,
    val expires: String, val status: String = "ringing", val name: String = "Неизвестный абонент",
    val video: Boolean = false,
) {
    fun raw(): JsonObject = obj("call_id" to id, "profile_uuid" to profile, "platform" to platform,
        "revision" to revision, "expires_at" to expires, "status" to status,
        "initial_video" to video, "peer" to obj("name" to name))
    /**
     * An expiry that cannot be parsed yields false instead of throwing.
     */
    fun ringing(now: Instant = Instant.now()): Boolean =
        status == "ringing" && runCatching { serverInstant(expires).isAfter(now) }.getOrDefault(false)
    companion object {
        // Every failed require or field read is caught by runCatching, so invalid input gives null
        // rather than an exception.
        fun decode(j: JsonObject, now: Instant = Instant.now()): CallInvitation? = runCatching {
            // The id must be 8-4-4-4-12 hex groups in either case; it is lowercased when the
            // object is built.
            val id = str(j, "call_id"); require(id.matches(Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")))
            val profile = str(j, "profile_uuid"); require(profile.isNotBlank() && profile.length <= 512)
            val platform = str(j, "platform"); require(platform in setOf("wz", "tg", "max"))
            val revision = num(j, "revision"); require(revision > 0)
            val expires = str(j, "expires_at"); val expiryInstant = serverInstant(expires)
            // An expiry more than 120 seconds beyond now is rejected: with now at 12:00:00,
            // anything up to 12:02:00 inclusive passes.
            require(!expiryInstant.isAfter(now.plusSeconds(120)))
            val status = str(j, "status"); require(status in setOf("ringing", "claimed", "ended", "expired", "rejected"))
            // Просроченные ringing отклоняются.
            require(status != "ringing" || expiryInstant.isAfter(now))
            // The peer name is cut to 200 characters and a blank one falls back to the default.
            CallInvitation(id.lowercase(), profile, platform, revision,
                expires, status, str(j.child("peer"), "name").take(200).ifBlank { "Неизвестный абонент" },
                j.flag("initial_video"))
        }.getOrNull()
    }
}
