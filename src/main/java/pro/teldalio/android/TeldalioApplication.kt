/*
 * Creates the call and push components lazily and initializes both when the process starts. Also
 * acts as Coil's app-wide image loader factory, which adds SVG, ImageDecoder and video-frame
 * decoders and turns crossfade off.
 */
package pro.teldalio.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.decode.VideoFrameDecoder
import pro.teldalio.android.calls.CallController
import pro.teldalio.android.data.SavedSession
import pro.teldalio.android.push.PushRepository

class TeldalioApplication : Application(), ImageLoaderFactory {
    internal var runtimeSession: Pair<SavedSession, Boolean>? = null
    val calls by lazy { CallController(this) }
    val push by lazy { PushRepository(this) }

    override fun onCreate() {
        super.onCreate()
        // Initializing here forces both lazy properties to be created on the main thread during
        // application start.
        calls.initialize()
        push.initialize()
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components { add(SvgDecoder.Factory()); add(ImageDecoderDecoder.Factory()); add(VideoFrameDecoder.Factory()) }
        .crossfade(false)
        .build()
}
