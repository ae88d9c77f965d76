package dev.mediacache.alphavideo;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Buffered dual-stream (color + alpha) player with async demuxing and playback timing.
 *
 * - Demux thread: reads packet pairs and feeds them to the two decoders
 * - Playback thread: paces frames and decides which frame should be presented
 * - GL thread: renders when the render callback fires
 *
 * The presentFrame + consumedPairs + targetPresentationTimeUs gating controls which frame renders.
 */
public class BufferedDualStreamPlayer
        implements SurfaceTextureVideoDecoder.FrameAvailableCallback {

  private static final String TAG = "DualStreamOES";

  // Track type constants.
  public static final int TRACK_VP8 = 0;
  public static final int TRACK_VP9 = 1;
  public static final int TRACK_AV1 = 2;

  static {
    System.loadLibrary("alphavideo");
  }

  // Native methods
  private static native long nativeCreateDemuxer(int fd, long offset, long length);

  private static native long nativeCreateDemuxerFromReader(long readerRef);

  private static native void nativeDestroyDemuxer(long ptr);

  private static native Object[] nativeReadPacket(long ptr);

  private static native int[] nativeGetVideoInfo(long ptr);

  private static native int[] nativeGetColorInfo(long ptr);

  private static native void nativeSeekToTime(long ptr, long timeUs);

  private static native void nativeSeekToStart(long ptr);

  public static native int[] nativeColorAlphaTracks(int fd, long offset, long length);

  static native int[] nativeColorAlphaTracksReader(long readerRef);

  /** Hold this long after learning the last frame is about to be shown before looping. */
  private static final long LAST_FRAME_WAIT_NS = 250_000_000L;

  private long nativeDemuxerPtr = 0;

  // SurfaceTexture-backed decoders
  private SurfaceTextureVideoDecoder colorDecoder;
  private SurfaceTextureVideoDecoder alphaDecoder;

  private int width;
  private int height;
  private int totalFrames;
  private double frameRate;
  private double duration;

  /** Decoder names reserved for the color and alpha decoders; released by unload(). */
  private String[] decoderNames;

  // Playback speed: multiplier on the base frame duration.
  private volatile double playbackSpeed = 1.0;

  // Player state
  private final AtomicBoolean isLoaded = new AtomicBoolean(false);
  private final AtomicBoolean isPlaying = new AtomicBoolean(false);
  private final AtomicBoolean shouldStop = new AtomicBoolean(false);
  private final AtomicInteger playbackFrameIndex = new AtomicInteger(0);
  private final AtomicInteger seekRequest = new AtomicInteger(-1);
  private final AtomicBoolean seeking = new AtomicBoolean(false);

  private boolean loop = true;

  // Per-instance log gate.
  private volatile boolean verbose = false;

  private void logV(String message) {
    if (verbose) {
      Log.i(TAG, message);
    }
  }

  public void setLoop(boolean value) {
    loop = value;
  }

  public void setVerbose(boolean v) {
    verbose = v;
    final SurfaceTextureVideoDecoder cd = colorDecoder;
    final SurfaceTextureVideoDecoder ad = alphaDecoder;
    if (cd != null) cd.setVerbose(v);
    if (ad != null) ad.setVerbose(v);
  }

  // Dual-track frame sync
  // presentFrame: which frame to show (-1 = no pending render)
  private final AtomicInteger presentFrame = new AtomicInteger(-1);
  // consumedPairs increments each time consumeFrames() latches a color+alpha pair.
  private final AtomicInteger consumedPairs = new AtomicInteger(0);
  // Snapshot of consumedPairs when present was last set; a change means a pair was drawn since.
  private volatile int consumedPairsAtPresent = 0;
  // PTS (microseconds) of the most recently-consumed color frame. Drives lastFrameDrawn detection.
  private volatile long consumedPtsUs = -1;
  private long lastPerfLogTime = 0;
  private int framesRendered = 0;

  // Raw per-decoder flags set from the decoder frame callbacks.
  private final AtomicBoolean colorDirty = new AtomicBoolean(false);
  private final AtomicBoolean alphaDirty = new AtomicBoolean(false);

  // Transform matrices cached by consumeFrames().
  private final float[] colorTransformMatrix = new float[16];
  private final float[] alphaTransformMatrix = new float[16];

  // YUV->RGB matrix derived from the color stream's color metadata.
  private volatile float[] colorYuvToRgb;

  // Scale and offset for alpha samples: identity for full range, video-range expansion otherwise.
  private volatile float[] alphaRange;

  private volatile int decodeFrameIndex = 0;

  // Render callback
  private RenderCallback renderCallback;

  public interface RenderCallback {
    void onRenderRequested(int frameIndex);
  }

  // Event callback
  private EventCallback eventCallback;

  // GL executor
  private GLExecutor glExecutor;

  public interface GLExecutor {
    void executeOnGLThread(Runnable task);
  }

  // Threads
  private HandlerThread demuxThread;
  private HandlerThread playbackThread;
  private Handler demuxHandler;
  private Handler playbackHandler;

  public void setRenderCallback(RenderCallback callback) {
    this.renderCallback = callback;
  }

  public void setEventCallback(EventCallback callback) {
    this.eventCallback = callback;
  }

  public void setGLExecutor(GLExecutor executor) {
    this.glExecutor = executor;
  }

  /** Load a dual-stream file through a source reader; the reader reference is held during the load. */
  boolean loadFromReader(SourceReader reader) {
    // Reloading tears down the current file first.
    if (isLoaded.get()) {
      unload();
    }
    long ref = reader.retain();
    // A zero reference means the reader could not be retained; nothing is loaded.
    if (ref == 0) return false;
    try {
      return load(nativeCreateDemuxerFromReader(ref));
    } finally {
      // Released on every path, including a failed load or an exception.
      SourceReader.release(ref);
    }
  }

  /** Load a dual-stream file from a file descriptor by byte window. */
  public boolean loadFromFd(int fd, long offset, long length) {
    if (isLoaded.get()) {
      unload();
    }
    return load(nativeCreateDemuxer(fd, offset, length));
  }

  private boolean load(long demuxerPtr) {
    try {
      nativeDemuxerPtr = demuxerPtr;
      if (nativeDemuxerPtr == 0) {
        Log.e(TAG, "Failed to create demuxer");
        return false;
      }

      // Get video info
      int[] info = nativeGetVideoInfo(nativeDemuxerPtr);
      // Six entries are read below: width, height, frame count, fps * 1000, stream count, codec
      // id.
      if (info == null || info.length < 6) {
        Log.e(TAG, "Failed to get video info");
        nativeDestroyDemuxer(nativeDemuxerPtr);
        nativeDemuxerPtr = 0;
        return false;
      }

      width = info[0];
      height = info[1];
      totalFrames = info[2];
      int fpsMul1000 = info[3];
      int streamCount = info[4];
      int codecId = info[5];
      String mimeType = MediaCodecDecoders.mimeFor(codecId);

      // Frame rate arrives multiplied by 1000, so 29970 becomes 29.97 fps.
      frameRate = fpsMul1000 / 1000.0;
      duration = totalFrames / frameRate;

      logV(
          "Video: "
              + width
              + "x"
              + height
              + ", "
              + totalFrames
              + " frames, "
              + String.format("%.2f", frameRate)
              + " fps, "
              + streamCount
              + " streams, codec="
              + mimeType);

      if (streamCount < 2) {
        Log.e(TAG, "Not a dual-stream file");
        nativeDestroyDemuxer(nativeDemuxerPtr);
        nativeDemuxerPtr = 0;
        return false;
      }
      // useDecoders() must supply names before loading; unload() releases and clears them, so they
      // must be set again after it.
      if (decoderNames == null) {
        Log.e(TAG, "No decoders reserved");
        nativeDestroyDemuxer(nativeDemuxerPtr);
        nativeDemuxerPtr = 0;
        return false;
      }

      // Create SurfaceTexture-backed decoders
      colorDecoder = new SurfaceTextureVideoDecoder("color", mimeType, decoderNames[0]);
      alphaDecoder = new SurfaceTextureVideoDecoder("alpha", mimeType, decoderNames[1]);
      colorDecoder.setVerbose(verbose);
      alphaDecoder.setVerbose(verbose);

      // Configure decoders with each stream's color info.
      int[] colorInfo = nativeGetColorInfo(nativeDemuxerPtr);
      colorYuvToRgb = WebMAlphaPlayerNative.nativeYuvToRgbFor(
          colorInfo[0], colorInfo[1], width, height);
      int alphaRangeMode = MediaCodecColor.range(colorInfo[2]);
      // Full range passes alpha through; otherwise scale 255/219 and offset 16/255 stretch 16..235
      // to 0..1.
      alphaRange = (alphaRangeMode == MediaFormat.COLOR_RANGE_FULL)
          ? new float[] {1.0F, 0.0F}
          : new float[] {1.1643835F, 0.0627451F};
      // The color decoder takes colorInfo[0..1] and the alpha decoder colorInfo[2..3];
      // colorInfo[2] also chose alphaRange above.
      if (!colorDecoder.configure(width, height, colorInfo[0], colorInfo[1]) ||
          !alphaDecoder.configure(width, height, colorInfo[2], colorInfo[3])) {
        Log.e(TAG, "Failed to configure decoders");
        cleanup();
        return false;
      }
      // Register frame callbacks BEFORE starting decoders
      colorDecoder.setFrameCallback(this);
      alphaDecoder.setFrameCallback(this);

      if (!colorDecoder.start() || !alphaDecoder.start()) {
        Log.e(TAG, "Failed to start decoders");
        cleanup();
        return false;
      }

      // Create threads
      demuxThread = new HandlerThread("DemuxThread");
      demuxThread.start();
      demuxHandler = new Handler(demuxThread.getLooper());

      playbackThread = new HandlerThread("PlaybackThread");
      playbackThread.start();
      playbackHandler = new Handler(playbackThread.getLooper());

      // isLoaded must be true before the loops are posted, since both exit once it is false;
      // shouldStop is cleared because cleanup() leaves it set.
      isLoaded.set(true);
      shouldStop.set(false);
      playbackFrameIndex.set(0);
      // Same order as in reposition(): snapshot consumedPairs before presentFrame, so frame 0 is
      // held until a pair is really consumed.
      consumedPairsAtPresent = consumedPairs.get();
      // Frame 0 starts as a pending present, so the first frame is shown even before play() is
      // called.
      presentFrame.set(0);

      demuxHandler.post(this::demuxLoop);
      playbackHandler.post(this::playbackLoop);

      logV("Loaded successfully (direct OES pipeline)");
      if (eventCallback != null) {
        eventCallback.onLoaded(totalFrames, width, height, frameRate, duration);
      }
      return true;

    } catch (Exception e) {
      Log.e(TAG, "Load error: " + e.getMessage());
      cleanup();
      return false;
    }
  }

  public void play() {
    if (!isLoaded.get() || isPlaying.get()) return;
    // After a non-looping run ends, play() restarts from frame 0 unless a seek is already pending.
    if (!loop && playbackFrameIndex.get() >= totalFrames && seekRequest.get() < 0) {
      seekToFrame(0);
    }
    framesRendered = 0;
    lastPerfLogTime = System.nanoTime();
    isPlaying.set(true);
    logV("Playing");
  }

  public void pause() {
    isPlaying.set(false);
    logV("Paused");
  }

  public void stop() {
    isPlaying.set(false);
    seekToFrame(0);
    logV("Stopped");
  }

  public void seekToFrame(int frame) {
    if (!isLoaded.get() || totalFrames <= 0) return;
    // seeking is raised before the request is stored, so the playback loop stops pacing before the
    // demux thread acts on it.
    seeking.set(true);
    // Clamped to 0..totalFrames-1.
    seekRequest.set(Math.max(0, Math.min(frame, totalFrames - 1)));
  }

  public void seekToTime(double seconds) {
    // Negative values and NaN both fail the comparison and become 0.
    if (!(seconds > 0.0)) seconds = 0.0;
    // The small epsilon stops products that land just below a whole number from flooring to the
    // previous frame.
    int frame = (int) Math.floor(seconds * frameRate + 1e-6);
    seekToFrame(frame);
  }

  public void unload() {
    logV("Unloading");
    // Flags go down before cleanup() so both loops exit and their threads can be joined.
    shouldStop.set(true);
    isPlaying.set(false);
    isLoaded.set(false);
    cleanup();
    MediaCodecDecoders.release(decoderNames);
    decoderNames = null;
  }

  /** Set the playback speed multiplier. 1.0 = normal, 0.5 = half, 2.0 = double, etc. */
  public void setPlaybackSpeed(double speed) {
    // NaN and negatives also fail the comparison and become 0.01.
    playbackSpeed = speed > 0.01 ? speed : 0.01;
  }

  // Getters

  public boolean isLoaded() {
    return isLoaded.get();
  }

  public double getPlaybackSpeed() {
    return playbackSpeed;
  }

  public boolean isPlaying() {
    return isPlaying.get();
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getTotalFrames() {
    return totalFrames;
  }

  public double getFrameRate() {
    return frameRate;
  }

  public double getDuration() {
    return duration;
  }

  public int getCurrentFrame() {
    return playbackFrameIndex.get();
  }

  public SurfaceTextureVideoDecoder getColorDecoder() {
    return colorDecoder;
  }

  public SurfaceTextureVideoDecoder getAlphaDecoder() {
    return alphaDecoder;
  }

  /**
   * Latch one color+alpha pair when both decoders have released a frame, cache their transform
   * matrices and the color PTS, and bump consumedPairs (wakes the playback state machine).
   * Matrices are read via getColorTransformMatrix / getAlphaTransformMatrix afterward.
   *
   * @return true if a pair was consumed, false if either decoder had no pending frame
   */
  public boolean consumeFrames() {
    SurfaceTextureVideoDecoder cd = colorDecoder;
    SurfaceTextureVideoDecoder ad = alphaDecoder;
    if (cd == null || ad == null) return false;
    // Pair only when both decoders have released a frame; otherwise nothing is cleared and both
    // stay pending for the next call.
    if (!cd.wasFrameReleased() || !ad.wasFrameReleased()) return false;
    // Latch both, even if the first fails.
    boolean colorLatched = cd.latchReleasedFrame();
    boolean alphaLatched = ad.latchReleasedFrame();
    // On a failed latch the released flags stay set, so the pair is retried on the next call.
    if (!colorLatched || !alphaLatched) return false;
    cd.clearFrameReleased();
    ad.clearFrameReleased();
    cd.getTransformMatrix(colorTransformMatrix);
    ad.getTransformMatrix(alphaTransformMatrix);
    // The latched timestamp is in nanoseconds; stored in microseconds to compare with the playback
    // PTS values.
    consumedPtsUs = cd.getLatchedTimestampNs() / 1000L;
    consumedPairs.incrementAndGet();
    return true;
  }

  public int getColorOesTextureId() {
    final SurfaceTextureVideoDecoder cd = colorDecoder;
    return cd != null ? cd.getOesTextureId() : -1;
  }

  public int getAlphaOesTextureId() {
    final SurfaceTextureVideoDecoder ad = alphaDecoder;
    return ad != null ? ad.getOesTextureId() : -1;
  }

  /** Cached transform matrix for the color stream, set by the most recent consumeFrames() call. */
  public float[] getColorTransformMatrix() {
    return colorTransformMatrix;
  }

  /** Cached transform matrix for the alpha stream, set by the most recent consumeFrames() call. */
  public float[] getAlphaTransformMatrix() {
    return alphaTransformMatrix;
  }

  /** Per-track color YUV->RGB matrix used for this player's OES color draw. */
  public float[] getColorYuvToRgb() {
    return colorYuvToRgb;
  }

  /** Scale and offset pair for this player's alpha decoder output. */
  public float[] getAlphaRange() {
    return alphaRange;
  }

  // FrameAvailableCallback implementation

  @Override
  public void onFrameAvailable(SurfaceTextureVideoDecoder decoder, int frameIndex, long timestampNs) {
    // Decoder callbacks arriving after a stop are ignored.
    if (shouldStop.get()) return;
    // Only mark the decoder as dirty; the pair itself is claimed in consumeFrames().
    if (decoder == colorDecoder) {
      colorDirty.set(true);
    } else if (decoder == alphaDecoder) {
      alphaDirty.set(true);
    }
  }

  @Override
  public void onDecoderError(SurfaceTextureVideoDecoder decoder, String error) {
    Log.e(TAG, "[" + decoder.getLabel() + "] Error: " + error);
    if (eventCallback != null) {
      eventCallback.onError(error);
    }
  }

  // Demux Loop - feeds packet pairs to the decoders

  private void demuxLoop() {
    logV("Demux loop started");
    decodeFrameIndex = 0;
    int loopCount = 0;
    int stuckCount = 0;

    while (!shouldStop.get() && isLoaded.get()) {
      if (nativeDemuxerPtr == 0 || colorDecoder == null || alphaDecoder == null) {
        Log.w(TAG, "Demux loop: invalid state, exiting");
        break;
      }

      // getAndSet consumes the request; several seeks issued before this point collapse into the
      // latest one.
      int pendingSeek = seekRequest.getAndSet(-1);
      if (pendingSeek >= 0) {
        reposition(pendingSeek);
        continue;
      }

      Object[] pkt1 = nativeReadPacket(nativeDemuxerPtr);

      if (pkt1 == null) {
        // End of file
        logV("End of file at frame " + decodeFrameIndex);
        queueEndOfStream();
        if (loop) {
          waitForLastFrameDrawn();
          // A seek that arrived while waiting is handled at the loop top instead of looping.
          if (seekRequest.get() >= 0) {
            continue;
          }
          loopCount++;
          logV("Loop #" + loopCount + " - handling loop transition");

          // End of file with no pair read since the last restart; more than five such passes in a
          // row end the demux loop with an error.
          if (decodeFrameIndex == 0) {
            // Already at start - this is a stuck loop
            Log.e(TAG, "Stuck loop detected: EOF at frame 0");
            if (++stuckCount > 5) {
              Log.e(TAG, "Too many stuck loops, stopping");
              if (eventCallback != null) eventCallback.onError("Demuxer seek failed - cannot loop");
              break;
            }
            // Brief pause before retry
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              break;
            }
          } else {
            stuckCount = 0;
          }
          handleLoop();
        } else {
          // Not looping - just wait for stop/seek
          while (!shouldStop.get() && isLoaded.get() && seekRequest.get() < 0) {
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              break;
            }
          }
        }
        continue;
      }

      Object[] pkt2 = nativeReadPacket(nativeDemuxerPtr);
      if (pkt2 == null) {
        // Missing second packet - incomplete pair
        Log.w(TAG, "Missing second packet for frame " + decodeFrameIndex);
        // decodeFrameIndex is not advanced; the next iteration reads again.
        continue;
      }

      // Validate we got one color + one alpha packet in either order.
      int idx1 = (Integer) pkt1[0];
      int idx2 = (Integer) pkt2[0];
      Object[] colorPkt, alphaPkt;
      if (idx1 == 0 && idx2 == 1) {
        colorPkt = pkt1;
        alphaPkt = pkt2;
      } else if (idx1 == 1 && idx2 == 0) {
        colorPkt = pkt2;
        alphaPkt = pkt1;
      } else {
        Log.e(
            TAG, "Stream mismatch: got " + idx1 + "," + idx2 + " for frame " + decodeFrameIndex);
        continue;
      }

      // A zero in element 2 of the alpha packet ends the demux loop for good.
      boolean hasAlpha = (Integer) alphaPkt[2] != 0;
      if (!hasAlpha) {
        // No alpha data - can't render with the filter pipeline
        Log.e(TAG, "No alpha for frame " + decodeFrameIndex);
        if (eventCallback != null) eventCallback.onError("No alpha for frame " + decodeFrameIndex);
        break;
      }

      ByteBuffer colorBuffer = (ByteBuffer) colorPkt[1];
      long colorPts = (Long) colorPkt[3];
      ByteBuffer alphaBuffer = (ByteBuffer) alphaPkt[1];
      long alphaPts = (Long) alphaPkt[3];

      if (shouldStop.get()) break;
      // Re-read fields through locals so the compiler can prove non-null below.
      final SurfaceTextureVideoDecoder cd = colorDecoder;
      final SurfaceTextureVideoDecoder ad = alphaDecoder;
      if (cd == null || ad == null) break;

      // Queue to color decoder, retrying while its input buffers are full
      while (!cd.queueInputPacket(colorBuffer, colorPts, decodeFrameIndex)) {
        // A stop or pending seek abandons this packet instead of blocking here.
        if (shouldStop.get() || seekRequest.get() >= 0) break;
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          break;
        }
      }

      // Queue to alpha decoder
      while (!ad.queueInputPacket(alphaBuffer, alphaPts, decodeFrameIndex)) {
        if (shouldStop.get() || seekRequest.get() >= 0) break;
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          break;
        }
      }

      // Advanced even when a queue attempt was abandoned; reposition() and handleLoop() reset it.
      decodeFrameIndex++;
    }

    logV("Demux loop ended");
  }

  /** Wait until we learn the last frame is about to be shown before resetting the renderer. */
  private void waitForLastFrameDrawn() {
    long frameDurationUs = (long) (1_000_000.0 / frameRate);
    // Threshold sits half a frame before the last demuxed frame's start, to tolerate PTS jitter.
    // At 30 fps frameDurationUs is 33333; with decodeFrameIndex 90 it is 89 * 33333 - 16666 =
    // 2949971 us.
    long lastPtsUs = (decodeFrameIndex - 1) * frameDurationUs - frameDurationUs / 2;
    long befNs = 0;

    while (!shouldStop.get() && isLoaded.get() && seekRequest.get() < 0) {
      boolean beingShown =
          presentFrame.get() < 0
              && playbackFrameIndex.get() >= decodeFrameIndex; // showing final
      if (beingShown && befNs == 0) befNs = System.nanoTime();

      boolean consumedLast = consumedPtsUs >= lastPtsUs;
      // Return only once playback has passed the last demuxed frame and then either that frame's
      // PTS was consumed or 250 ms went by since it was first seen as shown.
      if (beingShown && (consumedLast || System.nanoTime() - befNs > LAST_FRAME_WAIT_NS))
        return;

      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private void queueEndOfStream() {
    // Signal end of stream to both decoders, skipping missing ones.
    SurfaceTextureVideoDecoder[] decoders = {colorDecoder, alphaDecoder};
    for (SurfaceTextureVideoDecoder decoder : decoders) {
      // A null decoder is skipped; an interrupt abandons both end-of-stream signals.
      while (decoder != null && !decoder.queueEndOfStream()) {
        if (shouldStop.get() || seekRequest.get() >= 0) break;
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  private void handleLoop() {
    logV("Loop transition starting...");
    if (shouldStop.get()) return;

    // Drain and flush must finish before the demuxer rewinds and the counters reset.
    drainAndFlushDecoders();

    // Re-read fields through locals so the compiler can prove non-null below.
    final SurfaceTextureVideoDecoder cd = colorDecoder;
    final SurfaceTextureVideoDecoder ad = alphaDecoder;
    // -1 clears the presentation target so early frames of the new pass do not fall below an old
    // threshold.
    if (cd != null) cd.setTargetPresentationTimeUs(-1);
    if (ad != null) ad.setTargetPresentationTimeUs(-1);

    // Seek demuxer back to start
    logV("Seeking demuxer to start...");
    if (nativeDemuxerPtr != 0) {
      nativeSeekToStart(nativeDemuxerPtr);
    }

    // Reset state for fresh start
    colorDirty.set(false);
    alphaDirty.set(false);
    decodeFrameIndex = 0;
    playbackFrameIndex.set(0);
    framesRendered = 0;
    lastPerfLogTime = System.nanoTime();

    if (eventCallback != null) {
      eventCallback.onLooped();
    }

    logV("Loop transition complete - resuming from frame 0");
    // Demux loop will continue with fresh packets from the start
  }

  private void reposition(int toFrame) {
    seeking.set(true);

    logV("Seeking to frame " + toFrame);

    // 1. Drain rendered frames from OpenGL BEFORE flushing
    drainAndFlushDecoders();

    // 2. Seek the demuxer so the next packet read is from the target region.
    // Compute midframe target to avoid edge effects at frame boundaries
    long frameDurationUs = (long) (1_000_000.0 / frameRate);
    // Aim at the middle of the target frame: frame 10 at 30 fps gives 10 * 33333 + 16666 = 349996
    // us.
    long targetTimeUs = (toFrame * frameDurationUs) + (frameDurationUs / 2);
    if (nativeDemuxerPtr != 0) {
      nativeSeekToTime(nativeDemuxerPtr, targetTimeUs);
    }

    // 3. Set drop threshold BEFORE queuing new packets - start of target frame
    final SurfaceTextureVideoDecoder cd = colorDecoder;
    final SurfaceTextureVideoDecoder ad = alphaDecoder;
    // Drop output earlier than half a frame before the target frame's start: 333330 - 16666 =
    // 316664 us for frame 10 at 30 fps.
    if (cd != null) cd.setDropBeforeUs((toFrame * frameDurationUs) - (frameDurationUs / 2));
    if (ad != null) ad.setDropBeforeUs((toFrame * frameDurationUs) - (frameDurationUs / 2));

    // Reset sync state
    colorDirty.set(false);
    alphaDirty.set(false);

    decodeFrameIndex = toFrame;
    playbackFrameIndex.set(toFrame);
    // The snapshot must come before presentFrame is set; otherwise the playback thread could
    // compare against an old snapshot and release the new present frame before it is drawn.
    consumedPairsAtPresent = consumedPairs.get();
    presentFrame.set(toFrame);

    // A newer seek queued meanwhile keeps seeking set, so the playback loop keeps waiting until
    // the demux loop handles it.
    if (seekRequest.get() < 0) {
      seeking.set(false);
    }
  }

  private void drainAndFlushDecoders() {
    // SurfaceTexture-backed decoders: post a runnable to the GL thread + wait.
    boolean needsDrain = glExecutor != null;

    if (needsDrain) {
      final Object drainLock = new Object();
      final AtomicBoolean drained = new AtomicBoolean(false);

      glExecutor.executeOnGLThread(
          () -> {
            final SurfaceTextureVideoDecoder cd = colorDecoder;
            final SurfaceTextureVideoDecoder ad = alphaDecoder;
            if (cd != null && cd.hasNewFrame()) cd.updateTexImage();
            if (ad != null && ad.hasNewFrame()) ad.updateTexImage();
            synchronized (drainLock) {
              drained.set(true);
              drainLock.notifyAll();
            }
          });

      // Wait up to 500ms for GL thread to finish
      synchronized (drainLock) {
        long waitMs = System.currentTimeMillis() + 500;
        // Re-checking drained means a notify that lands before wait() is not missed; after 500 ms
        // the flush proceeds whether or not the GL task ran.
        while (!drained.get() && System.currentTimeMillis() < waitMs) {
          try {
            drainLock.wait(50);
          } catch (InterruptedException e) {
            break;
          }
        }
      }
    }

    logV("Flushing decoders...");
    if (colorDecoder != null) colorDecoder.flush();
    if (alphaDecoder != null) alphaDecoder.flush();
    // Reset PTS so the first frame after flush is not stale from before the flush.
    consumedPtsUs = -1;
  }

  // Playback Loop
  //
  // Each iteration:
  // 1. While seeking, wait.
  // 2. With no pending present frame: pace the next frame and request a render.
  // 3. With a pending present frame: keep the decoder thresholds on it and release it once a
  //    new pair has been consumed.

  private void playbackLoop() {
    logV("Playback loop started");
    // Truncated to whole microseconds: 30 fps gives 33333.
    long frameDurationUs = (long) (1_000_000.0 / frameRate);
    long nextFrameTime = System.nanoTime();

    while (!shouldStop.get() && isLoaded.get()) {
      final SurfaceTextureVideoDecoder cd = colorDecoder;
      final SurfaceTextureVideoDecoder ad = alphaDecoder;
      if (cd == null || ad == null) break;

      double sp = playbackSpeed;
      if (sp <= 0.01) sp = 0.01;
      // Pacing interval for the current speed: 30 fps at speed 2.0 gives 1e9 / 60 = 16666666 ns.
      long spFrameDurationNs = (long) (1_000_000_000.0 / (frameRate * sp));
      if (seeking.get()) {
        try {
          Thread.sleep(2);
        } catch (InterruptedException e) {
          break;
        }
        continue;
      }

      int pf = presentFrame.get();
      if (pf < 0) {
        // Not playing → stay paused; sleep long enough not to pin a CPU.
        if (!isPlaying.get()) {
          try {
            Thread.sleep(16);
          } catch (InterruptedException e) {
            break;
          }
          // Resetting the schedule while paused keeps resume from rendering the frames missed
          // during the pause.
          nextFrameTime = System.nanoTime();
          continue;
        }

        long now = System.nanoTime();

        if (now >= nextFrameTime) {
          int frameIdx = playbackFrameIndex.get();

          // Non-loop EOS terminates here; loop EOS transitions at demux.
          if (!loop && frameIdx >= totalFrames) {
            // isPlaying goes false so onEnded fires once; the next pass takes the paused branch.
            isPlaying.set(false);
            if (eventCallback != null) eventCallback.onEnded();
            continue;
          }

          // Compute what PTS this frame should target
          long framePtsUs = frameIdx * frameDurationUs + (frameDurationUs / 2);

          // Set thresholds so MediaCodec drops frames before this PTS
          cd.setTargetPresentationTimeUs(framePtsUs);
          ad.setTargetPresentationTimeUs(framePtsUs);

          if (renderCallback != null) {
            renderCallback.onRenderRequested(frameIdx);
          }

          // compareAndSet so an index set by a concurrent reposition is not overwritten by this
          // advance.
          playbackFrameIndex.compareAndSet(frameIdx, frameIdx + 1);

          framesRendered++;
          nextFrameTime += spFrameDurationNs;

          // Do not try to catch up after falling more than three frames behind
          if (nextFrameTime < now - 3 * spFrameDurationNs) {
            nextFrameTime = now;
          }
        } else {
          long sleepMs = (nextFrameTime - now) / 1_000_000;
          if (sleepMs > 0) {
            try {
              // The sleep is capped at 16 ms so speed, seek and pause changes are seen promptly.
              Thread.sleep(Math.min(sleepMs, 16));
            } catch (InterruptedException e) {
              break;
            }
          }
        }

        // Perf line every 2 s, only when verbose.
        if (verbose && now - lastPerfLogTime >= 2_000_000_000L) {
          double elapsed = (now - lastPerfLogTime) / 1_000_000_000.0;
          double actualFps = framesRendered / elapsed;
          logV(
              String.format(
                  "PERF: fps=%.1f (target=%.1f), rendered=%d, playbackFrame=%d",
                  actualFps, frameRate, framesRendered, playbackFrameIndex.get()));
          framesRendered = 0;
          lastPerfLogTime = now;
        }

        continue;
      }

      // presentFrame still set - keep the thresholds on it so the decoders drop older frames.
      long presentPtsUs = pf * frameDurationUs + (frameDurationUs / 2);
      cd.setTargetPresentationTimeUs(presentPtsUs);
      ad.setTargetPresentationTimeUs(presentPtsUs);

      // A pair consumed since the present frame was set means it has been drawn.
      boolean frameReleased = consumedPairs.get() != consumedPairsAtPresent;
      // compareAndSet fails if a reposition replaced presentFrame meanwhile, leaving the new
      // target in place.
      if (frameReleased && presentFrame.compareAndSet(pf, -1)) {
        // The present frame was drawn, so pacing resumes at the next index one interval later.
        playbackFrameIndex.set(pf + 1);
        nextFrameTime = System.nanoTime() + spFrameDurationNs;
        continue;
      }

      // Both decoders have released a frame but it has not been drawn yet: request a render.
      if (!frameReleased && cd.wasFrameReleased() && ad.wasFrameReleased() && renderCallback != null) {
        renderCallback.onRenderRequested(pf);
      }

      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        break;
      }
    }

    logV("Playback loop ended");
  }

  // Cleanup

  private void cleanup() {
    logV("Starting cleanup...");
    shouldStop.set(true);

    if (demuxThread != null) {
      demuxThread.quitSafely();
      try {
        // The join waits at most 500 ms; decoders and demuxer are released afterwards regardless.
        demuxThread.join(500);
      } catch (InterruptedException ignored) {
      }
      demuxThread = null;
      demuxHandler = null;
    }

    if (playbackThread != null) {
      playbackThread.quitSafely();
      try {
        playbackThread.join(500);
      } catch (InterruptedException ignored) {
      }
      playbackThread = null;
      playbackHandler = null;
    }

    if (colorDecoder != null) {
      colorDecoder.release();
      colorDecoder = null;
    }

    if (alphaDecoder != null) {
      alphaDecoder.release();
      alphaDecoder = null;
    }

    if (nativeDemuxerPtr != 0) {
      nativeDestroyDemuxer(nativeDemuxerPtr);
      nativeDemuxerPtr = 0;
    }

    playbackFrameIndex.set(0);
    colorDirty.set(false);
    alphaDirty.set(false);

    logV("Cleanup complete");
  }

  /** Sets the decoder names to use for the color and alpha decoders. */
  void useDecoders(String[] names) {
    decoderNames = names;
  }

  public interface EventCallback {
    void onLoaded(int totalFrames, int width, int height, double frameRate, double duration);

    void onError(String error);

    void onLooped();

    void onEnded();
  }
}
