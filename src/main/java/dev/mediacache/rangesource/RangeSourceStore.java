package dev.mediacache.rangesource;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Byte-range memory and disk cache backed by a native store.
 */
public final class RangeSourceStore implements Closeable {

    public enum Holds {
        /** Nothing is cached for the item */
        NONE,
        /** Only some pieces of the item are cached */
        PART,
        /** The complete item is cached */
        WHOLE;
    }

    static {
        // Loaded in the static initializer so the natives are bound before any factory runs; a
        // missing library fails class initialization.
        System.loadLibrary("rangesource");
    }

    /**
     * Zero means closed; every call except close goes through checked() and fails with
     * IllegalStateException once this is zero.
     */
    private long handle;

    private RangeSourceStore(long handle) {
        this.handle = handle;
    }

    /**
     * Opens a disk-backed store.
     *
     * @param directory the directory holding the store
     * @param maxBytes requested disk ceiling
     */
    public static RangeSourceStore disk(File directory, long maxBytes) throws IOException {
        long handle = nativeDisk(directory.getPath(), maxBytes);
        // The native side returns 0 when it cannot create the store.
        if (handle == 0) {
            throw new IOException("Cannot create a store in " + directory);
        }
        return new RangeSourceStore(handle);
    }

    /** Opens a memory-only store */
    public static RangeSourceStore memory(String name, long maxBytes) {
        return new RangeSourceStore(nativeMemory(name, maxBytes));
    }

    /** The size of everything held in the store */
    public synchronized long bytesUsed() {
        return nativeBytesUsed(checked());
    }

    /** Sets the byte limit */
    public synchronized void setMaxBytes(long maxBytes) {
        nativeSetMaxBytes(checked(), maxBytes);
    }

    /** What, if anything, is held for a cache key */
    public synchronized Holds holds(String key) {
        // The native code's return value is used as an ordinal, so NONE, PART and WHOLE must stay
        // in this order; a value outside 0..2 throws ArrayIndexOutOfBoundsException.
        return Holds.values()[nativeHolds(checked(), key)];
    }

    /** Removes the item from the store */
    public synchronized void remove(String key) {
        nativeRemove(checked(), key);
    }

    /** Empties the store */
    public synchronized void clear() {
        nativeClear(checked());
    }

    @Override
    public synchronized void close() {
        // Closing twice is harmless: the handle is released once and then stays zero.
        if (handle != 0) {
            nativeRelease(handle);
        }
        handle = 0;
    }

    /**
     * Fails if the store is already closed.
     */
    synchronized long retain() {
        return nativeRetain(checked());
    }

    private long checked() {
        if (handle == 0) {
            throw new IllegalStateException("The store is closed");
        }
        return handle;
    }

    private static native long nativeDisk(String directory, long maxBytes);

    private static native long nativeMemory(String name, long maxBytes);

    private static native long nativeRetain(long handle);

    private static native void nativeRelease(long handle);

    private static native long nativeBytesUsed(long handle);

    private static native void nativeSetMaxBytes(long handle, long maxBytes);

    private static native int nativeHolds(long handle, String key);

    private static native void nativeRemove(long handle, String key);

    private static native void nativeClear(long handle);
}
