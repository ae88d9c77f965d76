package dev.mediacache.rangesource;

import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Random access to one resource through the native range cache, fed by a
 * {@link RangeDataSource} and optionally persisted in a
 * {@link RangeSourceStore}.
 */
public final class RangeSourceReader implements Closeable {
    /** tryRead's non-blocking "not cached yet" result. */
    public static final int PENDING = -2;

    static {
        System.loadLibrary("rangesource");
    }

    /** Counters of the reader's upstream traffic. */
    public static final class Stats {
        /** Opens of the upstream. */
        public final long opens;

        /** Bytes pulled from the upstream. */
        public final long bytesFetched;

        Stats(long opens, long bytesFetched) {
            this.opens = opens;
            this.bytesFetched = bytesFetched;
        }
    }

    public static final class Options {
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Settings not set stay -1 in values().
         */
        private long blockSize = -1;
        private long memoryBytes = -1;
        private long readAheadBytes = -1;
        private long reconnectGap = -1;
        private long retries = -1;
        private long retryDelayMs = -1;

        public Options setHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Options setHeaders(Map<String, String> headers) {
            this.headers.clear();
            if (headers != null)
                this.headers.putAll(headers);
            return this;
        }

        public Options setBlockSize(long bytes) {
            blockSize = bytes;
            return this;
        }

        public Options setMemoryBytes(long bytes) {
            memoryBytes = bytes;
            return this;
        }

        public Options setReadAheadBytes(long bytes) {
            readAheadBytes = bytes;
            return this;
        }

        public Options setReconnectGap(long bytes) {
            reconnectGap = bytes;
            return this;
        }

        public Options setRetries(int count, long delayMs) {
            retries = count;
            retryDelayMs = delayMs;
            return this;
        }

        /** blockSize, memoryBytes, readAheadBytes, reconnectGap, retries, delayMs. */
        long[] values() {
            // Position is the only thing naming each value in this array. Reordering it changes
            // which setting nativeOpen receives.
            return new long[]{blockSize, memoryBytes, readAheadBytes, reconnectGap,
                    retries, retryDelayMs};
        }
    }

    private long handle; // native handle, zeroed by close()
    private final String description;

    private RangeSourceReader(long handle, String description) {
        this.handle = handle;
        this.description = description;
    }

    /**
     * Opens a reader over {@code source} at {@code uri}. {@code store} may be
     * null; {@code key} identifies the resource and defaults to the URI;
     * {@code options} may be null.
     */
    public static RangeSourceReader open(RangeDataSource source, Uri uri,
                                         RangeSourceStore store, String key,
                                         Options options) throws IOException {
        Options o = options != null ? options : new Options();
        // Copied, so later changes to the Options do not reach a reader that is already open.
        Map<String, String> headers = o.headers.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(o.headers));
        // One-slot out parameter: nativeOpen fills error[0] when it returns 0.
        String[] error = new String[1];
        // The native side gets its own reference to the store.
        long storeRef = store != null ? store.retain() : 0;
        long handle = nativeOpen(new SourceUpstream(source, uri, headers), storeRef,
                key != null ? key : uri.toString(), o.values(), error);
        if (handle == 0)
            throw new IOException(error[0] != null ? error[0] : "Cannot open " + uri);
        // The description is the URI, not the key, so messages name what was opened.
        return new RangeSourceReader(handle, uri.toString());
    }

    /** The resource's total size, or -1 when unknown or closed. */
    public long size() {
        // Every native call holds its own reference. A close() on another thread then drops only
        // open()'s reference while this call still holds one.
        long ref = retain();
        if (ref == 0)
            return -1;
        try {
            return nativeSize(ref);
        } finally {
            nativeRelease(ref);
        }
    }

    /**
     * Reads up to {@code length} bytes at {@code position} into
     * {@code buffer}, blocking until bytes are available; -1 at end of
     * stream.
     *
     * @throws IOException the reader is closed or the read failed
     */
    public int read(long position, byte[] buffer, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > buffer.length)
            throw new IndexOutOfBoundsException();
        // Returns before touching the handle, so a zero-length read succeeds even on a closed
        // reader.
        if (length == 0)
            return 0;
        long ref = retained();
        try {
            int n = nativeRead(ref, position, buffer, offset, length);
            // Native 0 means end of stream. It can only mean that here because length 0 was
            // handled above.
            return n == 0 ? -1 : n;
        } finally {
            nativeRelease(ref);
        }
    }

    /**
     * The buffer variant of read(): reads into the buffer's remaining space
     * and advances the buffer's position by the bytes read; -1 at end of
     * stream.
     */
    public int read(long position, ByteBuffer buffer) throws IOException {
        int length = buffer.remaining();
        if (length == 0)
            return 0;
        int n;
        if (buffer.isDirect()) {
            long ref = retained();
            try {
                // Direct buffers go to native code with their position as the offset, with no
                // Java-side copy.
                n = nativeReadDirect(ref, position, buffer, buffer.position(), length);
            } finally {
                nativeRelease(ref);
            }
            if (n == 0)
                return -1;
        } else if (buffer.hasArray()) {
            // The backing array index is arrayOffset + position. A slice starting at array index
            // 16 with position 4 is read into index 20.
            n = read(position, buffer.array(), buffer.arrayOffset() + buffer.position(), length);
            if (n < 0)
                return -1;
        } else {
            // No accessible array: read through a scratch array and copy out.
            byte[] scratch = new byte[length];
            n = read(position, scratch, 0, length);
            if (n < 0)
                return -1;
            // duplicate() keeps this put from moving the buffer's position. The single advance
            // below then covers all three paths.
            buffer.duplicate().put(scratch, 0, n);
        }
        ((Buffer) buffer).position(buffer.position() + n);
        return n;
    }

    /**
     * Non-blocking read from what is already cached: returns
     * {@link #PENDING} when a needed byte is not cached yet, -1 at end of
     * stream; other failures throw.
     */
    public int tryRead(long position, byte[] buffer, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > buffer.length)
            throw new IndexOutOfBoundsException();
        long ref = retained();
        try {
            int n = nativeTryRead(ref, position, buffer, offset, length);
            // Tested before the general n < 0 check, since PENDING (-2) is negative too.
            if (n == PENDING)
                return PENDING;
            if (n < 0)
                throw new IOException("Reading " + description + " failed: " + nativeLastError(ref));
            // With length 0 a result of 0 stays 0 rather than meaning end of stream.
            return n == 0 && length > 0 ? -1 : n;
        } finally {
            nativeRelease(ref);
        }
    }

    /** Fetches the whole resource into the cache. */
    public void fetchAll() throws IOException {
        long ref = retained();
        try {
            String error = nativeFetchAll(ref);
            if (error != null)
                throw new IOException(error);
        } finally {
            nativeRelease(ref);
        }
    }

    /** A sequential, skippable view starting at {@code position}. */
    public InputStream inputStream(long position) {
        return new InputStream() {
            // Each stream keeps its own position. Several streams can share one reader without
            // moving each other.
            private long offset = position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // The & 0xff mask turns byte 0xFF into 255, so it is not mistaken for the -1 end
                // marker.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int start, int count) throws IOException {
                if (count == 0)
                    return 0;
                int n = RangeSourceReader.this.read(offset, buffer, start, count);
                // Only positive counts advance; the -1 at end of stream leaves offset unchanged.
                if (n > 0)
                    offset += n;
                return n;
            }

            @Override
            public long skip(long count) {
                if (count <= 0)
                    return 0;
                // Nothing is read; skip only moves the offset. With size 100 and offset 90,
                // skip(50) returns 10. An unknown size, or a closed reader (-1), leaves count
                // unclamped.
                long total = size();
                long skippable = total >= 0 ? Math.max(0, Math.min(count, total - offset)) : count;
                offset += skippable;
                return skippable;
            }
        };
    }

    public Stats stats() {
        long ref = retain();
        // A closed reader reports zero counters rather than throwing.
        if (ref == 0)
            return new Stats(0, 0);
        try {
            long[] values = new long[2];
            nativeStats(ref, values);
            return new Stats(values[0], values[1]);
        } finally {
            nativeRelease(ref);
        }
    }

    @Override
    public void close() {
        long h;
        // Swapped under the same lock as retain(). Only one close() sees a non-zero handle, and no
        // new reference can be taken once it is 0.
        synchronized (this) {
            h = handle;
            handle = 0;
        }
        if (h == 0)
            return;
        // This order matters: blocked reads are woken while their references keep the handle
        // alive. Their own releases follow.
        nativeClose(h); // unblock blocked read()s ...
        nativeRelease(h); // ... then drop the reference open() took
    }

    @Override
    public String toString() {
        return description;
    }

    private synchronized long retain() {
        return handle != 0 ? nativeRetain(handle) : 0;
    }

    private long retained() throws IOException {
        long ref = retain();
        if (ref == 0)
            throw new IOException("The reader is closed");
        return ref;
    }

    // ---- Native ------------

    private static native void nativeClose(long handle);
    private static native void nativeRelease(long handle);
    private static native long nativeOpen(SourceUpstream upstream, long storeHandle,
                                          String key, long[] options, String[] outError);
    private static native long nativeRetain(long handle);
    private static native long nativeSize(long handle);
    private static native int nativeRead(long handle, long position, byte[] buffer,
                                         int offset, int length);

    private static native int nativeReadDirect(long handle, long position, ByteBuffer dst,
                                               int offset, int length);

    private static native int nativeTryRead(long handle, long position, byte[] buffer,
                                            int offset, int length);

    private static native String nativeFetchAll(long handle);

    private static native String nativeLastError(long handle);

    private static native void nativeStats(long handle, long[] outValues);
}
