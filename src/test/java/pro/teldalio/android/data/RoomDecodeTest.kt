/*
 * Tests Room.decode, which reads one chat-list entry: a profile object whose platform picks the
 * channel, plus a chat object read only from that channel's key. As shown, wz uses chat, tg uses
 * chat_tg, and vk and max use wapi_chat. Entries it cannot use decode to null. Further tests cover
 * group detection, last-message time in three encodings, mute and pin fields, and the order
 * sortRooms produces.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RoomDecodeTest {
    private fun room(json: String) = Room.decode(wireJson.parseToJsonElement(json).jsonObject)
    /**
     * chat becomes the value of chatKey, and extra is spliced in after it inside the outer object,
     * so extra must start with a comma.
     */
    private fun entry(platform: String, chatKey: String, chat: String, extra: String = "") =
        room("""{"profile":{"uuid":"p1","token":"t","platform":"$platform","name":"Продажи"},"$chatKey":$chat$extra}""")

    @Test
    fun eachChannelReadsItsOwnChatObjectAndDropsRoomsWithoutKeys() {
        val wz = entry("wz", "chat", """{"id":"79000000000@c.us","name":"Анна","wapi_unread_count":-3}""")!!
        // The key is the profile uuid, two underscores, then the chat id without its "@c.us"
        // suffix.
        assertEquals("p1__79000000000", wz.key)
        // A negative unread count is clamped to 0.
        assertEquals(0, wz.unread)
        assertEquals("Бот", entry("tg", "chat_tg", """{"id":"5","name":"Бот"}""")!!.name)
        val vk = entry("vk", "wapi_chat", """{"id":"7","user":{"first_name":"Иван","last_name":"Петров"}}""")!!
        assertEquals(Channel.VK, vk.channel)
        // For vk the name joins user.first_name and user.last_name with a space.
        assertEquals("Иван Петров", vk.name)
        // A TG room does not read the WZ object, and a room without a profile uuid has no key.
        assertNull(entry("tg", "wapi_chat", """{"id":"5"}"""))
        assertNull(room("""{"profile":{"platform":"wz"},"chat":{"id":"1"}}"""))
    }

    @Test
    fun groupsAreFoundByFlagTypeAndMaxIds() {
        assertTrue(entry("wz", "chat", """{"id":"1","isGroup":true}""")!!.group)
        assertTrue(entry("tg", "chat_tg", """{"id":"1","type":"channel"}""")!!.group)
        // For max a negative id marks a group; a positive id with type "DIALOG" does not.
        assertTrue(entry("max", "wapi_chat", """{"id":"-5"}""")!!.group)
        assertFalse(entry("max", "wapi_chat", """{"id":"5","type":"DIALOG"}""")!!.group)
        assertFalse(entry("tg", "chat_tg", """{"id":"1","type":"user"}""")!!.group)
    }

    @Test
    fun lastMessageTimeIsReadInSecondsMillisecondsOrIso() {
        val seconds = 1_700_000_000L
        // The same instant in seconds, in milliseconds and as an ISO string must each decode to
        // the seconds value; the value itself is the failure message.
        for (value in listOf("$seconds", "${seconds * 1000}", "\"2023-11-14T22:13:20Z\"")) {
            assertEquals(value, seconds, entry("tg", "chat_tg", """{"id":"1","last_timestamp":$value}""")!!.last!!.time)
        }
        // WZ prefers last_time, other channels last_timestamp.
        val both = """{"id":"1","last_time":100,"last_timestamp":200}"""
        // Given both fields, wz reads last_time (100) and tg reads last_timestamp (200).
        assertEquals(100L, entry("wz", "chat", both)!!.last!!.time)
        assertEquals(200L, entry("tg", "chat_tg", both)!!.last!!.time)
    }

    @Test
    fun mutePinnedOrderAndOwnLastMessage() {
        // Pinned and the sender's isMe sit in the chat object, while is_muted, muted_until and
        // pinned_order sit on the outer entry; their presence sets chatPreferencesKnown.
        val muted = entry(
            "tg", "chat_tg",
            """{"id":"1","is_teldalio_pinned":true,"last_message_sender":{"isMe":true}}""",
            ""","is_muted":true,"muted_until":1800000000,"pinned_order":2""",
        )!!
        assertTrue(muted.isMuted && muted.pinned && muted.chatPreferencesKnown && muted.last!!.own)
        assertEquals(1_800_000_000L, muted.mutedUntil)
        assertEquals(2, muted.pinnedOrder)
        // muted_until 0 and pinned_order -1 both decode to null, so zero and negative values mean
        // unset.
        val plain = entry("tg", "chat_tg", """{"id":"2"}""", ""","muted_until":0,"pinned_order":-1""")!!
        assertNull(plain.mutedUntil)
        assertNull(plain.pinnedOrder)
        assertFalse(entry("tg", "chat_tg", """{"id":"3"}""")!!.chatPreferencesKnown)
        // Pinned rooms with an order come first, by that order.
        val sorted = listOf(plain.copy(pinned = true), muted, muted.copy(chatId = "9", pinnedOrder = 1)).sortRooms(false)
        assertEquals(listOf("9", "1", "2"), sorted.map { it.chatId })
    }
}
