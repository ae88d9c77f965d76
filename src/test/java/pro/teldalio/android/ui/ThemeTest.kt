/*
 * Checks the colours the app derives from its state. The first test composes SettingsScreen inside
 * TeldalioTheme and copies LocalPalette into a field on each composition. It then drives the theme
 * controls, reads that field, and confirms through new view models that the choices were stored.
 * The second test calls ThemeColorPair directly, with no UI, to check how unknown or missing
 * colour-pair keys fall back.
 */
package pro.teldalio.android.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.showInActivity
import pro.teldalio.android.signedInViewModel
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.stubs.StubServer

/** The settings screen's appearance in the theme the app builds from the state (the palette is seen only inside it). */
@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TeldalioApplication>()
    /**
     * Set from inside the composition, so it holds the palette of the latest composition and stays
     * null until the first one.
     */
    private var palette: Palette? = null
    /**
     * Stays null in tests that show no activity, such as unknownPairKeysFallBack, so close() uses
     * a safe call.
     */
    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    @Test
    fun aWallpaperAndAColourPairChangeThePaletteAndTheTextSizePersists() {
        // Started ahead of the sign-in that signedInViewModel performs.
        StubServer.ensureStarted()
        val vm = signedInViewModel()
        scenario = showInActivity {
            val s by vm.state.collectAsState()
            // The mode prefers the locally chosen appearanceMode and falls back to the server's
            // theme setting when that is null.
            TeldalioTheme(
                mode = s.local.appearanceMode ?: s.settings.theme,
                wallpaperKeys = s.local.wallpapers,
                wallpaperModes = s.local.wallpaperModes,
                colorPairs = s.local.colorPairs,
            ) {
                palette = LocalPalette.current
                SettingsScreen(s, vm, {}, {})
            }
        }
        // Dark mode is picked first, so the wallpaper and pair chosen next are saved under the
        // "dark" key that the asserts read.
        compose.onNodeWithText("Тёмная").performClick()
        compose.onNodeWithText("Настройка темы").performScrollTo().performClick()
        compose.onNodeWithText("Северное море").performClick()
        compose.onNodeWithTag("wallpaper.pair.rose").performScrollTo().performClick()
        // Lets recomposition run so palette holds the new values before the asserts.
        compose.waitForIdle()
        assertEquals(1, palette!!.wallpaper)
        assertEquals(ThemeColorPair.ROSE, palette!!.colorPair)
        // The outgoing colour has to match the rose pair's colour for "dark".
        assertEquals(ThemeColorPair.ROSE.outgoing("dark"), palette!!.outgoing)
        assertTrue(palette!!.dark)

        // 0.75 of the slider's range; the assertion below expects this to give step 3.
        compose.onNodeWithTag("settings.textSize").performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        // A new TeldalioViewModel reads the stored local state, so these asserts pass only if the
        // values were saved, not just held in vm's memory.
        assertEquals(3, TeldalioViewModel(app).state.value.local.textSizeStep)
        assertEquals(1, TeldalioViewModel(app).state.value.local.wallpapers["dark"])
    }

    @Test
    fun unknownPairKeysFallBack() {
        // An unknown key and a null key both give null.
        assertEquals(null, ThemeColorPair.from("plaid"))
        assertEquals(null, ThemeColorPair.from(null))
        // Keys pair a mode with a number as resolve receives them. "plaid" is unknown, so light:2
        // has to fall back to defaultFor("light", 2). "rose_mint" is known, so light:1 resolves to
        // ROSE_MINT.
        val pairs = mapOf("light:2" to "plaid", "light:1" to "rose_mint")
        assertEquals(ThemeColorPair.defaultFor("light", 2), ThemeColorPair.resolve("light", 2, pairs))
        assertEquals(ThemeColorPair.ROSE_MINT, ThemeColorPair.resolve("light", 1, pairs))
    }
}
