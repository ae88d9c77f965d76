package pro.teldalio.android.ui

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The composer's draft field with its emoji picker, reading the shipped emoji-catalog.json. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ComposerEmojiTest {
    private fun roots(view: View): List<RootForTest> =
        listOfNotNull(view as? RootForTest) + ((view as? ViewGroup)?.children?.flatMap { roots(it) }?.toList().orEmpty())

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::tree)

    /**
     * Every composed node of every window, after the pending frames and work have run. The host lays
     * windows out at the screen's size, as a device does for the sheet's full-screen window, and runs
     * each root's pending measure and layout, which a device runs when it draws.
     */
    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val windows = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        val screen = windows.first().resources.displayMetrics
        windows.forEach {
            it.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, screen.widthPixels, screen.heightPixels)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return windows.flatMap(::roots).onEach { it.measureAndLayoutForTest() }.flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun find(what: (SemanticsNode) -> Boolean): SemanticsNode {
        repeat(100) { nodes().firstOrNull(what)?.let { return it }; Thread.sleep(20) }
        error("no such node")
    }

    private fun tagged(tag: String) = find { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun click(node: SemanticsNode) = node.config[SemanticsActions.OnClick].action!!.invoke()

    @Test
    fun emojiFromThePickerLandsInTheDraftAndInRecents() {
        var draft = ""
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            TeldalioTheme("light") {
                var text by remember { mutableStateOf("") }
                GlassComposerInput(text, { text = it; draft = it }, "Сообщение", Modifier, false)
            }
        }
        tagged("chat.composer").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Привет "))
        click(tagged("chat.composer.emoji"))
        click(find { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "😂" && it.config.contains(SemanticsActions.OnClick) })
        nodes()
        assertEquals("Привет 😂", draft)
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<Context>()
        val recents = context.getSharedPreferences("teldalio.composer", Context.MODE_PRIVATE).getString("recent_emojis", "")
        assertTrue(recents!!.contains("😂"))
    }
}
