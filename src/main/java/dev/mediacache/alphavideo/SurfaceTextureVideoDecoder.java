/*
 * Decodes one video stream with MediaCodec straight into an OES texture and paces its frames to a
 * presentation target. The GL thread calls configure, then start spawns a polling thread. That
 * thread moves decoded buffers into a held queue under the shared lock, while callers queue input
 * and end-of-stream packets under the same lock. Each poll releases the newest due frame to the
 * Surface. The SurfaceTexture listener then raises newFrame so the GL thread can latch it with
 * updateTexImage, and flush and release also take the lock, so they run between polls.
 */
package dev.mediacache.alphavideo;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * One MediaCodec decoder that renders into a SurfaceTexture bound to an OES texture. Decoded
 * frames are held until the presentation target reaches them: the newest frame at or before the
 * target is released to the surface, older ones are dropped.
 */
public class SurfaceTextureVideoDecoder {

    private static final String TAG = "SurfaceTextureDecoder";
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    /**
     * The poll thread sleeps this long between passes outside the lock, which gives input
     * queueing, flush and release a chance to take it.
     */
    private static final long OUTPUT_POLL_MS = 2;

    public interface FrameAvailableCallback {
        void onFrameAvailable(SurfaceTextureVideoDecoder decoder, int frameIndex, long timestampNs);

        void onDecoderError(SurfaceTextureVideoDecoder decoder, String message);
    }

    /**
     * A decoded buffer the codec still owns until releaseOutputBuffer is called with its index,
     * tagged with its presentation time in microseconds.
     */
    private static final class Output {
        final int index;
        final long ptsUs;

        Output(int index, long ptsUs) {
            this.index = index;
            this.ptsUs = ptsUs;
        }
    }

    private final String label;
    private final String mime;
    private final String decoderName;
    /**
     * Guards codec and held; every codec call except start and stop happens inside it.
     */
    private final Object lock = new Object();
    private final ArrayDeque<Output> held = new ArrayDeque<>();
    /**
     * Reused by the poll thread only; takeOutput reads it right after dequeueOutputBuffer fills
     * it.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    private volatile boolean verbose;
    private volatile FrameAvailableCallback frameCallback;
    private MediaCodec codec;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int oesTextureId;
    private Thread outputThread;
    private volatile boolean running;

    /**
     * -1 disables dropping; takeOutput resets it to -1 once one frame is kept.
     */
    private volatile long dropBeforeUs = -1;
    private volatile long targetPresentationTimeUs = -1;
    /**
     * Set by the poll thread just before each render, so the frame-available listener reports
     * whatever was released last.
     */
    private volatile int releasedFrameIndex = -1;
    private volatile long releasedTimestampNs;
    private volatile boolean frameReleased;
    private volatile boolean newFrame;
    /**
     * Plain fields: latchedTimestampNs is touched only by updateTexImage, frameCounter only by the
     * poll thread.
     */
    private long latchedTimestampNs;
    private int frameCounter;

    public SurfaceTextureVideoDecoder(String label, String mime, String decoderName) {
        this.label = label;
        this.mime = mime;
        this.decoderName = decoderName;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public String getLabel() {
        return label;
    }

    /** Creates the texture, its SurfaceTexture and the codec; runs on the GL thread. */
    public boolean configure(int width, int height, int colorRange, int colorSpace) {
        try {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            oesTextureId = textures[0];
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, oesTextureId);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            surfaceTexture = new SurfaceTexture(oesTextureId);
            surfaceTexture.setOnFrameAvailableListener(texture -> {
                newFrame = true;
                FrameAvailableCallback callback = frameCallback;
                if (callback != null) {
                    callback.onFrameAvailable(this, releasedFrameIndex, releasedTimestampNs);
                }
            });
            surface = new Surface(surfaceTexture);

            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            MediaCodecColor.apply(format, colorRange, colorSpace, width, height);
            codec = MediaCodec.createByCodecName(decoderName);
            // Passing the surface makes decoded frames render into the texture instead of into
            // readable buffers.
            codec.configure(format, surface, null, 0);
            logV("configured " + decoderName + " " + width + "x" + height);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "[" + label + "] configure failed: " + e);
            return false;
        }
    }

    public void setFrameCallback(FrameAvailableCallback callback) {
        frameCallback = callback;
    }

    public boolean start() {
        // start works only after configure succeeded.
        if (codec == null) return false;
        try {
            codec.start();
        } catch (Exception e) {
            Log.e(TAG, "[" + label + "] start failed: " + e);
            return false;
        }
        // Set before the thread starts, so the loop's first check already passes.
        running = true;
        outputThread = new Thread(this::outputLoop, "Decoder-" + label);
        outputThread.setDaemon(true);
        outputThread.start();
        return true;
    }

    /** False when the codec has no free input buffer; the caller retries. */
    public boolean queueInputPacket(ByteBuffer data, long ptsUs, int frameIndex) {
        synchronized (lock) {
            if (codec == null || !running) return false;
            try {
                // A zero timeout never blocks, so the lock is held only briefly and a busy codec
                // just returns false.
                int index = codec.dequeueInputBuffer(0);
                if (index < 0) return false;
                ByteBuffer input = codec.getInputBuffer(index);
                // The duplicate and rewind copy from position 0 to the limit without moving the
                // caller's buffer. For example, position 100 and limit 400 still copy 400 bytes. A
                // packet larger than the input buffer makes put throw, which is reported as an
                // error.
                ByteBuffer source = data.duplicate();
                source.rewind();
                int size = source.remaining();
                input.clear();
                input.put(source);
                codec.queueInputBuffer(index, 0, size, ptsUs, 0);
                return true;
            } catch (Exception e) {
                reportError("queueing frame " + frameIndex + " failed: " + e);
                return false;
            }
        }
    }

    public boolean queueEndOfStream() {
        synchronized (lock) {
            if (codec == null || !running) return false;
            try {
                int index = codec.dequeueInputBuffer(0);
                if (index < 0) return false;
                // An empty buffer carrying only the end-of-stream flag.
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            } catch (Exception e) {
                reportError("end of stream failed: " + e);
                return false;
            }
        }
    }

    /** Drops every held frame and the codec's queued input. */
    public void flush() {
        synchronized (lock) {
            // codec.flush takes back every dequeued buffer, so held indexes become stale and are
            // dropped without being released.
            held.clear();
            frameReleased = false;
            if (codec == null) return;
            try {
                codec.flush();
            } catch (Exception e) {
                reportError("flush failed: " + e);
            }
        }
    }

    public void release() {
        // Cleared first so the loop stops at its next check. Even if the join times out, the loop
        // then finds codec null under the lock and exits.
        running = false;
        Thread thread = outputThread;
        outputThread = null;
        if (thread != null) {
            try {
                thread.join(500);
            } catch (InterruptedException ignored) {
            }
        }
        synchronized (lock) {
            held.clear();
            if (codec != null) {
                try {
                    // stop can throw, for example when the codec never started; it is ignored so
                    // release still runs.
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
                codec = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (oesTextureId != 0) {
                // A GL call, so it needs the GL context current, like configure.
                GLES20.glDeleteTextures(1, new int[] {oesTextureId}, 0);
                oesTextureId = 0;
            }
        }
    }

    /** Output frames before this time are dropped until one at or after it arrives. */
    public void setDropBeforeUs(long timeUs) {
        dropBeforeUs = timeUs;
    }

    /** Held frames up to this time become due; -1 holds every frame. */
    public void setTargetPresentationTimeUs(long timeUs) {
        targetPresentationTimeUs = timeUs;
    }

    public boolean hasNewFrame() {
        return newFrame;
    }

    /** Latches the newest frame into the texture; runs on the GL thread. */
    public void updateTexImage() {
        SurfaceTexture texture = surfaceTexture;
        if (texture == null) return;
        // Cleared before latching, so a frame arriving during the latch sets it again.
        newFrame = false;
        texture.updateTexImage();
        // This equals the nanosecond time passed to releaseOutputBuffer, for example pts 33366 µs
        // gives 33366000 ns.
        latchedTimestampNs = texture.getTimestamp();
    }

    public boolean wasFrameReleased() {
        return frameReleased;
    }

    /** Latches the frame released to the surface; false while it hasn't reached the texture. */
    public boolean latchReleasedFrame() {
        // Latches only after the listener has reported a frame; otherwise the texture would still
        // show the old image.
        if (!newFrame) return false;
        updateTexImage();
        return true;
    }

    public void clearFrameReleased() {
        frameReleased = false;
    }

    public void getTransformMatrix(float[] matrix) {
        SurfaceTexture texture = surfaceTexture;
        if (texture != null) texture.getTransformMatrix(matrix);
    }

    public long getLatchedTimestampNs() {
        return latchedTimestampNs;
    }

    public int getOesTextureId() {
        return oesTextureId;
    }

    private void outputLoop() {
        while (running) {
            synchronized (lock) {
                if (codec == null) break;
                try {
                    // Negative results, such as try-again or format-changed, are skipped.
                    int index = codec.dequeueOutputBuffer(info, 0);
                    if (index >= 0) {
                        takeOutput(index);
                    }
                    // Runs on every pass even without new output, so a target moved forward
                    // releases frames already held.
                    presentDue();
                } catch (Exception e) {
                    // Failures after release has begun are not reported.
                    if (running) reportError("decoding failed: " + e);
                }
            }
            try {
                Thread.sleep(OUTPUT_POLL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void takeOutput(int index) {
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            codec.releaseOutputBuffer(index, false);
            logV("end of stream");
            return;
        }
        long dropBefore = dropBeforeUs;
        // With dropBefore 2000000, a frame at 1966667 is discarded and one at 2000000 is kept.
        // Keeping it clears the threshold, so later frames are never dropped by it.
        if (dropBefore >= 0 && info.presentationTimeUs < dropBefore) {
            codec.releaseOutputBuffer(index, false);
            return;
        }
        dropBeforeUs = -1;
        held.add(new Output(index, info.presentationTimeUs));
    }

    /** Releases the newest held frame at or before the target to the surface. */
    private void presentDue() {
        long target = targetPresentationTimeUs;
        if (target < 0) return;
        Output due = null;
        // Scans from the front and stops at the first frame past the target. For example, with
        // held 0, 33, 66, 100 ms and target 70, frames 0 and 33 are discarded, 66 is rendered and
        // 100 stays held.
        while (!held.isEmpty() && held.peekFirst().ptsUs <= target) {
            if (due != null) codec.releaseOutputBuffer(due.index, false);
            due = held.pollFirst();
        }
        if (due == null) return;
        releasedFrameIndex = frameCounter++;
        // The render time is the pts in nanoseconds, which SurfaceTexture.getTimestamp later
        // returns.
        releasedTimestampNs = due.ptsUs * 1000L;
        codec.releaseOutputBuffer(due.index, due.ptsUs * 1000L);
        frameReleased = true;
    }

    /**
     * Errors go to the callback when one is set, otherwise to the log.
     */
    private void reportError(String message) {
        FrameAvailableCallback callback = frameCallback;
        if (callback != null) {
            callback.onDecoderError(this, message);
        } else {
            Log.e(TAG, "[" + label + "] " + message);
        }
    }

    private void logV(String message) {
        if (verbose) {
            Log.i(TAG, "[" + label + "] " + message);
        }
    }
}
