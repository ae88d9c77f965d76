/*
 * Drives AudioController under Robolectric with a shadow MediaPlayer. A 64-byte file in the cache
 * is registered with a 4-second length, then played, paused, resumed, sped up and stopped while
 * the main looper is advanced by hand.
 */
package pro.teldalio.android.media

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.Room

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AudioControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun playsALocalFileAndTogglesAndCyclesSpeed() {
        val uri = Uri.fromFile(File(app.cacheDir, "voice.ogg").apply { writeBytes(ByteArray(64)) })
        // The host's decoder: Robolectric's player is told the file's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(4_000, 0))
        val audio = AudioController(app)
        val file = MediaFile(url = uri.toString(), mime = "audio/ogg")
        audio.play(file, Room(Profile("profile-1"), "chat-1", "Анна"))
        // One second of looper time passes, so the position is expected between 0.5 and 1.5
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(audio.playing)
        assertEquals(4_000L, audio.duration)
        assertTrue(audio.position in 500L..1_500L)
        // toggle pauses the playing item.
        audio.toggle()
        assertFalse(audio.playing)
        // Playing the loaded item again resumes it.
        audio.play(file, audio.room!!)
        assertTrue(audio.playing)
        // Three calls step through 1,5× and 2× and return to 1×.
        assertEquals(listOf("1,5×", "2×", "1×"), List(3) { audio.cyclePlaybackSpeed(); audio.playbackSpeed.label })
        audio.stop()
        // stop clears the active item.
        assertEquals(null, audio.active)
    }

}
