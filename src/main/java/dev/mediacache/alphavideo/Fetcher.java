/*
 * Contract for a byte source read from a position: open starts there and reports size and
 * validators, read fills a buffer, close ends the read, and cancel stops it.
 */
package dev.mediacache.alphavideo;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

interface Fetcher {

    /**
     * Size of the source, and validators to know whether the cached data is good.
     */
    final class Info {

        static final long UNKNOWN_SIZE = -1;
        final long size;
        final String etag;
        final String lastModified;

        Info(long size, String etag, String lastModified) {
            // A size such as -5 is stored as UNKNOWN_SIZE, so callers test one value only.
            this.size = size >= 0 ? size : UNKNOWN_SIZE;
            this.etag = etag;
            this.lastModified = lastModified;
        }
    }

    Info open(Uri uri, long position, Map<String, String> headers) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    void cancel();
}
