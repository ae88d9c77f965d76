package dev.mediacache.alphavideo;

import android.util.Log;

final class RangeSourceLink {

    private static final String ADD_ON = "dev.mediacache.rangesource.RangeSource";
    private static final String TAG = "AlphaVideo";

    static {
        System.loadLibrary("alphavideo");
    }

    /**
     * Java runs static initializers in text order. The library load above must stay before this
     * field, because discover() calls a native method.
     */
    private static final long PLUGIN = discover();

    private RangeSourceLink() {}

    /** The add-on's plugin table, or 0 when it is absent or unusable. */
    static long plugin() {
        return PLUGIN;
    }

    /** Whether the range-source add-on is usable. */
    static boolean available() {
        return PLUGIN != 0;
    }

    /** The add-on is optional, so it is looked up by name; its table is checked
     *  natively before use. */
    private static long discover() {
        Class<?> addOn;
        try {
            addOn = Class.forName(ADD_ON);
        } catch (ClassNotFoundException absent) {
            return 0;
        } catch (LinkageError broken) {
            // The add-on is there but can't be used: log it loudly.
            Log.e(TAG, "range-source is there but its native library didn't load", broken);
            return 0;
        }
        try {
            // The cast unboxes the result. A null return throws NullPointerException and is logged
            // below.
            long plugin = (long) addOn.getMethod("plugin").invoke(null);
            // The native check returns 0 for a table it rejects, and that is cached like an absent
            // add-on.
            return nativeUsablePlugin(plugin);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.e(TAG, "range-source didn't give its table", e);
            return 0;
        }
    }

    private static native long nativeUsablePlugin(long plugin);
}
