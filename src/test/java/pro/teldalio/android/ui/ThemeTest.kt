package pro.teldalio.android.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class ThemeTest {
    @Test
    fun unknownPairKeysFallBack() {
        assertEquals(null, ThemeColorPair.from("plaid"))
        assertEquals(null, ThemeColorPair.from(null))
        val pairs = mapOf("light:2" to "plaid", "light:1" to "rose_mint")
        assertEquals(ThemeColorPair.defaultFor("light", 2), ThemeColorPair.resolve("light", 2, pairs))
        assertEquals(ThemeColorPair.ROSE_MINT, ThemeColorPair.resolve("light", 1, pairs))
    }
}
