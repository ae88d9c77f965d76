/*
 * Java entry points to a native WebM player whose frames carry an alpha plane. The static block
 * loads the library and runs codec discovery before any native method, so codec modules are
 * registered before a player is created. A player is a long handle from nativeCreate that every
 * other call takes, ending with nativeDestroy. Playback events and decoded frames come back
 * through the PlayerListener given to nativeSetListener.
 */
package dev.mediacache.alphavideo;

import java.nio.ByteBuffer;

public class WebMAlphaPlayerNative {

    static {
        System.loadLibrary("alphavideo");
        // Needed because AlphaVideoCodecs' own static block only loads the library; without it no
        // codec module is registered until register or softwareDecoders is first called.
        AlphaVideoCodecs.discover();
    }

    /**
     * Callbacks from the native player; onFrame passes the Y, U, V and alpha planes as separate
     * buffers along with the frame size.
     */
    public interface PlayerListener {
        void onLoad(int totalFrames, int width, int height);

        void onError(String message, String code);
        
        void onPlay();

        void onPause();

        void onStop();

        void onEnd();

        void onLoop();
        
        void onPreloadComplete(int frameCount, double durationMs);
        
        void onFrame(
                int index,
                ByteBuffer y,
                ByteBuffer u,
                ByteBuffer v,
                ByteBuffer a,
                int width,
                int height);
    }

    public static native long nativeCreate(
            int threads,
            int cacheSize,
            boolean preloadAllFrames,
            boolean loop,
            double speed,
            String mode,
            int prefetchAhead);

    public static native void nativeDestroy(long playerPtr);

    public static native boolean nativeLoadFromFile(long playerPtr, String path);

    public static native boolean nativeLoadFromBytes(long playerPtr, byte[] data);

    public static native boolean nativeLoadFromFd(
            long playerPtr,
            int fd,
            long offsetBytes,
            long lengthBytes);

    /**
     * Takes a reference from SourceReader.retain rather than a SourceReader object.
     */
    static native boolean nativeLoadFromReader(long playerPtr, long leaseHandle);

    public static native WebMFrame nativeGetFrame(long playerPtr, int frameIndex);
    
    public static native int nativeGetTotalFrames(long playerPtr);

    public static native int nativeGetCurrentFrame(long playerPtr);

    public static native double nativeGetDuration(long playerPtr);

    public static native double nativeGetFrameRate(long playerPtr);

    public static native int nativeGetWidth(long playerPtr);

    public static native boolean nativeIsPlaying(long playerPtr);

    public static native void nativePlay(long playerPtr);

    public static native void nativePause(long playerPtr);

    public static native void nativeStop(long playerPtr);

    public static native void nativeSeekToTime(long playerPtr, double timeMs);

    public static native void nativeSeekToFrame(long playerPtr, int frameIndex);

    public static native String nativeGetLibraryVersions();

    public static native void nativeSetListener(long playerPtr, PlayerListener listener);

    public static native void nativeSetVerbose(long playerPtr, boolean verbose);

    public static native String nativeGetDecoderName(long playerPtr);

    public static native void nativeUnload(long playerPtr);

    public static native boolean nativeIsLoaded(long playerPtr);

    public static native float[] nativeGetYuvToRgb(long playerPtr);

    /** The YUV to RGB conversion for the given color range, space and size, without
     *  a player. */
    public static native float[] nativeYuvToRgbFor(
            int colorRange, int colorSpace, int width, int height);

    public static native long[] nativeGetStats(long playerPtr);

    public static native void nativeResetStats(long playerPtr);

    public static native void nativeSetPlaybackSpeed(long playerPtr, double speed);

    public static native int nativeGetHeight(long playerPtr);
}
