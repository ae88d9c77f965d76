package pro.teldalio.android.ui

import android.graphics.SurfaceTexture
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.mediacache.alphavideo.AlphaVideoView
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import pro.teldalio.android.AppRule
import pro.teldalio.android.AppStart
import pro.teldalio.android.await
import pro.teldalio.android.release
import pro.teldalio.android.signIn
import pro.teldalio.android.viewModel

/** From MainActivity: a contact's WebM sticker in a chat plays through dev.mediacache, with its alpha. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = AppStart.SCREEN)
class StickerPreviewTest {
    @get:Rule val rule: AppRule = AppStart.appRule()

    @After fun release() = rule.release()

    private fun View.player(): AlphaVideoView? =
        this as? AlphaVideoView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.player() }

    @Test
    fun aContactsStickerPlaysItsFramesWithAlpha() {
        rule.signIn(AppStart.DEMO_EMAIL, AppStart.DEMO_PASSWORD)
        val room = rule.activity.viewModel().state.value.rooms.first { it.name == "Мария К." }
        rule.onNodeWithTag("chatList.room.${room.key}").performClick()
        rule.waitUntil(20_000) { rule.activity.window.decorView.player() != null }
        val view = rule.activity.window.decorView.player()!!
        // The host's part: Android hands a shown TextureView its SurfaceTexture, Robolectric never does.
        rule.runOnUiThread { view.onSurfaceTextureAvailable(SurfaceTexture(0), 32, 24) }
        fun <T> field(name: String) = AlphaVideoView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view) as T
        // The renderer sizes its textures once it has uploaded a frame's four planes.
        await("a frame drawn") { field<Int>("currentWidth") == 32 && view.isPlaying }
        // The sticker's left half is opaque, its right half clear (row 12 of the alpha plane).
        val alpha = field<ByteBuffer>("pendingA").let { a -> listOf(4, 28).map { a.get(12 * 32 + it).toInt() and 0xff } }
        assertTrue(alpha.toString(), alpha[0] > 240 && alpha[1] < 15)
    }
}
