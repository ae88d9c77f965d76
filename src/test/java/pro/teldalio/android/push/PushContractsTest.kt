/*
 * Tests the push contract. parsePush reads the "payload" entry of a data map into a PushEvent,
 * either a message or an incoming call, and returns null for input it rejects. PushAccount then
 * decides whether an event belongs to the signed-in account and whether a chat mute silences it.
 * now is a fixed instant, so the call's expires_at is checked against a known time.
 */
package pro.teldalio.android.push

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.teldalio.android.data.RoomMutePreference

class PushContractsTest {
    private val now = Instant.parse("2024-05-01T12:00:00Z")
    private val registration = "reg-0123456789abcdef"
    private fun push(payload: String) = parsePush(mapOf("payload" to payload), now)
    private fun message(extra: String = "") =
        """{"registration_id":"$registration","profile_id":"p1","chat_id":"c1","message_id":"m1","aps":{"alert":{"title":" ","body":"Привет"},"sound":"default","badge":-4}$extra}"""

    @Test
    fun messageAndCallPushesAreParsedAndBadOnesDropped() {
        val message = push(message()) as PushEvent.Message
        assertEquals(PushEvent.Message(registration, "p1", "c1", "m1", "Teldalio", "Привет", true, 0), message)
        val call = push(
            """{"registration_id":"$registration","kind":"incoming_call","call":{"call_id":"0A1B2C3D-0000-4000-8000-00000000000F",
               "profile_uuid":"p1","platform":"tg","revision":3,"expires_at":"2024-05-01T12:01:00Z","status":"ringing","peer":{"name":"Анна"}}}""",
        ) as PushEvent.Call
        // The call id is lower-cased, and the name comes from call.peer.name.
        assertEquals("0a1b2c3d-0000-4000-8000-00000000000f" to "Анна", call.invitation.id to call.invitation.name)
        // A too-short registration id, an empty chat id, a payload padded past 4096 characters or
        // a map without a payload each give null.
        assertNull(push(message().replace(registration, "short")))
        assertNull(push(message().replace("\"c1\"", "\"\"")))
        assertNull(push(message(",\"pad\":\"${"x".repeat(4_096)}\"")))
        assertNull(parsePush(emptyMap(), now))
    }

    @Test
    fun onlyTheBoundAccountsRegistrationAndProfilesAreAccepted() {
        // accepts requires the token the account was bound with, the same registration id and the
        // event's profile in profiles.
        val account = PushAccount(accountBinding("token"), registration, profiles = setOf("p1"))
        val event = push(message())!!
        assertTrue(account.accepts(event, "token"))
        assertFalse(account.accepts(event, "other-token"))
        assertFalse(account.copy(registration = "reg-another-one-000").accepts(event, "token"))
        assertFalse(account.copy(profiles = setOf("p2")).accepts(event, "token"))
    }

    @Test
    fun mutedChatsAreSilentUntilTheMuteEnds() {
        val account = PushAccount(
            "hash",
            chatMutes = mapOf(
                "p1__c1" to RoomMutePreference(isMuted = true, until = 2_000),
                "p1__c2" to RoomMutePreference(isMuted = true, forever = true),
            ),
        )
        // A timed mute holds until the second before until: 1_999 is muted, 2_000 is not. A
        // forever mute holds even at Long.MAX_VALUE. Mutes are keyed by profile id, two
        // underscores and chat id, so profile p2 has none.
        assertTrue(account.messageMuted("p1", "c1", nowSeconds = 1_999))
        assertFalse(account.messageMuted("p1", "c1", nowSeconds = 2_000))
        assertTrue(account.messageMuted("p1", "c2", nowSeconds = Long.MAX_VALUE))
        assertFalse(account.messageMuted("p2", "c1", nowSeconds = 0))
    }
}
