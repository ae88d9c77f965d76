package pro.teldalio.android.media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pro.teldalio.android.data.MediaFile
import pro.teldalio.android.data.Room

enum class PlaybackSpeed(val value: Float, val label: String) {
    NORMAL(1f, "1×"),
    FAST(1.5f, "1,5×"),
    FASTEST(2f, "2×"),
}

/**
 * The app's one voice and audio player, on MediaPlayer; its state is Compose state for the UI.
 */
class AudioController(private val context: Context) {
    var active by mutableStateOf<MediaFile?>(null)
        private set
    var room by mutableStateOf<Room?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var position by mutableLongStateOf(0L)
        private set
    var duration by mutableLongStateOf(0L)
        private set
    var playbackSpeed by mutableStateOf(PlaybackSpeed.NORMAL)
        private set
    private var player: MediaPlayer? = null
    private var prepared = false
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            player?.takeIf { prepared }?.let { position = it.currentPosition.toLong() }
            if (playing) handler.postDelayed(this, 250)
        }
    }

    fun play(file: MediaFile, room: Room) {
        // The loaded item is paused or resumed; a failed one is loaded again.
        if (file.url == active?.url && player != null) return toggle()
        stop()
        active = file
        this.room = room
        val next = MediaPlayer()
        player = next
        next.setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
        )
        next.setOnPreparedListener { prepared = true; duration = it.duration.toLong(); resume() }
        next.setOnCompletionListener { handler.removeCallbacks(tick); playing = false; position = 0L; it.seekTo(0) }
        next.setOnErrorListener { _, _, _ -> fail(); true }
        runCatching { next.setDataSource(context, Uri.parse(file.url)); next.prepareAsync() }.onFailure { fail() }
    }

    fun pause() {
        val current = player ?: return
        if (!playing) return
        current.pause()
        playing = false
        position = current.currentPosition.toLong()
        handler.removeCallbacks(tick)
    }

    fun toggle() = if (playing) pause() else resume()

    fun stop() {
        handler.removeCallbacks(tick)
        player?.release()
        player = null
        prepared = false
        active = null
        room = null
        playing = false
        error = null
        position = 0L
        duration = 0L
    }

    /**
     * fraction is the share of the duration, 0..1.
     */
    fun seek(fraction: Float) {
        val current = player?.takeIf { prepared } ?: return
        val target = (fraction.coerceIn(0f, 1f) * duration).toLong()
        current.seekTo(target.toInt())
        position = target
    }

    fun cyclePlaybackSpeed() {
        playbackSpeed = PlaybackSpeed.entries[(playbackSpeed.ordinal + 1) % PlaybackSpeed.entries.size]
        // A speed set while paused would start playback, so a paused player takes it on resume.
        if (playing) applySpeed()
    }

    private fun resume() {
        val current = player?.takeIf { prepared } ?: return
        current.start()
        applySpeed()
        playing = true
        error = null
        handler.post(tick)
    }

    private fun applySpeed() {
        player?.playbackParams = PlaybackParams().setSpeed(playbackSpeed.value)
    }

    /**
     * The failed item stays active, so its row can offer to load it again.
     */
    private fun fail() {
        handler.removeCallbacks(tick)
        player?.release()
        player = null
        prepared = false
        playing = false
        error = "Не удалось воспроизвести аудио"
    }
}
