/*
 * Records microphone audio into a new OGG/Opus file in the app's outbox directory and hands it
 * back as a PendingFile. start builds and starts a MediaRecorder, finish stops it and describes
 * the file, and cancel stops, releases and deletes whatever is open. The recorder and file fields
 * are set together only after a successful start and cleared together by finish or cancel, so
 * recording tells whether a session is live. start calls cancel first, so starting again discards
 * any unfinished recording.
 */
package pro.teldalio.android.media

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.UUID
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.data.PendingFile

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    /**
     * Taken from the monotonic clock since boot, so wall-clock changes do not affect it; finish
     * and cancel do not reset it.
     */
    var startedAt: Long = 0
        private set

    val recording: Boolean
        get() = recorder != null

    @Throws(IOException::class)
    fun start() {
        val appContext = context.applicationContext
        val calls = (appContext as? TeldalioApplication)?.calls
        // Refused while a call is active or a web call id is set. If the application is not
        // TeldalioApplication, calls is null and the check passes.
        check(calls?.state?.value == null && calls?.webCallId == null) {
            "Запись голосового недоступна во время звонка"
        }
        cancel()
        val dir = File(context.filesDir, "outbox").also { it.mkdirs() }
        // Контейнер для audio/ogg — именно OGG/Opus, а не MPEG-4 AAC.
        val path = File(dir, "audio_${UUID.randomUUID()}.ogg")
        @Suppress("DEPRECATION")
        val newRecorder = MediaRecorder()
        try {
            newRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.OGG)
                setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                setAudioSamplingRate(48000)
                setAudioChannels(1)
                setAudioEncodingBitRate(32000)
                setOutputFile(path.absolutePath)
                prepare()
                start()
            }
            // The fields are assigned only after start() succeeds, so a failed start leaves
            // recording false.
            recorder = newRecorder
            file = path
            startedAt = SystemClock.elapsedRealtime()
        } catch (e: Throwable) {
            // Any failure during setup releases the recorder and removes the partial file before
            // rethrowing, so the method either fully starts or leaves nothing behind.
            newRecorder.release()
            path.delete()
            throw e
        }
    }

    fun finish(): PendingFile {
        val active = recorder ?: error("Запись не начата")
        val out = file ?: error("Запись недоступна")
        try {
            // MediaRecorder.stop throws when no valid audio was captured, for example when called
            // right after start; that case is reported as too short and the file is deleted.
            active.stop()
        } catch (exception: Throwable) {
            out.delete()
            throw IllegalStateException("Запись слишком короткая. Попробуйте ещё раз", exception)
        } finally {
            active.release()
            recorder = null
            file = null
        }
        if (out.length() <= 0) error("Запись пустая")
        return PendingFile(out.absolutePath, out.name, "audio/ogg", out.length())
    }

    fun cancel() {
        // stop may throw on an empty recording; runCatching swallows it so release and file
        // cleanup still run.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        file?.delete()
        file = null
    }
}
