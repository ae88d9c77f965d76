/*
 * Fetches an http or https URL from a byte position and streams the body through read. open sends
 * a Range request and follows up to five redirects by hand. It then maps the status to a
 * Fetcher.Info: 200 skips forward to the position, 206 must start at it, 416 reports the size with
 * nothing to read, and any other status throws. cancel may run on another thread, so it only sets
 * a flag and disconnects the current connection, which makes a blocked read fail.
 */
package dev.mediacache.alphavideo;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpFetcher implements Fetcher {

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int MAX_REDIRECTS = 5;
    private static final String USER_AGENT = "AlphaVideo/1.0";

    /**
     * Captures the first byte and the total from a header such as "bytes 100-199/1000"; the total
     * may be "*".
     */
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes\\s+(\\d+)-\\d+/(\\d+|\\*)");
    private static final Pattern UNSATISFIED_RANGE =
            Pattern.compile("bytes\\s+\\*/(\\d+)");

    /**
     * volatile because cancel reads it from another thread while open or read runs.
     */
    private volatile HttpURLConnection connection;
    private InputStream in;
    private volatile boolean cancelled = false;

    @Override
    public Info open(Uri uri, long position, Map<String, String> headers)
            throws IOException {
        // Drops any earlier connection, so one fetcher can be reopened at a new position.
        close();

        URL url = new URL(uri.toString());

        // Redirects are followed by hand so that every request carries the Range header.
        HttpURLConnection c;
        int status;
        int redirects = 0;

        while (true) {
            c = connect(url, position, headers);
            status = c.getResponseCode();
            if (!isRedirect(status)) break;

            String location = c.getHeaderField("Location");
            close();

            if (location == null) {
                throw new IOException("HTTP " + status + " without a Location for " + url);
            }

            // Tested only when a redirect has arrived, so five hops are followed and the sixth
            // throws: redirects climbs 0 to 5, then equals MAX_REDIRECTS.
            if (redirects == MAX_REDIRECTS) {
                throw new IOException("Too many redirects for " + uri);
            }

            URL next = new URL(url, location);
            // The caller's headers are only sent to the scheme and host they were meant for.
            if (!next.getProtocol().equals(url.getProtocol()) || !next.getHost().equalsIgnoreCase(url.getHost())) {
                // Once cleared, the headers stay empty for every later hop, even one back to the
                // first host.
                headers = Collections.emptyMap();
            }
            url = next;
            redirects++;
        }

        String etag = c.getHeaderField("ETag");
        String lastModified = c.getHeaderField("Last-Modified");

        switch (status) {
            case 200: {
                // The server sent everything: use what it can give, rather than fail
                // because it doesn't know Range.
                long size = c.getContentLengthLong();
                in = c.getInputStream();
                skip(position);
                return new Info(size, etag, lastModified);
            }
            case 206: {
                // The part must start exactly where it was asked to.
                String contentRange = c.getHeaderField("Content-Range");
                // String.valueOf turns a missing header into "null", which fails the match and
                // throws the IOException below.
                Matcher range = CONTENT_RANGE.matcher(String.valueOf(contentRange));
                if (!range.lookingAt() || Long.parseLong(range.group(1)) != position) {
                    close();
                    throw new IOException("Asked " + url + " for bytes from " + position
                            + " and got " + contentRange);
                }
                in = c.getInputStream();
                String total = range.group(2);
                return new Info(total.equals("*") ? -1 : Long.parseLong(total), etag, lastModified);
            }
            case 416: {
                // Asked past the end: report the total size when the server gives it.
                Matcher range = UNSATISFIED_RANGE.matcher(
                        String.valueOf(c.getHeaderField("Content-Range")));
                // The stream stays null here, so a later read returns -1 at once.
                long size = range.lookingAt() ? Long.parseLong(range.group(1)) : -1;
                close();
                return new Info(size, etag, lastModified);
            }
            default:
                close();
                throw new IOException("HTTP " + status + " for " + url);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (in == null) return -1;
        try {
            return in.read(buffer, offset, length);
        } catch (IOException e) {
            // A disconnect by cancel surfaces as an IOException from the stream; it is reported as
            // "Cancelled" so callers can tell it from a network failure.
            if (cancelled) throw new IOException("Cancelled");
            throw e;
        }
    }

    @Override
    public void close() {
        // Both fields are cleared before closing, so a second close does nothing.
        InputStream stream = in;
        in = null;
        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) {}
        }
        HttpURLConnection c = connection;
        connection = null;
        if (c != null) c.disconnect();
    }

    @Override
    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }

    private HttpURLConnection connect(URL url, long position, Map<String, String> headers)
            throws IOException {
        String protocol = url.getProtocol();
        // Runs for every redirect target too, so a Location to another scheme is refused.
        if (!protocol.equals("https") && !protocol.equals("http")) {
            throw new IOException("Not an http(s) URL: " + url);
        }

        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        connection = c;
        if (cancelled) {
            // cancel() may have read connection==null an instant before the line
            // that stores it above: check again once it is registered, so that
            // no connection goes uncancelled into the reading.
            close();
            throw new IOException("Cancelled");
        }
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        // Kept off so that open sees each redirect and sends Range and the filtered headers again.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", USER_AGENT);

        for (Map.Entry<String, String> header : headers.entrySet()) {
            c.setRequestProperty(header.getKey(), header.getValue());
        }

        // Set after the caller's headers so they cannot replace these two; an encoded body would
        // make byte offsets differ from the source's.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Range", "bytes=" + position + "-");

        return c;
    }

    /**
     * When the server ignores Range, the bytes before the position are read and thrown away.
     */
    private void skip(long count) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        while (count > 0) {
            // With count 100000 the reads ask for 65536, then 34464 bytes; min also keeps the int
            // cast in range.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            // A body shorter than the position ends the skip early, and later reads find the
            // stream at its end.
            if (read < 0) return;
            count -= read;
        }
    }

    private static boolean isRedirect(int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307
                || status == 308;
    }
}
