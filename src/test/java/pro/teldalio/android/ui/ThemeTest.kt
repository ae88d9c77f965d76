package pro.teldalio.android.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeTest {
    @Test
    fun themePaletteCarriesTheChosenWallpaperAndPairAccent() {
        var palette: Palette? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            TeldalioTheme(
                mode = "dark",
                wallpaperKeys = mapOf("dark" to 3),
                colorPairs = mapOf("dark:3" to ThemeColorPair.VIOLET_PEACH.key),
            ) { palette = LocalPalette.current }
        }
        val p = palette!!
        assertEquals(3, p.wallpaper)
        assertEquals(ThemeColorPair.VIOLET_PEACH, p.colorPair)
        assertEquals(AccentPreset.VIOLET.dark, p.accent)
        assertEquals(ThemeColorPair.VIOLET_PEACH.outgoing("dark"), p.outgoing)
    }

    @Test
    fun unknownPairKeysFallBack() {
        assertEquals(null, ThemeColorPair.from("plaid"))
        assertEquals(null, ThemeColorPair.from(null))
        val pairs = mapOf("light:2" to "plaid", "light:1" to "rose_mint")
        assertEquals(ThemeColorPair.defaultFor("light", 2), ThemeColorPair.resolve("light", 2, pairs))
        assertEquals(ThemeColorPair.ROSE_MINT, ThemeColorPair.resolve("light", 1, pairs))
    }
}
