package dev.mediacache.rangesource;

import android.net.Uri;

import java.io.IOException;

/**
 * Entry points for turning a URI into a {@link RangeSourceReader}: the http(s)
 * reader path. Loads the native library on first use.
 */
public final class RangeSource {
    static {
        // Loaded on first use of this class. RangeSourceReader loads the same library, and a
        // second load is a no-op, so either class may be used first.
        System.loadLibrary("rangesource");
    }

    private RangeSource() {}

    /** The native plugin handle of this library. */
    public static long plugin() {
        return nativePlugin();
    }

    /** The version of the native library. */
    public static String version() {
        return nativeVersion();
    }

    /**
     * Opens an http(s) URL for random access. {@code store} is optional
     * (null = no persistence).
     */
    public static RangeSourceReader open(String url, RangeSourceStore store) throws IOException {
        // The URL string is the store key exactly as given. Two spellings of the same URL are
        // separate entries in a store.
        return RangeSourceReader.open(new RangeHttpDataSource(), Uri.parse(url),
                store, url, null);
    }

    /** As {@link #open(String, RangeSourceStore)} through a given data source. */
    public static RangeSourceReader open(Uri uri, RangeDataSource source,
                                         RangeSourceStore store) throws IOException {
        // Here the key is uri.toString(), and options are left at their defaults.
        return RangeSourceReader.open(source, uri, store, uri.toString(), null);
    }

    // ---- Native ------------

    private static native long nativePlugin();

    private static native String nativeVersion();
}
