/*
 * Tests MediaRenewal.decode and apply. decode reads a JSON renewal response and checks it against
 * either an expected file count or a placeholder message, using the current time in seconds. apply
 * then maps the links it decoded onto a list of MediaFile values. The first test covers the
 * "files" array and the flat file_link form. The second lists responses decode must reject with
 * IllegalStateException. The third expands a collection placeholder into one file per attachment.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MediaRenewalTest {
    /**
     * Parses with wireJson and takes the root object; a non-object root would throw here, before
     * decode runs.
     */
    private fun json(text: String) = wireJson.parseToJsonElement(text).jsonObject
    private val now = 1_700_000_000L
    /**
     * The second file has an empty url, yet apply is expected to give it a link; both names must
     * pass through unchanged.
     */
    private val files = listOf(MediaFile(url = "https://old.example/a", name = "a.jpg"), MediaFile(url = "", name = "b.jpg"))

    @Test
    fun linksReplaceEachFileInOrderWithExpiryInSeconds() {
        // The first item's expire is in milliseconds, (now + 60) * 1000, and must come back as now
        // + 60 seconds. The second item has its link under s3Info.url and no expire of its own.
        val renewal = MediaRenewal.decode(
            json("""{"files":[{"url":"https://s3.example/a","expire":${(now + 60) * 1000}},{"s3Info":{"url":"https://s3.example/b"}}],"expire":${now + 90}}"""),
            count = 2, now = now,
        )
        val renewed = renewal.apply(files)
        assertEquals(listOf("https://s3.example/a", "https://s3.example/b"), renewed.map { it.url })
        // An item without its own expiry takes the response's.
        assertEquals(listOf(now + 60, now + 90), renewed.map { it.expires })
        assertEquals(listOf("a.jpg", "b.jpg"), renewed.map { it.name })
        // Both file_link and url are present; the assertion expects file_link to win, with
        // file_link_expire as the expiry.
        val legacy = MediaRenewal.decode(json("""{"file_link":"https://s3.example/c","url":"https://s3.example/x","file_link_expire":${now + 5}}"""), 1, now)
        assertEquals("https://s3.example/c" to now + 5, legacy.apply(files.take(1)).single().let { it.url to it.expires })
    }

    @Test
    fun unsafeExpiredMiscountedOrFailedRenewalsAreRejected() {
        // Each pair is a response and the count given to decode. In order: one link for two files,
        // a non-https scheme, a URL with user info, an expiry one second before now, status
        // "error", a files value that is not an array, and one flat link where two are expected.
        val rejected = listOf(
            """{"files":[{"url":"https://s3.example/a"}]}""" to 2,
            """{"files":[{"url":"ftp://s3.example/a"}]}""" to 1,
            """{"files":[{"url":"https://user@s3.example/a"}]}""" to 1,
            """{"files":[{"url":"https://s3.example/a","expire":${now - 1}}]}""" to 1,
            """{"status":"error","files":[{"url":"https://s3.example/a"}]}""" to 1,
            """{"files":"none"}""" to 1,
            """{"file_link":"https://s3.example/a"}""" to 2,
        )
        for ((response, count) in rejected) {
            // The response text is the failure message, so a failing case names itself.
            assertThrows(response, IllegalStateException::class.java) { MediaRenewal.decode(json(response), count, now) }
        }
        val renewal = MediaRenewal.decode(json("""{"files":[{"url":"https://s3.example/a"},{"url":"https://s3.example/b"}]}"""), 2, now)
        // decode succeeds here; apply must throw when the list passed differs in order from the
        // expected list.
        assertThrows(IllegalStateException::class.java) { renewal.apply(files, expected = files.reversed()) }
    }

    @Test
    fun anUnknownCollectionExpandsToEveryAttachment() {
        // decode receives the whole message instead of a count; its one file has the name "Файл"
        // and a width of 640.
        val placeholder = Message(id = "m1", profileId = "p", chatId = "c", type = "collection", files = listOf(MediaFile(name = "Файл", width = 640)))
        val renewal = MediaRenewal.decode(
            json("""{"attachments":[{"url":"https://s3.example/1.jpg","expire":${now + 9}},{"url":"https://s3.example/2.mp4"}]}"""),
            placeholder, now,
        )
        val expanded = renewal.apply(placeholder.files)
        // Each name is the last path segment of its URL.
        assertEquals(listOf("1.jpg", "2.mp4"), expanded.map { it.name })
        // Only the first expanded file keeps the placeholder's width; the second gets 0.
        assertEquals(listOf(640, 0), expanded.map { it.width })
        // sourceId is the placeholder's id and sourceIndex is the attachment's position.
        assertEquals(listOf("m1" to 0, "m1" to 1), expanded.map { it.sourceId to it.sourceIndex })
    }
}
