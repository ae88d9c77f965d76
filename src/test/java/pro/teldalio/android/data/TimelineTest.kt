/*
 * Tests Timeline, which holds one chat's messages ordered by time and merges incoming copies into
 * them. merge matches rows by message id, keeps the existing rowId and edited text, and only lets
 * flags move forward. tombstone keeps a row deleted through later copies. acknowledge joins a
 * pending local row with its server echo, and applyDeliveryStatus then updates that row by task
 * id.
 */
package pro.teldalio.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimelineTest {
    /**
     * The default rowId is built from the id, so two copies share a rowId unless the test sets
     * one.
     */
    private fun msg(id: String, text: String = "текст", time: Long = 10, rowId: String = "row-$id") =
        Message(id = id, profileId = "p", chatId = "c", text = text, time = time, rowId = rowId)

    @Test
    fun mergeMatchesByIdKeepsEditsAndOnlyMovesFlagsForward() {
        val timeline = Timeline()
        // Message "2" has time 20 and message "1" the default 10, so the result is ordered by
        // time, not by input order.
        timeline.merge(listOf(msg("2", time = 20), msg("1", text = "старое")))
        assertEquals(listOf("1", "2"), timeline.messages.map { it.id })
        timeline.merge(listOf(msg("1", text = "новое", rowId = "other").copy(edited = true, delivered = true)))
        // This copy brings back the old text without edited or delivered; the row must keep
        // "новое", its first rowId and both flags.
        timeline.merge(listOf(msg("1", text = "старое", rowId = "third")))
        val first = timeline.messages.first()
        assertEquals(2, timeline.messages.size)
        assertEquals("row-1" to "новое", first.rowId to first.text)
        assertTrue(first.edited && first.delivered)
    }

    @Test
    fun anIncompleteCopyTakesTheRecordingOfTheCompleteOneAndAContactIsCompleteWhateverItsTypesCase() {
        val timeline = Timeline()
        val recording = Recording("call-1", url = "https://api.example/call-1.ogg")
        timeline.merge(listOf(msg("1", text = "").copy(type = "call", recording = recording)))
        // The second copy is a call without a recording, and merge must keep the recording from
        // the complete copy.
        timeline.merge(listOf(msg("1", text = "", rowId = "again").copy(type = "call")))
        assertEquals(recording, timeline.messages.single().recording)
        // A contact with a name is complete even though its type is upper case.
        assertFalse(msg("2", text = "").copy(type = "CONTACT", contactName = "Анна").hasIncompletePayload)
    }

    @Test
    fun tombstonedMessagesStayDeletedWithTheirContentAside() {
        val timeline = Timeline()
        timeline.merge(listOf(msg("1", text = "секрет")))
        // After tombstone, a fresh copy of the same id must not bring the text back; the content
        // stays only in retainedDeletedContent.
        timeline.tombstone(timeline.messages.single())
        timeline.merge(listOf(msg("1", text = "секрет", rowId = "again")))
        val row = timeline.messages.single()
        assertTrue(row.deleted)
        assertEquals("" to "секрет", row.text to row.retainedDeletedContent?.text)
    }

    @Test
    fun acknowledgedRowAbsorbsItsEchoAndTakesDeliveryStatuses() {
        val timeline = Timeline()
        // The local row has an empty id; the echo carries id m1 and task t1 under a different
        // rowId, so for now there are two rows.
        timeline.merge(listOf(msg("", text = "привет", rowId = "local").copy(own = true, pending = true)))
        timeline.merge(listOf(msg("m1", text = "привет", rowId = "echo").copy(own = true, taskId = "t1")))
        // Arguments are the local rowId, the task id and the message id; afterwards one row
        // remains, keeping rowId "local" and taking m1 and t1.
        timeline.acknowledge("local", "t1", "m1")
        val sent = timeline.messages.single()
        assertEquals(Triple("local", "m1", "t1"), Triple(sent.rowId, sent.id, sent.taskId))
        assertFalse(sent.pending)
        // A status for another task is ignored; an unscoped status needs this row's own task.
        timeline.applyDeliveryStatus(obj("task_id" to "t2", "status" to "read"), scoped = false)
        assertFalse(timeline.messages.single().seen)
        timeline.applyDeliveryStatus(obj("task_id" to "t1", "message_id" to "m1", "status" to "read"), scoped = false)
        assertTrue(timeline.messages.single().let { it.seen && it.delivered })
        // An "error" status puts the status's error text into failure.
        timeline.applyDeliveryStatus(obj("task_id" to "t1", "status" to "error", "error" to "Номер не найден"), scoped = false)
        assertEquals("Номер не найден", timeline.messages.single().failure)
        // A later "sent" never clears delivered or seen.
        timeline.applyDeliveryStatus(obj("task_id" to "t1", "status" to "sent"), scoped = false)
        assertTrue(timeline.messages.single().seen)
    }
}
