package dev.mediacache.alphavideo;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Java side of a native reader that fetches and stores a source. */
final class SourceReader {

    /**
     * The ordinal is what reaches native code, so reordering these values changes their meaning
     * there.
     */
    enum Storage {
        DISK,
        MEMORY,
        NONE,
    }

    static final class Upstream {

        /**
         * Cancels run on a background thread so the caller never blocks on the fetcher.
         */
        private static final ExecutorService cancelExecutor =
                Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "AlphaVideoCancel");
                    thread.setDaemon(true);
                    return thread;
                });

        private final Fetcher source;
        private final Uri uri;

        private final Map<String, String> headers;

        /** Validators from the last successful open. */
        String etag;
        String lastModified;
        String error;

        Upstream(Fetcher source, Uri uri, Map<String, String> headers) {
            this.source = source;
            this.uri = uri;
            this.headers = headers;
        }

        /** -1 when it does not know the size, -2 on error. */
        long open(long offset) {
            try {
                Fetcher.Info info = source.open(uri, offset, headers);
                // The validators change only on a successful open. After a failure, error holds
                // the message and the previous etag stays.
                etag = info.etag;
                lastModified = info.lastModified;
                return info.size;
            } catch (Exception e) {
                error = describe(e);
                // -2 keeps errors apart from -1, which means the size is unknown.
                return -2;
            }
        }

        /** 0 at the end, -1 on error. Empty reads are retried, so 0 means only the end. */
        int read(byte[] buffer, int length) {
            try {
                int read;
                do {
                    read = source.read(buffer, 0, length);
                } while (read == 0);
                // The fetcher's -1 for end of stream becomes 0, which leaves -1 free to mean an
                // error.
                return read >= 0 ? read : 0;
            } catch (Exception e) {
                error = describe(e);
                return -1;
            }
        }

        void close() {
            try {
                source.close();
            } catch (Exception ignored) {
            }
        }

        /** Runs the cancel off the caller's thread. */
        void cancel() {
            cancelExecutor.execute(() -> {
                try {
                    source.cancel();
                } catch (Exception ignored) {
                }
            });
        }

        private static String describe(Exception e) {
            // An exception without a message falls back to toString(), so error is never null
            // after a failure.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    static {
        System.loadLibrary("alphavideo");
    }

    /**
     * 0 once closed. Guarded by this object's lock.
     */
    private long handle;

    private SourceReader(long handle) {
        this.handle = handle;
    }

    /**
     * Opens a native reader over {@code source}; throws with the native error when it fails.
     */
    static SourceReader open(
            Fetcher source,
            Uri uri,
            Map<String, String> headers,
            Storage storage,
            String storeDir,
            String have,
            long maxBytes,
            String keepDir) throws IOException {
        Upstream upstream = new Upstream(source, uri, headers);
        // A one-slot array lets native code hand back an error message alongside the handle.
        String[] error = new String[1];
        long handle = nativeOpen(
                RangeSourceLink.plugin(),
                upstream,
                storage.ordinal(),
                storeDir,
                have,
                maxBytes,
                keepDir,
                error);
        if (handle == 0) {
            throw new IOException(error[0] != null ? error[0] : "Cannot open " + uri);
        }
        return new SourceReader(handle);
    }

    /** A new native reference to the reader, or 0 when it is closed. */
    synchronized long retain() {
        return handle != 0 ? nativeRetain(handle) : 0;
    }

    /** Releases a reference taken with retain(). */
    static void release(long reference) {
        // A 0 reference is ignored, so closing twice or releasing a failed retain() does nothing.
        if (reference != 0) nativeRelease(reference);
    }

    /** Fetches the whole source through the reader; blocks until it is done. */
    void fetchAll() throws IOException {
        // The lease keeps the native reader alive through the fetch, even if close() runs on
        // another thread meanwhile.
        long lease = retain();
        if (lease == 0) throw new IOException("The reader is closed");
        try {
            String error = nativeFetchAll(lease);
            if (error != null) throw new IOException(error);
        } finally {
            release(lease);
        }
    }

    /**
     * Drops the reader's own reference; references taken with retain() keep it alive
     * until they are released.
     */
    void close() {
        long h;
        synchronized (this) {
            // The handle is swapped to 0 under the lock, so only one close() releases the reader's
            // own reference. Later retain() calls return 0.
            h = handle;
            handle = 0;
        }
        release(h);
    }

    private static native long nativeOpen(
            long plugin,
            Upstream upstream,
            int storage,
            String dir,
            String have,
            long maxBytes,
            String keepDir,
            String[] error);

    private static native long nativeRetain(long handle);

    private static native void nativeRelease(long reference);

    private static native String nativeFetchAll(long lease);
}
