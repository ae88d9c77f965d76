package pro.teldalio.android.data

import org.junit.Assert.assertEquals
import org.junit.Test

class MessageLinksTest {
    @Test
    fun linksAreFoundTrimmedAndGivenASchemeOnlyForKnownDomains() {
        val text = "см. example.com. и (https://a.example/x) или mail@host.org, но не name.zzqq"
        val links = detectedMessageLinks(text)
        assertEquals(listOf("https://example.com/", "https://a.example/x", "mailto:mail@host.org"), links.map { it.url })
        // The range covers the trimmed text, not the sentence's dot or the closing bracket.
        assertEquals("example.com", text.substring(links[0].start, links[0].end))
        assertEquals("https://a.example/x", text.substring(links[1].start, links[1].end))
    }
}
