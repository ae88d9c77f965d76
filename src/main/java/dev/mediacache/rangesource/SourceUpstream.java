/*
 * Turns a RangeDataSource's exceptions into integer results. open returns the source's size or -2,
 * and it stores the etag and lastModified that a successful open reports. read returns a byte
 * count, 0 at the end of the source, or -1. Every failure in open or read saves its text in error.
 * close and cancel swallow exceptions, and cancel hands the work to a shared pool so the caller
 * never waits on the source.
 */
package dev.mediacache.rangesource;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Wraps a RangeDataSource opened at a URI with request headers */
final class SourceUpstream {

    /**
     * Daemon threads mean queued cancellations never hold the process open. Every instance shares
     * this one pool.
     */
    private static final ExecutorService cancelExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "RangeSourceCancel");
        thread.setDaemon(true);
        return thread;
    });

    private final RangeDataSource source;
    private final Uri uri;
    private final Map<String, String> headers;

    String etag;
    String lastModified;
    String error;

    SourceUpstream(RangeDataSource source, Uri uri, Map<String, String> headers) {
        this.source = source;
        this.uri = uri;
        this.headers = headers;
    }

    long open(long position) {
        try {
            RangeDataSource.Info info = source.open(uri, position, headers);
            etag = info.etag;
            lastModified = info.lastModified;
            return info.size;
        } catch (Exception e) {
            error = describe(e);
            return -2;
        }
    }

    /** Retries empty reads; returns 0 at the end of the source and -1 on error */
    int read(byte[] buffer, int length) {
        try {
            int n;
            do {
                n = source.read(buffer, 0, length);
            } while (n == 0);
            return n < 0 ? 0 : n;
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

    /** Cancels the source off the calling thread */
    void cancel() {
        cancelExecutor.execute(() -> {
            try {
                source.cancel();
            } catch (Exception ignored) {
            }
        });
    }

    private static String describe(Exception e) {
        // When the exception has no message, toString still names its class.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
