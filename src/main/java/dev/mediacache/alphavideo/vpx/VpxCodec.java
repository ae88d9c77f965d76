package dev.mediacache.alphavideo.vpx;

/**
 * The codec plugin of this library. Loading this class loads
 * {@code libalphavideo_vpx.so}; {@link #pluginList} returns the native
 * plugin list it provides.
 */
public final class VpxCodec {
    static {
        // Runs once, on first use of the class. A missing library fails here with
        // UnsatisfiedLinkError before pluginList() can run.
        System.loadLibrary("alphavideo_vpx");
    }

    private VpxCodec() {}

    public static long pluginList() {
        return nativePluginList();
    }

    private static native long nativePluginList();
}
