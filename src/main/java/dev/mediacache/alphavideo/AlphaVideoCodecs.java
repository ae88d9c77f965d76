/*
 * Loads the native library and, on first use, looks up optional codec modules by class name,
 * handing each module's plugin list to the native side. discover runs its loop once per process.
 * register and softwareDecoders both call discover first, so the modules are registered before an
 * explicit list is added or the decoders are listed. Absent modules are skipped quietly; broken
 * ones are logged.
 */
package dev.mediacache.alphavideo;

import android.util.Log;

public final class AlphaVideoCodecs {
    private static final String[] MODULES = {
            "dev.mediacache.alphavideo.vpx.VpxCodec",
            "dev.mediacache.alphavideo.av1.Av1Codec"
    };

    private static final String TAG = "AlphaVideoCodecs";
    private static boolean discovered;

    static {
        System.loadLibrary("alphavideo");
    }

    private AlphaVideoCodecs() {
    }

    /**
     * A native error comes back as a non-null string and is thrown here, whereas discover only
     * logs it.
     */
    public static synchronized void register(long pluginList) {
        discover();
        String error = nativeRegister(pluginList);
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
    }

    public static String[] softwareDecoders() {
        discover();
        return nativeSoftwareDecoders();
    }

    static synchronized void discover() {
        if (discovered) {
            return;
        }
        // Set before the loop, so a module that fails is not tried again on later calls.
        discovered = true;
        for (String module : MODULES) {
            Class<?> codec;
            try {
                codec = Class.forName(module);
            } catch (ClassNotFoundException absent) {
                continue;
            } catch (LinkageError broken) {
                // The module is there but can't be used: log it loudly.
                Log.e(TAG, module + " is there but its native library didn't load", broken);
                continue;
            }
            try {
                // Each module must have a static no-argument pluginList returning a Long; a null
                // return fails when unboxed and is logged below.
                String error = nativeRegister((Long) codec.getMethod("pluginList").invoke(null));
                if (error != null) {
                    Log.e(TAG, module + ": " + error);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Log.e(TAG, module + " didn't register", e);
            }
        }
    }

    private static native String nativeRegister(long pluginList);

    private static native String[] nativeSoftwareDecoders();
}
