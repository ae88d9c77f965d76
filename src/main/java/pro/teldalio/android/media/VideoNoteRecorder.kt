/*
 * Records a short front-camera video note with CameraX, exposes its progress as Compose state, and
 * converts the raw clip into a square H.264/AAC file for sending. start binds a preview and a
 * VideoCapture to the lifecycle, takes exclusive transient audio focus and records into a cache
 * file. Recorder events then set recording, preparing, elapsedMs, ready and error. stop ends the
 * recording and, when asked to save, fires onReadyToSend once the clip is ready. prepareFile runs
 * exportSquare into the outbox, and cancel tears everything down for good.
 */
package pro.teldalio.android.media

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Clock
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AssetLoader
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultAssetLoaderFactory
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import pro.teldalio.android.TeldalioApplication
import pro.teldalio.android.data.PendingFile

@SuppressLint("UnsafeOptInUsageError")
class VideoNoteRecorder(private val context: Context) {
    /**
     * COMPATIBLE mode renders through a TextureView, and FILL_CENTER crops the camera frame to
     * fill the view.
     */
    val preview = PreviewView(context).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }

    var recording by mutableStateOf(false)
        private set
    /**
     * Starts true so stop is ignored until the Start event arrives; it is also true while stopping
     * and while prepareFile exports.
     */
    var preparing by mutableStateOf(true)
        private set
    /**
     * Refreshed from every recorder event, e.g. 1_500_000_000 recorded nanoseconds become 1500 ms.
     */
    var elapsedMs by mutableLongStateOf(0)
        private set
    var ready by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Called from the Finalize branch when stop(true) came first, or directly by stop(true) when
     * the clip is already ready; cancel clears it.
     */
    var onReadyToSend: (() -> Unit)? = null

    val previewUri: Uri get() = Uri.fromFile(raw)
    /**
     * A random name keeps clips from separate instances apart in the cache directory.
     */
    private val raw = File(context.cacheDir, "video-note-${UUID.randomUUID()}.mp4")
    private var provider: ProcessCameraProvider? = null
    private var previewUseCase: Preview? = null
    private var capture: VideoCapture<Recorder>? = null
    private var recordingRef: Recording? = null
    private var sendWhenReady = false
    /**
     * Set only by cancel; it stops the focus listener, recorder events and prepareFile from acting
     * on a torn-down instance.
     */
    private var disposed = false
    private var ownsFocus = false
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener {
            // Focus-loss codes are negative. cancel runs first so disposed is set before error and
            // the flags are written.
            if (it < 0 && !disposed) {
                cancel()
                error = "Запись прервана другим приложением"
                preparing = false
                recording = false
            }
        }
        .build()

    fun start(owner: LifecycleOwner) {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // cancel may run before the provider future completes.
            if (disposed) return@addListener
            try {
                // Recording is refused while a native or web call is in progress.
                val app = context.applicationContext as? TeldalioApplication
                // check throws IllegalStateException with the given message, which the catch below
                // turns into error.
                check(app?.calls?.state?.value == null && app?.calls?.webCallId == null) { "Завершите звонок перед записью" }
                check(audioManager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { "Микрофон занят другим приложением" }
                // Focus is marked as owned before the checks that can still fail, so the catch's
                // releaseFocus gives it back and decrements activeRecordings.
                ownsFocus = true
                activeRecordings++
                val cameraProvider = future.get().also { provider = it }
                val selector = CameraSelector.DEFAULT_FRONT_CAMERA
                check(cameraProvider.hasCamera(selector)) { "Фронтальная камера недоступна" }
                val previewUseCase = Preview.Builder().build().apply { setSurfaceProvider(preview.surfaceProvider) }
                this.previewUseCase = previewUseCase
                val recorder = Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(Quality.SD, FallbackStrategy.higherQualityOrLowerThan(Quality.SD)))
                    .build()
                val videoCapture = VideoCapture.withOutput(recorder)
                capture = videoCapture
                // Falls back to ROTATION_0 when the preview is not yet attached to a display.
                videoCapture.targetRotation = preview.display?.rotation ?: android.view.Surface.ROTATION_0
                cameraProvider.bindToLifecycle(owner, selector, previewUseCase, videoCapture)
                // Reaching 60 s or 24 MiB (25,165,824 bytes) finalizes the recording with a limit
                // error, which the Finalize branch treats as success.
                val output = FileOutputOptions.Builder(raw)
                    .setDurationLimitMillis(60_000)
                    .setFileSizeLimit(24L * 1024 * 1024)
                    .build()
                // Events arrive on the main executor, the same thread as the start listener.
                recordingRef = recorder.prepareRecording(context, output).withAudioEnabled().start(ContextCompat.getMainExecutor(context)) { event ->
                    if (disposed) {
                        // After cancel the file may be written only at Finalize, so it is deleted
                        // again here.
                        if (event is VideoRecordEvent.Finalize) raw.delete()
                        return@start
                    }
                    elapsedMs = event.recordingStats.recordedDurationNanos / 1_000_000
                    when (event) {
                        is VideoRecordEvent.Start -> { preparing = false; recording = true }
                        is VideoRecordEvent.Finalize -> {
                            recordingRef = null; recording = false; preparing = false; unbind(); releaseFocus()
                            // Failures other than the two limits are errors; a clean clip under
                            // 500 ms, e.g. 420 ms, is rejected as too short.
                            if (event.hasError() && event.error !in setOf(VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED, VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED)) error = "Не удалось сохранить кружочек. Попробуйте ещё раз."
                            else if (elapsedMs < 500) error = "Запись слишком короткая. Запишите хотя бы полсекунды."
                            else {
                                ready = true
                                if (sendWhenReady) onReadyToSend?.invoke()
                            }
                        }
                    }
                }
            } catch (e: Exception) { error = "Не удалось начать запись: ${e.message}"; preparing = false; unbind(); releaseFocus() }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Ignored while preparing. stop(false) still finalizes the clip and leaves it ready, but does
     * not send.
     */
    fun stop(save: Boolean) {
        if (preparing) return
        sendWhenReady = save
        // preparing stays true until Finalize, which blocks repeated stops.
        if (recording) { preparing = true; recordingRef?.stop() }
        else if (ready && save) onReadyToSend?.invoke()
    }

    suspend fun prepareFile(): PendingFile {
        // Callable only once Finalize marked the clip ready; preparing blocks stop during the
        // export.
        check(ready && !disposed); preparing = true
        val outbox = File(context.filesDir, "outbox").also(File::mkdirs)
        val output = File(outbox, "video-note-${UUID.randomUUID()}.mp4")
        return try {
            exportSquare(context, raw, output)
            val size = output.length()
            // disposed is checked again because cancel can run while the export is suspended; an
            // empty or oversized result fails.
            check(!disposed && size in 1..(24L * 1024 * 1024)) { "Не удалось подготовить кружочек" }
            PendingFile(output.absolutePath, output.name, "video/mp4", size, true)
        } catch (e: Throwable) { output.delete(); throw e } finally { preparing = false }
    }

    private fun unbind() { capture?.let { provider?.unbind(it) }; previewUseCase?.let { provider?.unbind(it) } }
    /**
     * ownsFocus makes this idempotent, so the shared counter drops only once per acquisition.
     */
    private fun releaseFocus() { if (ownsFocus) { ownsFocus = false; activeRecordings--; audioManager.abandonAudioFocusRequest(focus) } }
    /**
     * disposed is set first so recorder events that arrive after close only delete the file.
     */
    fun cancel() { disposed = true; onReadyToSend = null; recordingRef?.close(); recordingRef = null; unbind(); releaseFocus(); raw.delete() }

    companion object {
        /**
         * Counts instances currently holding audio focus; isRecordingAudio is true while any do.
         */
        private var activeRecordings = 0
        val isRecordingAudio get() = activeRecordings > 0

        @SuppressLint("UnsafeOptInUsageError")
        suspend fun exportSquare(context: Context, source: File, destination: File) = suspendCancellableCoroutine<Unit> { cont ->
            val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(source))).setEffects(Effects(emptyList(), listOf(Presentation.createForWidthAndHeight(512, 512, Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP)))).build()
            val assets = DefaultAssetLoaderFactory(context, DefaultDecoderFactory.Builder(context).build(), Clock.DEFAULT, null)
            // Video tracks are forced through decoding with rotation cleared so the square crop stays upright.
            val upright = AssetLoader.Factory { mediaItem, decodeLooper, listener, options ->
                assets.createAssetLoader(mediaItem, decodeLooper, object : AssetLoader.Listener by listener {
                    // Audio tracks pass through unchanged. Video tracks get rotation 0 and accept
                    // only decoded output, so the rotation is never kept as metadata on an
                    // untouched stream.
                    override fun onTrackAdded(format: Format, supportedOutputTypes: Int): Boolean =
                        if (!MimeTypes.isVideo(format.sampleMimeType)) listener.onTrackAdded(format, supportedOutputTypes) else listener.onTrackAdded(format.buildUpon().setRotationDegrees(0).build(), AssetLoader.SUPPORTED_OUTPUT_TYPE_DECODED)
                }, options)
            }
            val transformer = Transformer.Builder(context).setVideoMimeType(MimeTypes.VIDEO_H264).setAudioMimeType(MimeTypes.AUDIO_AAC).setAssetLoaderFactory(upright).addListener(object : Transformer.Listener {
                // isActive guards against resuming a coroutine that was already cancelled.
                override fun onCompleted(composition: Composition, result: ExportResult) { if (cont.isActive) cont.resume(Unit) }
                override fun onError(composition: Composition, result: ExportResult, exception: ExportException) { if (cont.isActive) cont.resumeWithException(exception) }
            }).build()
            // The cancellation handler may run on any thread, so cancel and the partial-file
            // delete are posted to the main looper.
            cont.invokeOnCancellation { Handler(Looper.getMainLooper()).post { transformer.cancel(); destination.delete() } }
            // A synchronous failure from start is delivered as the coroutine's exception.
            try { transformer.start(item, destination.absolutePath) } catch (e: Exception) { if (cont.isActive) cont.resumeWithException(e) }
        }
    }
}
