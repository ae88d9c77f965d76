/*
 * Serves an in-memory byte array as a RangeDataSource: each open sets the read position and
 * reports the array's full length, and each read copies from there and advances. A failing
 * instance throws on every open before touching any state.
 */
package dev.mediacache.rangesource;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/** Serves a byte array by range; a failing one fails every open. */
public final class BytesDataSource implements RangeDataSource {
    private final byte[] bytes;
    private final boolean failing;
    private int position;

    public BytesDataSource(byte[] bytes) {
        this(bytes, false);
    }

    public BytesDataSource(byte[] bytes, boolean failing) {
        this.bytes = bytes;
        this.failing = failing;
    }

    @Override
    public Info open(Uri uri, long position, Map<String, String> requestHeaders) throws IOException {
        if (failing) throw new IOException("upstream down");
        // The position is narrowed to int, since arrays are int-indexed.
        this.position = (int) position;
        return new Info(bytes.length, "\"v1\"", null);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        // n is what is left past the position, capped at length. For example, 300 000 bytes at
        // position 299 990 with length 16 give 10, and a position at or past the end gives -1.
        int n = Math.min(length, bytes.length - position);
        if (n <= 0) return -1;
        System.arraycopy(bytes, position, buffer, offset, n);
        position += n;
        return n;
    }

    @Override
    public void close() {
    }
}
