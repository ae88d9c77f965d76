package dev.mediacache.alphavideo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Alpha-channel WebM video player TextureView.
 *
 * Sources with colour and alpha as separate bitstreams decode through a
 * MediaCodec decoder pair and are composited from OES textures; other sources
 * decode in the native software player and render as four YUVA planes.
 * Both paths draw premultiplied alpha with OpenGL ES.
 *
 * Two data sources:
 *
 *   src: an http(s) URL or a local path. URLs are opened as a SourceReader;
 *     without the range-source add-on they are downloaded whole.
 *
 *   dataSource: a source registered with RangeDataSources by the app, opened
 *     as a SourceReader. It needs the range-source add-on.
 */
public class AlphaVideoView extends TextureView implements
        TextureView.SurfaceTextureListener,
        WebMAlphaPlayerNative.PlayerListener {

    private static final String TAG = "AlphaVideoView";

    /** Callback interface for player events */
    public interface PlayerCallback {
        void onLoad(int totalFrames, int width, int height, String decoderName);
        void onError(String message, String code);
        void onEnd();
        void onPreloadComplete(int totalFrames, double totalTimeMs);
    }

    /** Error code: the source has bitstreams no decoder can handle. */
    public static final String ERROR_NO_DECODER = "NO_DECODER";

    /** Error code: dataSource needs the range-source add-on, which the app doesn't include. */
    public static final String ERROR_NO_SOURCE_MODULE = "NO_SOURCE_MODULE";

    // Player mode: "stream" (default) holds at most streamPrefetchAhead frames in
    // memory (bounded by cacheSize) and decodes sequentially; "preload" decodes
    // every frame up-front. "streamAndPreload" also decodes up-front.
    public static final String MODE_STREAM = "stream";
    public static final String MODE_PRELOAD = "preload";
    public static final String MODE_STREAM_AND_PRELOAD = "streamAndPreload";

    /** Which decoders to use for dual-stream sources. Default AUTO: MediaCodec hardware, then MediaCodec software, then the software decoder. */
    public static final String DECODER_AUTO = "auto";

    /** Which decoders to use for dual-stream sources. Any MediaCodec decoders, else an error. */
    public static final String DECODER_MEDIACODEC = "mediacodec";

    /** Which decoders to use for dual-stream sources. MediaCodec hardware decoders only, else an error. */
    public static final String DECODER_MEDIACODEC_HW = "mediacodec-hw";

    /** Which decoders to use for dual-stream sources. MediaCodec software decoders only, else an error. */
    public static final String DECODER_MEDIACODEC_SW = "mediacodec-sw";

    /** Which decoders to use for dual-stream sources. Never MediaCodec: the software decoder only. */
    public static final String DECODER_SOFTWARE = "software";

    /**
     * Where a SourceReader keeps a source: DISK, MEMORY or NONE.
     * Default AUTO: DISK for src, NONE for dataSource.
     */
    public static final String STORAGE_AUTO = "auto";

    public static final String STORAGE_DISK = "disk";

    public static final String STORAGE_MEMORY = "memory";

    public static final String STORAGE_NONE = "none";

    /** The store name; for DISK, the directory under the cache dir. */
    private static final String STORE_NAME = "alpha-video";

    /** The default storage cap. */
    public static final long DEFAULT_MAX_STORAGE_BYTES = 512L * 1024 * 1024;

    // Whether we've warned that src URLs are downloaded whole, without range
    // requests or caching, because the add-on is missing.
    private static final AtomicBoolean warnedWithoutAddOn = new AtomicBoolean(false);

    // Opens and probes sources off the main thread
    private static final ExecutorService probeExecutor =
            Executors.newCachedThreadPool(r -> {
                // Daemon threads, so a probe still running does not keep the process alive.
                Thread t = new Thread(r, "WebMProbe"); t.setDaemon(true); return t;
            });

    // Native player reference
    private volatile long playerId = 0;

    // Race condition guards: Two-phase release pattern
    // Soft release: cleanup without destroying player (for temporary view detachment)
    // Full release: destroy player and cleanup EGL (for component unmount)
    private volatile boolean isReleased = false;
    // Whether the current source plays through bufferedPlayer
    private volatile boolean isDualStreamMode = false;

    // Dual-stream mode player
    private BufferedDualStreamPlayer bufferedPlayer;

    private PlayerCallback callback;

    // EGL state
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private EGLConfig eglConfig;
    private int glesVersion;

    // OpenGL resources - Common
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;
    private int programId;
    private FloatBuffer vertexBuffer;

    // OpenGL textures - Single stream mode (Y, U, V, A)
    private int yTextureId;
    private int uTextureId;
    private int vTextureId;
    private int aTextureId;
    private int currentWidth;
    private int currentHeight;

    // YUV to RGB conversion matrix for the single-stream shader
    private volatile float[] yuvToRgb = new float[]{
        1.164384f,  1.164384f,  1.164384f, 0.0f,
        0.0f,      -0.391762f,  2.017232f, 0.0f,
        1.596027f, -0.812968f,  0.0f,      0.0f,
        -0.874202f,  0.531668f, -1.085631f, 1.0f
    };

    // ========== Dual-stream mode: Texture rendering pipeline ==========
    // The raw YUV shader (yuvOesProgramId) is used when GL_EXT_YUV_target links;
    // the OES shader (oesProgramId) is the fallback

    private int yuvOesProgramId;    // Raw YUV OES shader, 0 when unavailable
    private int oesProgramId;
    private FloatBuffer oesVertexBuffer;
    private final float[] colorTransformMatrix = new float[16];
    private final float[] alphaTransformMatrix = new float[16];

    // Frame data for YUVA rendering
    private volatile ByteBuffer pendingY;
    private volatile ByteBuffer pendingU;
    private volatile ByteBuffer pendingV;
    private volatile ByteBuffer pendingA;
    private ByteBuffer reuseY, reuseU, reuseV, reuseA;
    private volatile int pendingWidth;
    private volatile int pendingHeight;

    // State management - wait for all signals before rendering
    private final AtomicBoolean surfaceAvailable = new AtomicBoolean(false);  // TextureView signal
    private boolean glReady = false;
    private final Object frameDataLock = new Object();
    private volatile boolean hasNewFrame = false;

    // Configuration
    private boolean verbose = false;

    // Playback state
    private boolean autoPlay = true;
    private boolean paused = false;
    private boolean loop = true;
    private double playbackSpeed = 1.0;  // 1.0 = normal, 0.5 = half speed, 2.0 = double speed

    // Decoder configuration
    private int decodeThreads = 2;
    private int cacheSize = 90;
    private String mode = MODE_STREAM;
    private String decoder = DECODER_AUTO;
    private int streamPrefetchAhead = 8;  // Frames to decode ahead in stream mode
    private boolean useDecodeQueue = true;  // Queue non-stream loads on the global decode queue

    // Render throttling - at most one render request pending at a time
    private final AtomicBoolean renderPending = new AtomicBoolean(false);

    // Single-thread GL render executor - serializes all EGL/GL calls from a dedicated thread
    private ExecutorService renderThread;

    // Single-thread native load executor - serializes native load calls
    private final Object nativeLoadLock = new Object();
    private ExecutorService nativeLoadExecutor;
    private Future<?> currentLoadTask;
    private volatile Future<?> softReleaseTask;
    // Claimed once by either the current load task when it starts or the canceller
    private AtomicBoolean currentLoadClaim;
    // Whether the latest load was queued on the global decode queue
    private boolean currentLoadUsedGlobalQueue;

    // Global decode queue - processes load requests for ALL player instances sequentially
    private static final Object globalDecodeQueueLock = new Object();
    private static ExecutorService globalDecodeQueue;
    private static int globalDecodeQueueRefCount = 0;

    // The last src set: a URL or a local path
    private String sourceUri = null;

    // Explicit cache key for a src source; the URL is used when unset
    private String cacheKey = null;

    // Headers for src requests
    private Map<String, String> headers = Collections.emptyMap();

    // dataSource names a data source registered (RangeDataSources.register) by
    // the app rather than fetched over HTTP.
    private String dataSource = null;

    // where a SourceReader keeps the source
    private String storage = STORAGE_AUTO;

    private long maxStorageBytes = DEFAULT_MAX_STORAGE_BYTES;

    // What plays, resolved from src or dataSource
    private String localSource = null;

    // The reader behind localSource, when there is one, shared with the
    // dual-stream player instead of re-fetching.
    private SourceReader reader = null;

    // Load generation. Loads are async, so every change supersedes the load
    // in flight, and a stale result is dropped when it lands.
    private int sourceGeneration = 0;

    public AlphaVideoView(Context context) {
        super(context);
        init();
    }

    public AlphaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
        // Important for transparency
        setOpaque(false);

        logV("TextureView initialized (player creation deferred)");
    }

    /**
     * Create the native player with current settings.
     * This is called lazily when a single-stream source is loaded.
     */
    private void initializePlayer() {
        if (playerId != 0) {
            logV("Player already initialized: " + playerId);
            return;
        }

        // Create render thread if needed
        if (renderThread == null || renderThread.isShutdown()) {
            renderThread = createRenderThread();
        }

        // Create load executor if needed
        if (nativeLoadExecutor == null || nativeLoadExecutor.isShutdown()) {
            nativeLoadExecutor = createLoadExecutor();
        }

        // Create native player
        // preloadAllFrames is controlled by mode: "stream" = less memory, "preload" = all frames in memory
        boolean preloadAllFrames = !MODE_STREAM.equals(mode);
        logV("Creating player with mode=" + mode + ", preloadAllFrames=" + preloadAllFrames + ", streamPrefetchAhead=" + streamPrefetchAhead);
        // Mode, loop, speed, thread count and cache size are fixed when the native player is
        // created; a later setMode takes effect only when a new player is created.
        playerId = WebMAlphaPlayerNative.nativeCreate(decodeThreads, cacheSize, preloadAllFrames, loop, playbackSpeed, mode, streamPrefetchAhead);
        WebMAlphaPlayerNative.nativeSetListener(playerId, this);
        WebMAlphaPlayerNative.nativeSetVerbose(playerId, verbose);
        // A freshly created player clears any earlier release.
        isReleased = false;

        logV("Created TextureView player: " + playerId + ", " + WebMAlphaPlayerNative.nativeGetLibraryVersions());
    }

    private ExecutorService createRenderThread() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WebMGLRender");
            t.setPriority(Thread.MAX_PRIORITY); // Highest priority for smooth video rendering
            return t;
        });
    }

    private ExecutorService createLoadExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WebMAlphaNativeLoad");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
    }

    /**
     * Report an error via logcat and the callback.
     */
    private void reportError(String message) {
        reportError(message, null);
    }

    private void reportError(String message, String code) {
        Log.e(TAG, message);
        // After release, errors are still logged but no longer sent to the callback.
        if (callback != null && !isReleased) {
            callback.onError(message, code);
        }
    }

    private void logV(String msg) {
        if (verbose) {
            Log.i(TAG, msg);
        }
    }

    // ========== Public Configuration ==========

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setPlaybackSpeed(double speed) {
        // Speeds of 0.01 or below, zero and negative included, become 0.01.
        this.playbackSpeed = speed > 0.01 ? speed : 0.01; // Minimum 0.01
        // Update playback speed if player is active
        if (isDualStreamMode && bufferedPlayer != null) {
            bufferedPlayer.setPlaybackSpeed(playbackSpeed);
        } else if (playerId != 0 && !isReleased) {
            WebMAlphaPlayerNative.nativeSetPlaybackSpeed(playerId, playbackSpeed);
        }
    }

    /**
     * Set player mode: "stream" (default) holds at most streamPrefetchAhead
     * frames in memory (bounded by cacheSize) and decodes sequentially.
     * "preload" decodes all frames up front. "streamAndPreload" also decodes
     * up front. Calls with anything else fall back to "stream".
     */
    public void setMode(String mode) {
        String oldMode = this.mode;
        if (MODE_PRELOAD.equals(mode) || MODE_STREAM_AND_PRELOAD.equals(mode)) {
            this.mode = mode;
        } else {
            this.mode = MODE_STREAM;
        }
        logV("setMode called: " + oldMode + " -> " + this.mode + " (playerId=" + playerId + ")");
        // Note: mode takes effect on next player create/destroy-recreate cycle
    }

    /**
     * Set the frame decoder. DECODER_AUTO (default, the plain "auto") tries
     * MediaCodec hardware, then MediaCodec software, then the software decoder,
     * but only for sources with colour and alpha as separate VP8, VP9 or AV1
     * bitstreams; other sources always use the software decoder. The
     * "mediacodec" values require those bitstreams and error without the right
     * MediaCodec decoders, and "software" never uses MediaCodec.
     */
    public void setDecoder(String decoder) {
        switch (decoder == null ? DECODER_AUTO : decoder) {
            case DECODER_MEDIACODEC:
            case DECODER_MEDIACODEC_HW:
            case DECODER_MEDIACODEC_SW:
            case DECODER_SOFTWARE:
                this.decoder = decoder;
                break;
            default:
                this.decoder = DECODER_AUTO; // DECODER_AUTO or anything unrecognised
                break;
        }
    }

    /**
     * Set whether to use stream mode (backward compatibility).
     * @param stream true for MODE_STREAM, false for MODE_PRELOAD
     */
    public void setStream(boolean stream) {
        this.mode = stream ? MODE_STREAM : MODE_PRELOAD;
    }

    /**
     * Set how many frames to decode ahead in stream mode.
     * Larger values = smoother playback but more memory usage.
     * Only applicable in stream mode.
     * @param frames Number of frames to decode ahead (default 8)
     */
    public void setStreamPrefetchAhead(int frames) {
        // Zero or negative falls back to the default of 8.
        this.streamPrefetchAhead = frames > 0 ? frames : 8;
    }

    /**
     * Set whether to use the global decode queue.
     * When enabled (default), loads from all players are queued globally and
     * processed sequentially; when disabled, each player uses its own load executor.
     * Not applicable in stream mode, which always uses the player's own executor.
     * @param useDecodeQueue true to use global decode queue (default), false for per-instance
     */
    public void setUseDecodeQueue(boolean useDecodeQueue) {
        this.useDecodeQueue = useDecodeQueue;
    }

    /**
     * Enable or disable verbose logging for this player instance.
     * When enabled, outputs detailed runtime logs for debugging.
     * @param verbose true to enable verbose logging for this instance only
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;

        // Propagate to BufferedDualStreamPlayer
        if (bufferedPlayer != null) {
            bufferedPlayer.setVerbose(verbose);
        }

        // Also propagate to native player
        if (playerId != 0 && !isReleased) {
            WebMAlphaPlayerNative.nativeSetVerbose(playerId, verbose);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            pause();
        } else if (autoPlay) {
            play();
        }
    }

    // ========== Source ==========

    /**
     * Set an explicit cache key for a src source, decoupling the stored identity
     * from the URL.
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /** Headers for source requests. */
    public void setHeaders(Map<String, String> headers) {
        // A copy is stored, in the caller's order, so later changes to the caller's map have no
        // effect; null and empty both mean no headers.
        this.headers = headers == null || headers.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }

    /** The data source to play: one registered from RangeDataSources on the app side. */
    public void setDataSource(String name) {
        // An empty name counts as none, and src is used instead.
        this.dataSource = name == null || name.isEmpty() ? null : name;
    }

    /** Where a SourceReader keeps a source: DISK, MEMORY or NONE. */
    public void setStorage(String storage) {
        switch (storage == null ? STORAGE_AUTO : storage) {
            case STORAGE_DISK:
            case STORAGE_MEMORY:
            case STORAGE_NONE:
                this.storage = storage;
                break;
            default:
                this.storage = STORAGE_AUTO;
                break;
        }
    }

    /** The storage byte cap. */
    public void setMaxStorageBytes(long bytes) {
        // Zero or negative restores the default cap of 512 MiB.
        this.maxStorageBytes = bytes > 0 ? bytes : DEFAULT_MAX_STORAGE_BYTES;
    }

    /** Set the WebM source: an http(s):// URL or a local file path. */
    public void setSource(String source) {
        // Every source change bumps the generation; async results tagged with an older one are
        // dropped when they land.
        final int generation = ++sourceGeneration;
        this.sourceUri = source;
        this.localSource = null;
        closeReader();

        // Resolve on a later main-thread pass; a newer setSource supersedes this one
        post(() -> {
            if (generation == sourceGeneration) {
                resolveSource(source, generation);
            }
        });
    }

    private static boolean isRemote(String source) {
        return source.startsWith("https://") || source.startsWith("http://");
    }

    /**
     * Resolve a source into something to play: local paths load directly;
     * URLs and dataSources are opened as a SourceReader off the main thread.
     */
    private void resolveSource(final String source, final int gen) {
        final boolean appSource = dataSource != null;
        if (!appSource && !isRemote(source)) {
            localSource = source;
            loadLocalSource();
            return;
        }

        // An empty cacheKey counts as unset, and the src string becomes the key.
        final String key = cacheKey != null && !cacheKey.isEmpty() ? cacheKey : source;
        // Headers are captured now; a later setHeaders does not affect this open.
        final Map<String, String> requestHeaders = headers;

        if (!RangeSourceLink.available()) {
            if (appSource) {
                // dataSource needs the add-on and has no fallback
                reportError("The data source \"" + dataSource
                        + "\" needs the range-source add-on (dev.mediacache:range-source;"
                        + " for React Native, react-native-range-source), which the app"
                        + " doesn't include", ERROR_NO_SOURCE_MODULE);
                return;
            }

            // A URL without the add-on is just downloaded whole
            warnWithoutAddOn();
        }

        // create returns null when no data source is registered under that name.
        final Fetcher source_ = appSource ? AppDataSource.create(dataSource) : new HttpFetcher();
        if (source_ == null) {
            reportError("No data source is registered as \"" + dataSource + "\""
                    + " (RangeDataSources.register)");
            return;
        }

        final SourceReader.Storage readerStorage = storageFor(appSource);
        // DISK stores under the app cache dir; the other storage kinds get only the store name.
        final String storeDir = readerStorage == SourceReader.Storage.DISK
                ? new File(getContext().getCacheDir(), STORE_NAME).getPath() : STORE_NAME;
        final String cacheDir = getContext().getCacheDir().getPath();
        // Only "preload" fetches the whole source up front; "streamAndPreload" does not.
        final boolean preload = MODE_PRELOAD.equals(mode);
        final long maxBytes = maxStorageBytes;
        probeExecutor.execute(() -> {
            SourceReader opened = null;
            String error = null;
            try {
                opened = SourceReader.open(source_, Uri.parse(source), requestHeaders,
                        readerStorage, storeDir, key, maxBytes, cacheDir);
                // Preload fetches the whole source before playing
                if (preload) {
                    opened.fetchAll();
                }
            } catch (IOException e) {
                error = e.getMessage();
                // A reader opened before the failure is closed, so a failed fetchAll leaves
                // nothing open.
                if (opened != null) {
                    opened.close();
                }
                opened = null;
            }

            final SourceReader result = opened;
            final String failure = error;
            post(() -> {
                // A newer setSource, loadFromBytes or release bumped the generation while this
                // open ran; nothing else holds the reader, so it is closed here.
                if (gen != sourceGeneration) {
                    if (result != null) {
                        result.close();
                    }
                    return;
                }

                if (result == null) {
                    reportError("Loading " + source + " failed: " + failure);
                    return;
                }

                // The view owns the reader from here on; closeReader closes it on the next source
                // change or release.
                reader = result;
                localSource = source;
                loadLocalSource();
            });
        });
    }

    private SourceReader.Storage storageFor(boolean appSource) {
        switch (storage) {
            case STORAGE_DISK:
                return SourceReader.Storage.DISK;
            case STORAGE_MEMORY:
                return SourceReader.Storage.MEMORY;
            case STORAGE_NONE:
                return SourceReader.Storage.NONE;
            default: // AUTO
                return appSource ? SourceReader.Storage.NONE : SourceReader.Storage.DISK;
        }
    }

    private void warnWithoutAddOn() {
        if (warnedWithoutAddOn.compareAndSet(false, true)) {
            Log.w(TAG, "range-source isn't installed (dev.mediacache:range-source; for"
                    + " React Native, npm i react-native-range-source): URLs are downloaded"
                    + " whole for each play, without range requests, storage, maxStorageBytes"
                    + " or cacheKey");
        }
    }

    private void closeReader() {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /** Load the last source resolveSource produced -- once the surface is ready. */
    private void loadLocalSource() {
        final String source = localSource;
        if (source == null) {
            return;
        }
        // onSurfaceTextureAvailable calls this again once GL is ready.
        if (!glReady) {
            // Re-applied once the GL thread comes up
            logV("Deferring load until the surface is ready: " + source);
            return;
        }

        // A reader is probed off the main thread; a local path is probed here
        // through its file descriptor.
        if (reader != null) {
            probeReader(source, reader);
            return;
        }

        final WebMSource resolved;
        final int[] colorAlpha;
        try {
            resolved = WebMSource.parse(source);
            // The descriptor is closed once the probe returns, so the fd is valid only during the
            // native call.
            try (AssetFileDescriptor afd = resolved.open(getContext())) {
                colorAlpha = BufferedDualStreamPlayer.nativeColorAlphaTracks(
                        afd.getParcelFileDescriptor().getFd(),
                        afd.getStartOffset(), afd.getLength());
            }
        } catch (IOException | IllegalArgumentException e) {
            reportError(e.getMessage());
            return;
        }
        loadProbedSource(resolved, colorAlpha);
    }

    /**
     * Probe a reader's bytes for colour and alpha tracks off the main thread.
     * The reference is held only for the probe's duration, and the result is
     * applied on the main thread only if setSource hasn't moved on.
     */
    private void probeReader(final String source, final SourceReader first) {
        final int gen = sourceGeneration;
        // The reference keeps the reader's data alive for the probe; 0 means it could not be
        // retained, and the probe is skipped.
        final long ref = first.retain();
        if (ref == 0) {
            return;
        }
        probeExecutor.execute(() -> {
            final int[] colorAlpha;
            try {
                colorAlpha = BufferedDualStreamPlayer.nativeColorAlphaTracksReader(ref);
            } finally {
                // Released in finally so the reference is dropped even if the native probe throws.
                SourceReader.release(ref);
            }
            post(() -> {
                // Applies only if the source is unchanged, the same reader is still current, the
                // view is not released and GL is ready; otherwise the probe result is dropped.
                if (gen == sourceGeneration && first == reader && !isReleased && glReady) {
                    loadProbedSource(WebMSource.reader(source, first), colorAlpha);
                }
            });
        });
    }

    private void loadProbedSource(WebMSource resolved, int[] colorAlpha) {
        logV("Source " + resolved + " isDualStream=" + (colorAlpha != null) + " decoder=" + decoder);

        // Matches the three "mediacodec" values; "auto" and "software" do not match.
        boolean explicitMediaCodec = decoder.startsWith("mediacodec");
        // Cleared for each source so a NO_DECODER error from this source is not prefixed with the
        // reason recorded for an earlier one.
        softwareFallbackReason = null;

        if (colorAlpha == null) {
            // Without separate colour and alpha bitstreams the source decodes in
            // software; the mediacodec values must find real MediaCodec decoders.
            if (explicitMediaCodec) {
                reportError("decoder \"" + decoder + "\" needs colour and alpha as separate"
                        + " VP8, VP9 or AV1 bitstreams, and " + resolved + " has none");
            } else {
                loadSingleStream(resolved);
            }
            return;
        }

        // "software" plays dual-stream sources in the software player too, and reserves no
        // decoders.
        if (DECODER_SOFTWARE.equals(decoder)) {
            loadSingleStream(resolved);
            return;
        }

        if (bufferedPlayer != null) {
            // Free the previous player's decoders before reserving new ones
            bufferedPlayer.unload();
            bufferedPlayer = null;
        }

        // Reserve a colour and alpha decoder pair; reserve returns null when
        // no fitting decoders are free.
        String[] decoders = null;
        switch (decoder) {
            case DECODER_MEDIACODEC_HW:
                // Hardware decoders or an error
                decoders = MediaCodecDecoders.reserve(colorAlpha, MediaCodecDecoders.Kind.HARDWARE);
                break;
            case DECODER_MEDIACODEC:
                // Whatever MediaCodec has
                decoders = MediaCodecDecoders.reserve(colorAlpha, MediaCodecDecoders.Kind.ANY);
                break;
            case DECODER_MEDIACODEC_SW:
                decoders = MediaCodecDecoders.reserve(colorAlpha, MediaCodecDecoders.Kind.SOFTWARE);
                break;
            default: // DECODER_AUTO and anything unrecognised
                // Prefer the hardware decoders, then MediaCodec software ones.
                // Only when neither is free does the software decoder take the source.
                decoders = MediaCodecDecoders.reserve(colorAlpha, MediaCodecDecoders.Kind.HARDWARE);
                if (decoders == null) {
                    decoders = MediaCodecDecoders.reserve(colorAlpha, MediaCodecDecoders.Kind.SOFTWARE);
                }
                if (decoders == null) {
                    logV("No MediaCodec decoders free that list the profiles; decoding in software");
                    softwareFallbackReason = "No MediaCodec decoders free that list the profiles of " + resolved;
                    loadSingleStream(resolved);
                    return;
                }
                break;
        }
        // Only the explicit mediacodec values reach here with null, because auto has already
        // returned through the software path.
        if (decoders == null) {
            reportError("No MediaCodec decoders free that list the profiles of " + resolved
                    + " (decoder \"" + decoder + "\")");
            return;
        }

        loadDualStream(resolved, decoders);
    }

    private void loadDualStream(final WebMSource source, final String[] decoderNames) {
        logV("Loading dual-stream source with direct OES pipeline: " + source);
        // The mode flips before the render thread has built bufferedPlayer; in that gap the
        // playback methods find bufferedPlayer null and playerId 0, so they do nothing.
        isDualStreamMode = true;

        // The dual-stream player replaces any software player
        if (playerId != 0) {
            WebMAlphaPlayerNative.nativeDestroy(playerId);
            playerId = 0;
        }
        if (bufferedPlayer != null) {
            bufferedPlayer.unload();
            bufferedPlayer = null;
        }

        // Build and load the player on the render thread
        renderThread.execute(() -> {
            // The decoders were reserved on the main thread before this task was queued; with no
            // player to own them after a release they are handed back here.
            if (isReleased) {
                MediaCodecDecoders.release(decoderNames);
                return;
            }

            bufferedPlayer = new BufferedDualStreamPlayer();
            bufferedPlayer.useDecoders(decoderNames);
            bufferedPlayer.setLoop(loop);
            bufferedPlayer.setVerbose(verbose);
            bufferedPlayer.setPlaybackSpeed(playbackSpeed);
            // GL work from the dual-stream player runs on this view's render thread, the thread
            // that owns the EGL context; tasks are dropped once that thread is shut down.
            bufferedPlayer.setGLExecutor(task -> {
                if (renderThread != null && !renderThread.isShutdown()) {
                    renderThread.execute(task);
                }
            });
            bufferedPlayer.setEventCallback(new BufferedDualStreamPlayer.EventCallback() {
                @Override
                public void onLoaded(int totalFrames, int width, int height, double fps, double duration) {
                    logV("Dual-stream loaded (OES): " + totalFrames + " frames, " + width + "x" + height
                            + " @ " + String.format("%.1f", fps) + " fps");
                    post(() -> {
                        if (callback != null && !isReleased) {
                            callback.onLoad(totalFrames, width, height, MediaCodecDecoders.describe(decoderNames));
                        }
                        // The player can be unloaded between the load event and this main-thread
                        // pass, hence the null check.
                        if (autoPlay && !paused && bufferedPlayer != null) {
                            bufferedPlayer.play();
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    post(() -> reportError(error));
                }

                @Override
                public void onLooped() {
                    logV("Dual-stream player looped");
                }

                @Override
                public void onEnded() {
                    post(() -> {
                        if (callback != null && !isReleased) {
                            callback.onEnd();
                        }
                    });
                }
            });
            bufferedPlayer.setRenderCallback(frameIndex -> {
                if (isReleased) return;
                requestRender();
            });

            boolean loaded;
            if (source.reader() != null) {
                loaded = bufferedPlayer.loadFromReader(source.reader());
            } else {
                try (AssetFileDescriptor afd = source.open(getContext())) {
                    loaded = bufferedPlayer.loadFromFd(afd.getParcelFileDescriptor().getFd(),
                            afd.getStartOffset(), afd.getLength());
                } catch (IOException e) {
                    loaded = false;
                }
            }
            if (!loaded) {
                post(() -> reportError("Failed to load dual-stream video " + source));
            }
        });
    }

    private void loadSingleStream(final WebMSource source) {
        logV("Loading single-stream source with software decoder: " + source);
        isDualStreamMode = false;

        if (bufferedPlayer != null) {
            bufferedPlayer.unload();
            bufferedPlayer = null;
        }

        // The native player is created lazily, on the first single-stream load.
        if (playerId == 0 && !isReleased) {
            initializePlayer();
        }

        if (isReleased || playerId == 0) {
            Log.w(TAG, "Cannot load - player not initialized");
            return;
        }

        final Context context = getContext();
        enqueueNativeLoad(() -> {
            SourceReader sourceReader = source.reader();
            if (sourceReader != null) {
                // A 0 reference means the reader could not be retained; the load reports false and
                // nothing is loaded.
                long ref = sourceReader.retain();
                if (ref == 0) {
                    return false;
                }
                try {
                    return WebMAlphaPlayerNative.nativeLoadFromReader(playerId, ref);
                } finally {
                    SourceReader.release(ref);
                }
            }
            try (AssetFileDescriptor afd = source.open(context)) {
                return WebMAlphaPlayerNative.nativeLoadFromFd(playerId, afd.getParcelFileDescriptor().getFd(),
                        afd.getStartOffset(), afd.getLength());
            }
        });
    }

    // ========== Playback Controls ==========

    /**
     * Load a WebM from a byte array into the software player.
     */
    public void loadFromBytes(byte[] bytes) {
        // Bumping the generation drops any resolve or probe still in flight for the previous
        // source.
        sourceGeneration++;
        sourceUri = null;
        localSource = null;
        closeReader();

        // No native player is created here; one must exist from an earlier single-stream load.
        if (isReleased || playerId == 0) {
            Log.w(TAG, "Cannot load from bytes before player is initialized");
            return;
        }

        enqueueNativeLoad(() -> WebMAlphaPlayerNative.nativeLoadFromBytes(playerId, bytes));
    }

    public void play() {
        if (isReleased) return;
        if (isDualStreamMode && bufferedPlayer != null) {
            bufferedPlayer.play();
        } else if (playerId != 0) {
            WebMAlphaPlayerNative.nativePlay(playerId);
        }
    }

    public void pause() {
        if (isReleased) return;
        if (isDualStreamMode && bufferedPlayer != null) {
            bufferedPlayer.pause();
        } else if (playerId != 0) {
            WebMAlphaPlayerNative.nativePause(playerId);
        }
    }

    public void stop() {
        if (isReleased) return;
        if (isDualStreamMode && bufferedPlayer != null) {
            bufferedPlayer.stop();
        } else if (playerId != 0) {
            WebMAlphaPlayerNative.nativeStop(playerId);
        }
    }

    public void seekToFrame(int frame) {
        if (isReleased) return;
        if (isDualStreamMode && bufferedPlayer != null) {
            bufferedPlayer.seekToFrame(frame);
        } else if (playerId != 0) {
            WebMAlphaPlayerNative.nativeSeekToFrame(playerId, frame);
        }
    }

    public void seekToTime(double time) {
        if (isReleased) return;
        if (isDualStreamMode && bufferedPlayer != null) {
            bufferedPlayer.seekToTime(time);
        } else if (playerId != 0) {
            WebMAlphaPlayerNative.nativeSeekToTime(playerId, time);
        }
    }

    // ========== State Queries ==========

    public boolean isLoaded() {
        if (isReleased) return false;
        if (isDualStreamMode && bufferedPlayer != null) {
            return bufferedPlayer.isLoaded();
        }
        if (playerId != 0) {
            return WebMAlphaPlayerNative.nativeIsLoaded(playerId);
        }
        return false;
    }

    public boolean isPlaying() {
        if (isReleased) return false;
        if (isDualStreamMode && bufferedPlayer != null) {
            return bufferedPlayer.isPlaying();
        }
        if (playerId != 0) {
            return WebMAlphaPlayerNative.nativeIsPlaying(playerId);
        }
        return false;
    }

    public int getTotalFrames() {
        if (isReleased) return 0;
        if (isDualStreamMode && bufferedPlayer != null) {
            return bufferedPlayer.getTotalFrames();
        }
        if (playerId != 0) {
            return WebMAlphaPlayerNative.nativeGetTotalFrames(playerId);
        }
        return 0;
    }

    public int getVideoWidth() {
        if (isReleased) return 0;
        if (isDualStreamMode && bufferedPlayer != null) {
            return bufferedPlayer.getWidth();
        }
        if (playerId != 0) {
            return WebMAlphaPlayerNative.nativeGetWidth(playerId);
        }
        return 0;
    }

    public int getVideoHeight() {
        if (isReleased) return 0;
        if (isDualStreamMode && bufferedPlayer != null) {
            return bufferedPlayer.getHeight();
        }
        if (playerId != 0) {
            return WebMAlphaPlayerNative.nativeGetHeight(playerId);
        }
        return 0;
    }

    // ========== SurfaceTextureListener ==========

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        logV("Surface available: " + width + "x" + height);

        surfaceTexture = surface;
        surfaceWidth = width;
        surfaceHeight = height;
        surfaceAvailable.set(true);

        // Recreate render executor if it was shut down
        if (renderThread == null || renderThread.isShutdown()) {
            // Same thread setup as createRenderThread.
            renderThread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "WebMGLRender");
                t.setPriority(Thread.MAX_PRIORITY); // Highest priority for smooth video rendering
                return t;
            });
        }

        // Initialize EGL/GL on executor thread - avoids blocking main thread
        renderThread.execute(() -> {
            initEGL();
            // GL setup complete - now safe to request render
            post(() -> {
                // glReady is only read and written on the main thread; loadLocalSource defers
                // until this flag is set.
                glReady = true;
                // Check if player has been released while we were initializing
                if (isReleased || localSource == null) {
                    return;
                }
                // Let a pending soft release finish, then load the source
                // that was deferred until GL was ready
                waitForSoftRelease();
                loadLocalSource();
            });
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        logV("Surface size changed: " + width + "x" + height);
        surfaceWidth = width;
        surfaceHeight = height;

        // Update viewport on executor thread
        onRenderThread(() -> {
            // Skipped when EGL setup failed or has already been torn down.
            if (eglSurface != null && eglContext != null) {
                makeCurrent();
                GLES20.glViewport(0, 0, width, height);
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        logV("Surface destroyed");
        surfaceAvailable.set(false);
        // Loads arriving after this are deferred until the surface is available again.
        glReady = false;

        // Clean up GL resources asynchronously on the render thread
        if (surfaceTexture != null) {
            surfaceTexture = null;
        }

        onRenderThread(this::destroyEGLSafely);

        // true tells TextureView to release the SurfaceTexture itself.
        return true; // Let TextureView release the SurfaceTexture
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called when a new frame is rendered
    }

    // ========== EGL Setup ==========

    /**
     * Try to create an EGL context using the given renderable type and client version.
     * Returns true if both the config and context were created successfully.
     */
    private boolean createContext(int renderableType, int contextClientVersion) {
        int[] configAttribs = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, renderableType,
            EGL14.EGL_SURFACE_TYPE, 4, // EGL_WINDOW_BIT
            EGL14.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is requested; zero matches counts as failure so the
        // caller can try GLES 2.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] == 0) {
            return false;
        }

        int[] contextAttribs = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, contextClientVersion,
            EGL14.EGL_NONE
        };

        EGLContext context = EGL14.eglCreateContext(eglDisplay, configs[0],
                EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            return false;
        }

        eglConfig = configs[0];
        eglContext = context;
        return true;
    }

    private void initEGL() {
        logV("Initializing EGL");

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // Any failure here leaves eglSurface or eglContext null, and doRender then draws nothing.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            Log.e(TAG, "Unable to get EGL display");
            return;
        }

        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Log.e(TAG, "Unable to initialize EGL");
            return;
        }

        // Prefer GLES 3.0 (needed for the raw YUV shader), fall back to GLES 2.0.
        glesVersion = 3;
        if (!createContext(EGLExt.EGL_OPENGL_ES3_BIT_KHR, 3)) {
            glesVersion = 2;
            if (!createContext(EGL14.EGL_OPENGL_ES2_BIT, 2)) {
                Log.e(TAG, "Unable to create EGL context");
                return;
            }
        }

        int[] surfaceAttribs = { EGL14.EGL_NONE };
        // surfaceTexture was stored on the main thread before this task was queued.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture, surfaceAttribs, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            Log.e(TAG, "Unable to create EGL surface");
            return;
        }

        makeCurrent();
        initGL();

        logV("EGL initialized successfully");
    }

    private void destroyEGL() {
        logV("Destroying EGL");

        if (eglDisplay != null) {
            // The context is unbound before its surface and context are destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);

            if (eglSurface != null) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = null;
            }

            if (eglContext != null) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                eglContext = null;
            }

            EGL14.eglTerminate(eglDisplay);
            eglDisplay = null;
        }

        // Reset OpenGL resource IDs - they become invalid after EGL context loss
        programId = 0;
        yuvOesProgramId = 0;
        yTextureId = 0;
        uTextureId = 0;
        vTextureId = 0;
        aTextureId = 0;
        currentWidth = 0;
        currentHeight = 0;

        // Don't null out frame buffers (reuseY, reuseU, etc.)
        // They can be reused after surface recreation to avoid memory allocation churn
    }

    private void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Log.e(TAG, "eglMakeCurrent failed");
        }
    }

    // ========== OpenGL Setup ==========

    private void initGL() {
        // Fully transparent clear, so with setOpaque(false) whatever lies behind the view shows
        // where the video is transparent.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0);

        // Vertex shader - fullscreen quad
        String vertexShaderCode =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

        // Fragment shader - YUVA to premultiplied RGBA
        // Samples Y, U, V, A as 4 separate textures and combines them
        // U and V planes are already at chroma resolution
        String fragmentShaderCode =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "uniform sampler2D aTexture;\n" +
            "uniform mat4 uYuvToRgb;\n" +
            "void main() {\n" +
            "    vec4 yuv = vec4(texture2D(yTexture, vTexCoord).r, texture2D(uTexture, vTexCoord).r,\n" +
            "                    texture2D(vTexture, vTexCoord).r, 1.0);\n" +
            "    float a = texture2D(aTexture, vTexCoord).r;\n" +
            "    vec3 rgb = clamp((uYuvToRgb * yuv).rgb, 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(rgb * a, a);\n" +
            "}\n";

        programId = createProgram(vertexShaderCode, fragmentShaderCode);

        // ========== Dual-stream mode shader ==========

        // Vertex shader for OES textures: each texture gets its own
        // SurfaceTexture transform applied to aTexCoord
        String oesVertexShaderCode =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform mat4 uColorSTMatrix;\n" +      // Standard OES transform for color texture
            "uniform mat4 uAlphaSTMatrix;\n" +      // Standard OES transform for alpha texture
            "varying vec2 vColorTexCoord;\n" +
            "varying vec2 vAlphaTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vColorTexCoord = (uColorSTMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;\n" +
            "    vAlphaTexCoord = (uAlphaSTMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;\n" +
            "}\n";

        // Fragment shader: alpha from the alpha texture's red channel
        String oesFragmentShaderCode =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vColorTexCoord;\n" +
            "varying vec2 vAlphaTexCoord;\n" +
            "uniform samplerExternalOES uColorTexture;\n" +
            "uniform samplerExternalOES uAlphaTexture;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(uColorTexture, vColorTexCoord);\n" +
            "    float alpha = texture2D(uAlphaTexture, vAlphaTexCoord).r;\n" +
            "    gl_FragColor = vec4(color.rgb * alpha, alpha);\n" +
            "}\n";

        oesProgramId = createProgram(oesVertexShaderCode, oesFragmentShaderCode);

        // Verify OES shader is working
        if (oesProgramId == 0) {
            Log.w(TAG, "OES shader creation failed - Surface mode will not work");
        } else {
            logV("OES shader created (GPU-accelerated compositing)");
        }

        // With GL_EXT_YUV_target on GLES 3, sample the raw YUV and convert in
        // the shader instead of letting the driver convert
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        if (glesVersion >= 3 && extensions != null && extensions.contains("GL_EXT_YUV_target")) {
            String yuvOesVertexCode =
                "#version 300 es\n" +
                "in vec4 aPosition;\n" +
                "in vec2 aTexCoord;\n" +
                "uniform mat4 uColorSTMatrix;\n" +
                "uniform mat4 uAlphaSTMatrix;\n" +
                "out vec2 vColorTexCoord;\n" +
                "out vec2 vAlphaTexCoord;\n" +
                "void main() {\n" +
                "    gl_Position = aPosition;\n" +
                "    vColorTexCoord = (uColorSTMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;\n" +
                "    vAlphaTexCoord = (uAlphaSTMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;\n" +
                "}\n";

            String yuvOesFragmentCode =
                "#version 300 es\n" +
                "#extension GL_EXT_YUV_target : require\n" +
                "precision highp float;\n" +
                "in vec2 vColorTexCoord;\n" +
                "in vec2 vAlphaTexCoord;\n" +
                "uniform __samplerExternal2DY2YEXT uColorTexture;\n" +
                "uniform __samplerExternal2DY2YEXT uAlphaTexture;\n" +
                "uniform mat4 uYuvToRgb;\n" +
                "uniform vec2 uAlphaRange;\n" +
                "out vec4 fragColor;\n" +
                "void main() {\n" +
                "    vec3 yuv = texture(uColorTexture, vColorTexCoord).xyz;\n" +
                "    vec3 rgb = clamp((uYuvToRgb * vec4(yuv, 1.0)).rgb, 0.0, 1.0);\n" +
                "    float y = texture(uAlphaTexture, vAlphaTexCoord).x;\n" +
                "    float alpha = clamp(uAlphaRange.x * (y - uAlphaRange.y), 0.0, 1.0);\n" +
                "    fragColor = vec4(rgb * alpha, alpha);\n" +
                "}\n";

            // The device may claim the extension without supporting it;
            // the program is kept only if it links.
            yuvOesProgramId = createLinkedProgram(yuvOesVertexCode, yuvOesFragmentCode);
            logV("Raw YUV OES shader " + (yuvOesProgramId != 0 ? "created" : "failed; the driver converts"));
        }

        // Create textures (Y, U, V, A as 4 separate textures)
        int[] textures = new int[4];
        GLES20.glGenTextures(4, textures, 0);
        yTextureId = textures[0];
        uTextureId = textures[1];
        vTextureId = textures[2];
        aTextureId = textures[3];

        // Vertex data - two triangles forming a quad that fills the entire surface
        // Format: x, y, u, v (V flipped)
        // Single stream: fullscreen quad
        float[] vertexData = {
            // Position (x, y)   Texture (u, v)
            -1.0f, -1.0f,        0.0f, 1.0f,  // Bottom-left
             1.0f, -1.0f,        1.0f, 1.0f,  // Bottom-right
            -1.0f,  1.0f,        0.0f, 0.0f,  // Top-left
             1.0f,  1.0f,        1.0f, 0.0f,  // Top-right
        };

        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexData);
        vertexBuffer.position(0);

        // Vertex data for OES mode: fullscreen quad
        // Texture coordinates are transformed in the shader by uColorSTMatrix and uAlphaSTMatrix
        float[] oesVertexData = {
            // Position (x, y)   Texture (u, v)
            -1.0f, -1.0f,        0.0f, 0.0f,  // Bottom-left
             1.0f, -1.0f,        1.0f, 0.0f,  // Bottom-right
            -1.0f,  1.0f,        0.0f, 1.0f,  // Top-left
             1.0f,  1.0f,        1.0f, 1.0f,  // Top-right
        };

        oesVertexBuffer = ByteBuffer.allocateDirect(oesVertexData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(oesVertexData);
        oesVertexBuffer.position(0);

        Matrix.setIdentityM(colorTransformMatrix, 0);
        Matrix.setIdentityM(alphaTransformMatrix, 0);

        // Enable blending for premultiplied alpha
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is already multiplied by alpha, so it is added unscaled over the
        // destination scaled by 1 - alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Uses the size recorded in onSurfaceTextureAvailable; later changes arrive through
        // onSurfaceTextureSizeChanged.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

        logV("OpenGL initialized");
    }

    private int createProgram(String vertexShader, String fragmentShader) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);

        // Link status is not checked here; the caller gets the program id either way, and
        // createLinkedProgram adds the check.
        return program;
    }

    /** Like createProgram, but returns 0 when the program fails to link. */
    private int createLinkedProgram(String vertexShader, String fragmentShader) {
        int program = createProgram(vertexShader, fragmentShader);

        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != 0) {
            return program;
        }

        Log.w(TAG, "Shader program failed to link: " + GLES20.glGetProgramInfoLog(program));
        GLES20.glDeleteProgram(program);
        return 0;
    }

    private int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            // A failed compile is only logged; the shader id is still returned and the failure
            // surfaces at link time.
            Log.w(TAG, "Shader failed to compile: " + GLES20.glGetShaderInfoLog(shader));
        }

        return shader;
    }

    // ========== Rendering ==========

    private void requestRender() {
        // Use AtomicBoolean to ensure only one render request is in flight
        // This prevents frame accumulation if frames arrive faster than we render
        if (renderPending.compareAndSet(false, true)) {
            // If the task can't be queued, the flag is reset; otherwise every later requestRender
            // would see it set and never render again.
            if (!onRenderThread(this::doRender)) {
                // View destroyed - allow future requests
                renderPending.set(false);
            }
        }
    }

    /** Post a task to the render thread. Returns false if executor is shut down. */
    private boolean onRenderThread(Runnable task) {
        ExecutorService executor = renderThread;
        if (executor == null || executor.isShutdown()) {
            return false;
        }
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    private void destroyEGLSafely() {
        try {
            destroyEGL();
        } catch (Exception e) {
            Log.e(TAG, "Error during EGL cleanup: " + e.getMessage());
        }
    }

    private void doRender() {
        // Cleared before the frame is read, so a frame arriving during this render queues another
        // render instead of being lost.
        renderPending.set(false); // Allow next render request to be queued

        // Guard against post-release callbacks - critical for rapid sequence safety
        if (!surfaceAvailable.get() || eglSurface == null || eglContext == null || isReleased) {
            return;
        }

        try {
            makeCurrent();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            if (isDualStreamMode && bufferedPlayer != null) {
                // Dual-stream mode: OES texture rendering
                doRenderDirectOes();
            } else {
                // Single-stream mode
                doRenderYuva();
            }
        } catch (Exception e) {
            Log.w(TAG, "Render exception: " + e.getMessage());
        }
    }

    /**
     * Render the dual-stream player's colour and alpha OES textures.
     * Uses the raw YUV shader when it linked and the player provides its
     * conversion matrix and alpha range; otherwise the OES shader.
     */
    private void doRenderDirectOes() {
        if (bufferedPlayer == null || oesProgramId == 0) {
            // With no OES program the cleared frame is still presented.
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            return;
        }

        // 1. Request new frames
        bufferedPlayer.consumeFrames();

        // 2. Get texture IDs
        int colorTexId = bufferedPlayer.getColorOesTextureId();
        int alphaTexId = bufferedPlayer.getAlphaOesTextureId();

        // Ids of 0 or less mean the player has no textures yet; a cleared frame is presented
        // instead.
        if (colorTexId <= 0 || alphaTexId <= 0) {
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            return;
        }

        // 3. Choose the raw YUV shader when everything it needs is available
        float[] colorYuvToRgb = bufferedPlayer.getColorYuvToRgb();
        float[] alphaRange = bufferedPlayer.getAlphaRange();
        // The raw YUV shader needs its program and both of the player's values; if any is missing
        // the OES shader draws, with the driver converting.
        boolean useVerifiedFastPath = yuvOesProgramId != 0
                && colorYuvToRgb != null && alphaRange != null;
        int activeProgramId = useVerifiedFastPath ? yuvOesProgramId : oesProgramId;

        // 4. Switch to active shader
        GLES20.glUseProgram(activeProgramId);

        // 5. Get shader attribute/uniform locations
        int positionHandle = GLES20.glGetAttribLocation(activeProgramId, "aPosition");
        int texCoordHandle = GLES20.glGetAttribLocation(activeProgramId, "aTexCoord");
        int colorSTMatrixHandle = GLES20.glGetUniformLocation(activeProgramId, "uColorSTMatrix");
        int alphaSTMatrixHandle = GLES20.glGetUniformLocation(activeProgramId, "uAlphaSTMatrix");
        int colorTextureHandle = GLES20.glGetUniformLocation(activeProgramId, "uColorTexture");
        int alphaTextureHandle = GLES20.glGetUniformLocation(activeProgramId, "uAlphaTexture");

        // Raw YUV shader uniforms: YUV->RGB matrix and alpha range from the bufferedPlayer
        if (useVerifiedFastPath) {
            int yuvToRgbHandle = GLES20.glGetUniformLocation(activeProgramId, "uYuvToRgb");
            GLES20.glUniformMatrix4fv(yuvToRgbHandle, 1, false, colorYuvToRgb, 0);
            int alphaRangeHandle = GLES20.glGetUniformLocation(activeProgramId, "uAlphaRange");
            GLES20.glUniform2fv(alphaRangeHandle, 1, alphaRange, 0);
        }

        // 6. Set vertex positions (same for both shaders)
        oesVertexBuffer.position(0);
        // Stride 16 bytes is 4 floats of 4 bytes per vertex: x, y at float offset 0 and u, v at
        // float offset 2.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, oesVertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);

        oesVertexBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, oesVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // 7. Set transform matrices (same for both shaders)
        GLES20.glUniformMatrix4fv(colorSTMatrixHandle, 1, false,
                bufferedPlayer.getColorTransformMatrix(), 0);
        GLES20.glUniformMatrix4fv(alphaSTMatrixHandle, 1, false,
                bufferedPlayer.getAlphaTransformMatrix(), 0);

        // 8. Bind color texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, colorTexId);
        GLES20.glUniform1i(colorTextureHandle, 0);

        // 9. Bind alpha texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, alphaTexId);
        GLES20.glUniform1i(alphaTextureHandle, 1);

        // 10. Draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // 11. Cleanup
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Render using CPU-decoded YUVA planes (single-stream mode).
     */
    private void doRenderYuva() {
        ByteBuffer y, u, v, a;
        int frameWidth, frameHeight;

        synchronized (frameDataLock) {
            // Returning here skips eglSwapBuffers, so the last presented frame stays on screen
            // although the back buffer was cleared.
            if (isReleased || !hasNewFrame || pendingY == null) {
                return;
            }
            y = pendingY;
            // Only references are taken here; the render thread uploads from the view's reusable
            // buffers.
            u = pendingU;
            v = pendingV;
            a = pendingA;
            frameWidth = pendingWidth;
            frameHeight = pendingHeight;
            // Cleared under the lock so the same frame is not uploaded again until onFrame or
            // onLoad stores a newer one.
            hasNewFrame = false;
            // The render thread owns these buffers until the upload ends; onFrame fills new ones meanwhile
            reuseY = reuseU = reuseV = reuseA = null;
        }

        if (y == null || u == null || v == null || a == null || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }

        // Upload Y texture (full resolution)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTextureId);
        // Same size as the textures hold now: update in place; any other size, including the 0x0
        // left after EGL teardown or soft release, reallocates storage.
        if (currentWidth == frameWidth && currentHeight == frameHeight) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, y);
        } else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth, frameHeight,
                    0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, y);
            // Set texture parameters on first creation
            setupTexture();
        }

        // Upload U texture - calculate size from frame dimensions (I420 subsampling: ceil(w/2) x ceil(h/2))
        int plane_uv_w = (frameWidth + 1) / 2;
        int plane_uv_h = (frameHeight + 1) / 2;

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTextureId);
        if (currentWidth == frameWidth && currentHeight == frameHeight) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, plane_uv_w, plane_uv_h,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, u);
        } else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, plane_uv_w, plane_uv_h,
                    0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, u);
            // Set texture parameters on first creation
            setupTexture();
        }

        // Upload V texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTextureId);
        if (currentWidth == frameWidth && currentHeight == frameHeight) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, plane_uv_w, plane_uv_h,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, v);
        } else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, plane_uv_w, plane_uv_h,
                    0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, v);
            // Set texture parameters on first creation
            setupTexture();
        }

        // Upload Alpha texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, aTextureId);
        if (currentWidth == frameWidth && currentHeight == frameHeight) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, a);
        } else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth, frameHeight,
                    0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, a);
            // Set texture parameters on first creation
            setupTexture();
        }

        // Updated only after all four planes, so each plane's upload used the same size
        // comparison.
        currentWidth = frameWidth;
        currentHeight = frameHeight;

        // Hand the buffers back for reuse unless onFrame has allocated new ones meanwhile
        synchronized (frameDataLock) {
            if (reuseY == null) {
                reuseY = y;
                reuseU = u;
                reuseV = v;
                reuseA = a;
            }
        }

        // Draw
        GLES20.glUseProgram(programId);

        int positionHandle = GLES20.glGetAttribLocation(programId, "aPosition");
        int texCoordHandle = GLES20.glGetAttribLocation(programId, "aTexCoord");

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);

        vertexBuffer.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "yTexture"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "uTexture"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "vTexture"), 2);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "aTexture"), 3);

        // Pass YUV to RGB conversion matrix
        int matrixHandle = GLES20.glGetUniformLocation(programId, "uYuvToRgb");
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, yuvToRgb, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private void setupTexture() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, 0x812F);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, 0x812F);
    }

    // ========== Callbacks ==========

    @Override
    public void onLoad(int totalFrames, final int width, final int height) {
        if (isReleased) return;

        logV("Loaded: " + totalFrames + " frames, " + width + "x" + height);

        // Get YUV to RGB conversion matrix from native
        float[] nativeYuvToRgb = WebMAlphaPlayerNative.nativeGetYuvToRgb(playerId);
        if (nativeYuvToRgb != null) {
            this.yuvToRgb = nativeYuvToRgb;
        }

        // Get actual decoder being used
        final String decoderName = WebMAlphaPlayerNative.nativeGetDecoderName(playerId);

        // Report load to user
        final int frames = totalFrames;
        final int w = width;
        final int h = height;
        post(() -> {
            if (isReleased) return;

            if (callback != null) {
                String name = "software (" + decoderName + ")";
                callback.onLoad(frames, w, h, name);
            }

            // Request first frame
            if (playerId != 0 && !isReleased) {
                // Frame 0 is fetched and shown right away, so something is on screen before
                // playback starts.
                WebMFrame firstFrame = WebMAlphaPlayerNative.nativeGetFrame(playerId, 0);
                if (firstFrame != null && !isReleased) {
                    synchronized (frameDataLock) {
                        // Released between the outer check and taking the lock.
                        if (isReleased) return;  // Double-check inside lock
                        // Copy to reusable buffers
                        reuseY = copyToReusable(firstFrame.getYPlane(), reuseY);
                        reuseU = copyToReusable(firstFrame.getUPlane(), reuseU);
                        reuseV = copyToReusable(firstFrame.getVPlane(), reuseV);
                        reuseA = copyToReusable(firstFrame.getAPlane(), reuseA);

                        pendingY = reuseY;
                        pendingU = reuseU;
                        pendingV = reuseV;
                        pendingA = reuseA;
                        pendingWidth = firstFrame.getWidth();
                        pendingHeight = firstFrame.getHeight();
                        hasNewFrame = true;
                    }
                    if (!isReleased) {
                        requestRender();
                        logV("First frame rendered via TextureView pipeline");
                    }
                }
            }

            // Auto-play after first frame rendered
            if (autoPlay && !paused && playerId != 0 && !isReleased) {
                // Autoplay starts only after the first frame has been queued for rendering.
                play();
            }
        });
    }

    @Override
    public void onFrame(int frameIndex, ByteBuffer y, ByteBuffer u, ByteBuffer v, ByteBuffer a, int width, int height) {
        // A quick check without the lock; it is repeated under the lock because release can happen
        // in between.
        if (isReleased) return;

        // Called from native thread - store frame data
        synchronized (frameDataLock) {
            if (isReleased) return;

            // Copy to reusable buffers
            reuseY = copyToReusable(y, reuseY);
            reuseU = copyToReusable(u, reuseU);
            reuseV = copyToReusable(v, reuseV);
            reuseA = copyToReusable(a, reuseA);

            pendingY = reuseY;
            pendingU = reuseU;
            pendingV = reuseV;
            pendingA = reuseA;
            pendingWidth = width;
            pendingHeight = height;
            hasNewFrame = true;
        }

        if (!isReleased) {
            requestRender();
        }
    }

    /**
     * Reuses the buffer when it is large enough and allocates a new direct one when it isn't, so
     * buffers only grow; a null source yields null, which doRenderYuva skips.
     */
    private ByteBuffer copyToReusable(ByteBuffer source, ByteBuffer reusable) {
        if (source == null) return null;

        // Rewinding moves the caller's buffer position to 0, and the copy reads it from there to
        // its limit.
        source.rewind();
        int capacity = source.remaining();

        if (reusable == null || reusable.capacity() < capacity) {
            reusable = ByteBuffer.allocateDirect(capacity);
        }

        reusable.clear();
        reusable.put(source);
        reusable.rewind();
        return reusable;
    }

    @Override
    public void onPlay() {
        if (isReleased) return;
        logV("Playing");
    }

    @Override
    public void onPause() {
        if (isReleased) return;
        logV("Paused");
    }

    @Override
    public void onStop() {
        if (isReleased) return;
        logV("Stopped");
    }

    @Override
    public void onLoop() {
        if (isReleased) return;
        logV("Looped");
    }

    @Override
    public void onEnd() {
        if (isReleased) return;
        post(() -> {
            if (callback != null && !isReleased) {
                callback.onEnd();
            }
        });
    }

    // Why auto decoding fell back to software for the current source, prefixed
    // to NO_DECODER errors. null when there was no fallback.
    private String softwareFallbackReason;

    @Override
    public void onError(final String message, final String code) {
        if (isReleased) return;
        post(() -> {
            // When auto left the source in software, say why
            String reason = softwareFallbackReason;
            // Only NO_DECODER errors get the fallback reason prefixed.
            String errorMessage = ERROR_NO_DECODER.equals(code) && reason != null
                    ? reason + "; " + message : message;
            reportError(errorMessage, code);
        });
    }

    @Override
    public void onPreloadComplete(int totalFrames, double totalTimeMs) {
        if (isReleased) return;
        logV("Preload complete: " + totalFrames + " frames in " + totalTimeMs + "ms");
        post(() -> {
            if (callback != null && !isReleased) {
                callback.onPreloadComplete(totalFrames, totalTimeMs);
            }
        });
    }

    // ========== Cleanup ==========

    /**
     * Full release: destroy player and cleanup all resources (including EGL).
     * Call when the view will not be reused.
     */
    public void release() {
        logV("Full release of player " + playerId + " (dualStream=" + isDualStreamMode + ")");

        // The id is captured and playerId zeroed first, so queued load tasks that compare playerId
        // against their own pid abort instead of touching this player.
        long pid = playerId;
        playerId = 0;
        isReleased = true;
        sourceGeneration++;
        closeReader();
        cancelNativeLoad();

        // Unload the dual-stream player so its decoders free
        if (bufferedPlayer != null) {
            bufferedPlayer.unload();
            bufferedPlayer = null;
        }
        // The destroy is queued behind any load still running on this executor, so the native
        // player is not destroyed in the middle of a load; shutdown() still runs tasks already
        // queued.
        isDualStreamMode = false;

        if (pid != 0) {
            synchronized (nativeLoadLock) {
                final boolean afterGlobalLoad = currentLoadUsedGlobalQueue;
                if (nativeLoadExecutor != null && !nativeLoadExecutor.isShutdown()) {
                    nativeLoadExecutor.submit(() -> {
                        if (afterGlobalLoad) {
                            destroyOnGlobalQueue(pid);
                            return;
                        }
                        WebMAlphaPlayerNative.nativeDestroy(pid);
                        logV("Native player destroyed: " + pid);
                    });
                    nativeLoadExecutor.shutdown();
                } else {
                    // Without a usable load executor, the destroy runs on its own thread so the
                    // main thread does not block.
                    new Thread(() -> {
                        if (afterGlobalLoad) {
                            destroyOnGlobalQueue(pid);
                            return;
                        }
                        WebMAlphaPlayerNative.nativeDestroy(pid);
                        logV("Native player destroyed (bg): " + pid);
                    }, "WebMDestroy").start();
                }
            }
        }

        // EGL cleanup
        if (onRenderThread(this::destroyEGLSafely)) {
            renderThread.shutdown();
        }
    }

    /**
     * Stop loading and playback but keep the native player. Used on detach.
     */
    private void softRelease() {
        logV("Soft release of player " + playerId + " (dualStream=" + isDualStreamMode + ")");

        cancelNativeLoad();

        // Mark as released but don't destroy player
        synchronized (frameDataLock) {
            // isReleased is set inside frameDataLock so that onFrame's second check, made under
            // the same lock, sees it and stores no further frames.
            isReleased = true;
            hasNewFrame = false;
            pendingY = pendingU = pendingV = pendingA = null;
            // Zeroing the cached size makes the next frame allocate all four textures with
            // glTexImage2D instead of sub-updating them.
            currentWidth = currentHeight = 0;
            // Don't null out frame buffers - they can be reused after re-attachment
        }

        // Dual-stream: stop the buffered player and unload it, freeing its decoders
        if (isDualStreamMode && bufferedPlayer != null) {
            // Unloading frees the reserved decoders; the player is rebuilt from the source on the
            // next load.
            bufferedPlayer.stop();
            bufferedPlayer.unload();
            bufferedPlayer = null;
            logV("Soft release cleanup complete for buffered dual-stream player");
        }

        // Stop and unload the native player on the executor without blocking
        // the main thread; the player itself stays for re-attach.
        long pid = playerId;
        // The native player is kept for reattach; only its stop and unload are queued.
        if (pid != 0) {
            synchronized (nativeLoadLock) {
                if (nativeLoadExecutor == null || nativeLoadExecutor.isShutdown()) {
                    nativeLoadExecutor = createLoadExecutor();
                }
                // The future is kept so that waitForSoftRelease can block a later load until this
                // stop-and-unload has finished.
                softReleaseTask = nativeLoadExecutor.submit(() -> {
                    WebMAlphaPlayerNative.nativeStop(pid);
                    WebMAlphaPlayerNative.nativeUnload(pid);
                    logV("Soft release cleanup complete for player " + pid);
                });
            }
        }
    }

    /**
     * Wait for pending soft release to complete before replaying.
     * Critical for rapid sequence safety - ensures cleanup finishes before new operations.
     */
    private void waitForSoftRelease() {
        Future<?> task = softReleaseTask;
        if (task != null && !task.isDone()) {
            try {
                logV("Waiting for soft release to complete...");
                // The wait is capped at one second on the main thread; on timeout or interruption
                // the load goes ahead anyway.
                task.get(1000, TimeUnit.MILLISECONDS); // Wait max 1 second
                logV("Soft release completed");
            } catch (Exception e) {
                Log.w(TAG, "Soft release wait interrupted or timed out: " + e.getMessage());
            }
        }
        softReleaseTask = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        logV("View attached (isReleased=" + isReleased + ", playerId=" + playerId + ", dualStream=" + isDualStreamMode + ")");

        // Re-enable player after reattachment
        if (isReleased && (playerId != 0 || isDualStreamMode || sourceUri != null)) {
            // No load starts here; it runs once onSurfaceTextureAvailable has set up GL and calls
            // loadLocalSource.
            isReleased = false;

            // Recreate executors if they were shut down
            if (renderThread == null || renderThread.isShutdown()) {
                renderThread = createRenderThread();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        logV("View detached");
        // Soft release: stop playback, keep the native player for re-attach
        softRelease();
    }

    /**
     * Get the global decode queue, creating it if needed.
     * Increments ref count so queue stays alive while any player uses it.
     */
    private static ExecutorService getGlobalDecodeQueue() {
        synchronized (globalDecodeQueueLock) {
            if (globalDecodeQueue == null || globalDecodeQueue.isShutdown()) {
                globalDecodeQueue = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "WebMGlobalDecode");
                    t.setPriority(Thread.NORM_PRIORITY);
                    return t;
                });
            }
            // Each call takes one reference; the submitted task's finally block gives it back.
            globalDecodeQueueRefCount++;
            return globalDecodeQueue;
        }
    }

    /**
     * Release a reference to the global decode queue.
     * Shuts down queue when last reference is released.
     */
    private static void releaseGlobalDecodeQueue() {
        synchronized (globalDecodeQueueLock) {
            globalDecodeQueueRefCount--;
            // At zero the queue shuts down and the count resets, so the next call creates a fresh
            // queue.
            if (globalDecodeQueueRefCount <= 0 && globalDecodeQueue != null) {
                globalDecodeQueue.shutdown();
                globalDecodeQueue = null;
                globalDecodeQueueRefCount = 0;
            }
        }
    }

    private interface NativeLoadCommand {
        /**
         * Returns the native load result; an IOException is reported through the callback on the
         * main thread.
         */
        boolean run() throws IOException;
    }

    private void enqueueNativeLoad(NativeLoadCommand command) {
        synchronized (nativeLoadLock) {
            // Checked under nativeLoadLock so a release cannot slip in between this check and the
            // submit.
            if (isReleased || playerId == 0) {
                Log.w(TAG, "Ignoring load - player released");
                return;
            }

            // Stream mode loads on this view's executor; other modes share the
            // global decode queue unless it's turned off.
            boolean isStream = MODE_STREAM.equals(mode);
            // Only non-stream loads may use the shared queue, which runs loads from all views one
            // at a time.
            boolean useGlobalQueue = !isStream && useDecodeQueue;

            ExecutorService executor;
            if (useGlobalQueue) {
                executor = getGlobalDecodeQueue();
            } else {
                if (nativeLoadExecutor == null || nativeLoadExecutor.isShutdown()) {
                    nativeLoadExecutor = createLoadExecutor();
                }
                executor = nativeLoadExecutor;
            }

            // Only the latest load should run; an earlier one still queued or running is
            // cancelled.
            cancelNativeLoadLocked();
            final long pid = playerId;
            final NativeLoadCommand loadCommand = command;
            final boolean usedGlobalQueue = useGlobalQueue;
            final AtomicBoolean claimed = new AtomicBoolean(false);
            currentLoadClaim = claimed;
            currentLoadUsedGlobalQueue = useGlobalQueue;
            currentLoadTask = executor.submit(() -> {
                // A task cancelled before it started has had its queue reference given back already
                if (!claimed.compareAndSet(false, true)) {
                    return;
                }
                try {
                    // The task may run after a release or a new native player; then playerId no
                    // longer equals pid.
                    if (isReleased || playerId != pid) {
                        Log.w(TAG, "Load aborted - player released or changed");
                        return;
                    }
                    loadCommand.run();
                } catch (IOException e) {
                    post(() -> reportError(e.getMessage()));
                } finally {
                    // Each global-queue task holds one reference taken in getGlobalDecodeQueue and
                    // gives it back here, including on abort or failure.
                    if (usedGlobalQueue) {
                        releaseGlobalDecodeQueue();
                    }
                }
            });
        }
    }

    private void cancelNativeLoad() {
        synchronized (nativeLoadLock) {
            cancelNativeLoadLocked();
        }
    }

    private void cancelNativeLoadLocked() {
        if (currentLoadTask != null) {
            // cancel(true) drops a queued task and interrupts a running one.
            currentLoadTask.cancel(true);
            // A global-queue task cancelled before it started gives back its queue reference here
            if (currentLoadUsedGlobalQueue && currentLoadClaim != null
                    && currentLoadClaim.compareAndSet(false, true)) {
                releaseGlobalDecodeQueue();
            }
            currentLoadTask = null;
        }
    }

    /** Destroy the native player behind any load still running on the global decode queue. */
    private void destroyOnGlobalQueue(long pid) {
        getGlobalDecodeQueue().execute(() -> {
            try {
                WebMAlphaPlayerNative.nativeDestroy(pid);
                logV("Native player destroyed: " + pid);
            } finally {
                releaseGlobalDecodeQueue();
            }
        });
    }
}
