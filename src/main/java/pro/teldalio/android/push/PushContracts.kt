/*
 * Decodes push data payloads into call or message events and checks them against a stored push
 * account. parsePush validates the payload's size, registration id and fields, and returns null on
 * any failure. accepts then confirms the session token's hash, the registration and the profile.
 * messageMuted reads per-chat mute preferences.
 */
package pro.teldalio.android.push

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import pro.teldalio.android.data.RoomMutePreference
import pro.teldalio.android.data.child
import pro.teldalio.android.data.str
import pro.teldalio.android.data.wireJson

/**
 * Lowercase hex of the SHA-256 digest of the token's UTF-8 bytes, always 64 characters; accepts
 * compares it with authHash.
 */
fun accountBinding(token: String): String =
    MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
        .joinToString("") { "%02x".format(it) }

/**
 * Mutes are keyed by profile and chat joined with a double underscore; a missing entry counts as
 * not muted.
 */
fun PushAccount.messageMuted(profile: String, chat: String, nowSeconds: Long = Instant.now().epochSecond): Boolean =
    (chatMutes["${profile}__$chat"] as RoomMutePreference?)?.active(nowSeconds) == true

/**
 * 32 random bytes rendered as 64 lowercase hex characters.
 */
internal fun randomSecret(): String = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

/**
 * Any failed require or JSON error is caught by runCatching and yields null, as does a missing
 * payload.
 */
fun parsePush(data: Map<String, String>, now: Instant = Instant.now()): PushEvent? = runCatching {
    val body = data["payload"] ?: return null; require(body.toByteArray().size <= 4_096)
    val root = wireJson.parseToJsonElement(body).jsonObject
    val registration = root.str("registration_id"); require(registration matches Regex("[A-Za-z0-9-]{16,64}"))
    if (root.str("kind") in setOf("incoming_call", "call_state")) {
        val invitation = CallInvitation.decode(root.child("call"), now) ?: return null
        PushEvent.Call(registration, invitation)
    } else {
        val profile = root.str("profile_id"); val chat = root.str("chat_id"); val message = root.str("message_id")
        require(listOf(profile, chat, message).all { it.isNotBlank() && it.length <= 512 && it.none(Char::isISOControl) })
        val aps = root.child("aps"); val alert = aps.child("alert")
        // Title is cut to 200 chars and falls back to "Teldalio" when blank. A missing or non-integer
        // badge becomes null, otherwise it is clamped to 0..100,000,000.
        PushEvent.Message(registration, profile, chat, message, alert.str("title").take(200).ifBlank { "Teldalio" }, alert.str("body").take(500), aps.str("sound").isNotEmpty(), (aps["badge"] as? JsonPrimitive)?.intOrNull?.coerceIn(0, 100_000_000))
    }
}.getOrNull()

fun PushAccount.accepts(event: PushEvent, sessionToken: String): Boolean {
    if (authHash != accountBinding(sessionToken) || event.registration != registration) return false
    val profile = when (event) { is PushEvent.Message -> event.profile; is PushEvent.Call -> event.invitation.profile }
    return profile in profiles
}
