package pro.teldalio.android.ui

import android.content.ComponentName
import pro.teldalio.android.await
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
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
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.data.TeldalioViewModel
import pro.teldalio.android.data.applyProfiles
import pro.teldalio.stubs.StubServer

/** The settings and profiles screens with the real view model against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TeldalioApplication>()
    private var palette: Palette? = null
    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    private fun signedIn(email: String = "demo@teldalio.example", password: String = "teldalio-demo") =
        TeldalioViewModel(app).also { vm ->
            vm.login(email, password, true)
            await("the chat list") { vm.state.value.rooms.isNotEmpty() && !vm.state.value.busy }
        }

    /** Shows the settings screen in the theme the app builds from the state. */
    private fun settings(vm: TeldalioViewModel, screen: String = "settings") {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { screen(vm, screen) } }
    }

    @Composable
    private fun screen(vm: TeldalioViewModel, screen: String) {
        val s by vm.state.collectAsState()
        TeldalioTheme(
            mode = s.local.appearanceMode ?: s.settings.theme,
            wallpaperKeys = s.local.wallpapers,
            wallpaperModes = s.local.wallpaperModes,
            colorPairs = s.local.colorPairs,
        ) {
            palette = LocalPalette.current
            if (screen == "settings") SettingsScreen(s, vm, {}, {}) else ProfilesScreen(s, vm) {}
        }
    }

    @Test
    fun aWallpaperAndAColourPairChangeThePaletteAndTheTextSizePersists() {
        val vm = signedIn()
        settings(vm)
        compose.onNodeWithText("Тёмная").performClick()
        compose.onNodeWithText("Настройка темы").performScrollTo().performClick()
        compose.onNodeWithText("Северное море").performClick()
        compose.onNodeWithTag("wallpaper.pair.rose").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(1, palette!!.wallpaper)
        assertEquals(ThemeColorPair.ROSE, palette!!.colorPair)
        assertEquals(ThemeColorPair.ROSE.outgoing("dark"), palette!!.outgoing)
        assertTrue(palette!!.dark)

        compose.onNodeWithTag("settings.textSize").performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        assertEquals(3, TeldalioViewModel(app).state.value.local.textSizeStep)
        assertEquals(1, TeldalioViewModel(app).state.value.local.wallpapers["dark"])
    }

    @Test
    @Config(qualifiers = "h1400dp")
    fun choosingProfilesNarrowsTheChatList() {
        val vm = signedIn()
        val telegram = vm.state.value.profiles.first { it.platform == "tg" }
        settings(vm, "profiles")
        compose.onNodeWithText(telegram.name).performClick()
        compose.onNodeWithText("Сохранить").performClick()
        await("the narrowed list") { telegram.uuid !in vm.state.value.activeIds }
        assertTrue(vm.state.value.rooms.isNotEmpty())
        assertTrue(vm.state.value.rooms.none { it.profile.uuid == telegram.uuid })
        vm.launch { vm.applyProfiles(vm.state.value.activeIds + telegram.uuid) }
        await("the profile back") { telegram.uuid in vm.state.value.activeIds }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StubServer.ensureStarted()
    }
}
