package pro.teldalio.android.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import pro.teldalio.android.R

/**
 * Sounds played by the app itself while it is in the foreground.
 */
object ForegroundAlerts {
    /**
     * Loops the incoming-call sound at volume (0..1) until the caller stops and releases it.
     */
    fun ringtone(context: Context, volume: Float): MediaPlayer {
        val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val player = checkNotNull(MediaPlayer.create(context, R.raw.incoming_call, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE))
        player.isLooping = true
        player.setVolume(volume, volume)
        player.start()
        return player
    }
}
