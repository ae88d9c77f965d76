/*
 * Adapts a RangeDataSource from the range-source add-on to Fetcher by passing each call straight
 * through; open copies the add-on's size and validators into a Fetcher.Info, which turns a
 * negative size into UNKNOWN_SIZE.
 */
package dev.mediacache.alphavideo;

import android.net.Uri;

import dev.mediacache.rangesource.RangeDataSource;
import dev.mediacache.rangesource.RangeDataSources;

import java.io.IOException;
import java.util.Map;

final class AppDataSource implements Fetcher {

    private final RangeDataSource source;

    private AppDataSource(RangeDataSource source) {
        this.source = source;
    }

    /**
     * Returns null when no factory is registered under id, so callers must check the result.
     */
    static Fetcher create(String id) {
        RangeDataSource.Factory factory = RangeDataSources.get(id);
        return factory != null ? new AppDataSource(factory.create()) : null;
    }

    @Override
    public Info open(Uri uri, long position, Map<String, String> headers) throws IOException {
        RangeDataSource.Info info = source.open(uri, position, headers);
        return new Info(info.size, info.etag, info.lastModified);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return source.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public void cancel() {
        source.cancel();
    }
}
