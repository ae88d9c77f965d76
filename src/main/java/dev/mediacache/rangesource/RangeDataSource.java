package dev.mediacache.rangesource;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/**
 * One source that can be read from an arbitrary byte position: open()
 * positions a connection, read() reads sequentially from there. One
 * instance per connection.
 */
public interface RangeDataSource {
    final class Info {
        public static final long UNKNOWN_SIZE = -1;

        /** Total size of the resource this range belongs to, or UNKNOWN_SIZE. */
        public final long size;

        /** Validators of the resource, or null. */
        public final String etag;
        public final String lastModified;

        public Info(long size) {
            this(size, null, null);
        }

        public Info(long size, String etag, String lastModified) {
            // Any negative size collapses to UNKNOWN_SIZE, so -5 becomes -1 and callers test a
            // single value.
            this.size = size >= 0 ? size : UNKNOWN_SIZE;
            this.etag = etag;
            this.lastModified = lastModified;
        }
    }

    /**
     * Open a blocking connection positioned at {@code position} and return
     * what the source knows of the resource.
     */
    Info open(Uri uri, long position, Map<String, String> requestHeaders) throws IOException;

    /** Reads sequentially from the opened position. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    /** Best-effort cancel: called from another thread to interrupt a blocking open()/read(). */
    default void cancel() {
    }

    /** Factory type registered with {@link RangeDataSources}. */
    interface Factory {
        /**
         * Each call should return a fresh instance, since one source serves one connection.
         */
        RangeDataSource create();
    }
}
