/*
 * Tests Message.decode, which turns one wire JSON object into a Message tied to the profile and
 * chat ids passed alongside it. The cases cover who sent a message, type and text normalization,
 * files with their position and guessed MIME type, replies, both reaction encodings, and the
 * deleted and edited flags. Some user-facing texts, such as the call line and the failure line,
 * come from decode itself and not from the JSON.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageDecodeTest {
    /**
     * Every case uses profile "p1" and chat "c1", so only the JSON varies.
     */
    private fun message(json: String) = Message.decode(wireJson.parseToJsonElement(json).jsonObject, "p1", "c1")

    @Test
    fun ownMessagesTypesAndTextSources() {
        assertTrue(message("""{"id":"1","fromMe":true}""").own)
        // A senderId of "myOwnID" counts as own, just like fromMe; any other sender id does not.
        assertTrue(message("""{"id":"1","senderId":"myOwnID"}""").own)
        assertFalse(message("""{"id":"1","senderId":"42"}""").own)
        // Type "ITEM" must decode as "text", and the HTML content loses its tags and has &amp;
        // unescaped.
        val item = message("""{"id":"1","type":"ITEM","content":"<b>Привет</b>&amp;"}""")
        assertEquals("text", item.type)
        assertEquals("Привет&", item.text)
        assertEquals("p1" to "c1", item.profileId to item.chatId)
        assertEquals("Исходящий звонок", message("""{"id":"1","type":"call","fromMe":true}""").text)
        // The failure text is supplied by decode, since the JSON only says "error"; status "read"
        // sets both seen and delivered.
        assertEquals("Сообщение не отправлено", message("""{"id":"1","delivery_status":"error"}""").failure)
        assertTrue(message("""{"id":"1","delivery_status":"read"}""").let { it.seen && it.delivered })
    }

    @Test
    fun filesCarryTheirSourceOrdinalAndGuessedMime() {
        val album = message(
            """{"id":"m1","type":"image","content":"https://s3.example/a.jpg","caption":"подпись",
               "files":[{"url":"https://s3.example/a.jpg","expire":1700000000000},{"url":"https://s3.example/b.mp4","isRound":true}]}""",
        )
        assertEquals(2, album.files.size)
        val (photo, round) = album.files
        // No mime is in the JSON, so image/jpeg is guessed from the .jpg name.
        assertEquals("image/jpeg", photo.mime)
        // expire 1700000000000 is read as milliseconds and stored as seconds.
        assertEquals(1_700_000_000L, photo.expires)
        assertEquals("m1" to 1, round.sourceId to round.sourceIndex)
        // isRound makes the file a video note and also a video.
        assertTrue(round.videoNote && round.video)
        // A body that only repeats the media link gives way to the caption.
        assertEquals("подпись", album.text)
        // With no files array, file_link alone yields one file named by the link's last segment,
        // and type "ptt" marks it as audio.
        val legacy = message("""{"id":"m2","type":"ptt","file_link":"https://s3.example/v.ogg"}""")
        assertEquals(listOf("v.ogg"), legacy.files.map { it.name })
        assertTrue(legacy.files.single().audio)
    }

    @Test
    fun replyAndBothReactionShapes() {
        val reply = message("""{"id":"1","reply_message":{"id":"0","body":"исходное"},"reactions":{"👍":["a","b"]}}""")
        assertEquals("0", reply.reply!!.id)
        assertEquals(setOf("a", "b"), reply.reactions["👍"])
        // The list form groups user ids under their reaction and drops the entry whose reaction is
        // empty.
        val listed = message("""{"id":"1","reactions":[{"reaction":"❤️","user_id":"a"},{"reaction":"❤️","user_id":"b"},{"reaction":"","user_id":"c"}]}""")
        assertEquals(mapOf("❤️" to setOf("a", "b")), listed.reactions)
        // A reply without an id decodes to null.
        assertNull(message("""{"id":"1","reply_message":{"body":"без id"}}""").reply)
        // The heart with and without the emoji variation selector merges into one key, and a
        // reaction with no users is dropped.
        assertEquals(mapOf("❤" to setOf("a", "b", "c")), presentationReactions(mapOf("❤️" to setOf("a", "b"), "❤" to setOf("c"), "👍" to emptySet())))
    }

    @Test
    fun deletedMessagesKeepTheirContentAsideAndEditedIsRead() {
        // Deleting empties text and files on the message itself, but both survive in
        // retainedDeletedContent, and preview shows a fixed deleted text.
        val deleted = message("""{"id":"1","content":"секрет","deleted":true,"files":[{"url":"https://s3.example/a.jpg"}]}""")
        assertTrue(deleted.deleted)
        assertEquals("", deleted.text)
        assertTrue(deleted.files.isEmpty())
        assertEquals("секрет", deleted.retainedDeletedContent!!.text)
        assertEquals(1, deleted.retainedDeletedContent!!.files.size)
        assertEquals("Сообщение удалено", deleted.preview)
        // isEdited arrives as the string "1" and still sets edited.
        assertTrue(message("""{"id":"1","isEdited":"1"}""").edited)
    }
}
