package dev.mediacache.rangesource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Range source over plain HttpURLConnection: follows redirects itself,
 * asks for identity encoding and an open-ended Range, and accepts 200, 206
 * and 416 answers.
 */
public final class RangeHttpDataSource implements RangeDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MS = 15_000;
    public static final int DEFAULT_READ_TIMEOUT_MS = 30_000;
    public static final String DEFAULT_USER_AGENT = "range-source/1.0";

    private static final int MAX_REDIRECTS = 5;

    // "bytes <first>-<last>/<total>", the total being "*" when unknown.
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes\\s+(\\d+)-\\d+/(\\d+|\\*)");
    // "bytes */<total>" - the 416 answer to an unsatisfiable range.
    private static final Pattern UNSATISFIED_RANGE =
            Pattern.compile("bytes\\s+\\*/(\\d+)");

    /** Builds HTTP sources with custom timeouts and user agent. */
    public static final class Factory implements RangeDataSource.Factory {
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MS;
        private String userAgent = DEFAULT_USER_AGENT;

        public Factory setConnectTimeoutMs(int ms) {
            connectTimeoutMs = ms;
            return this;
        }

        public Factory setReadTimeoutMs(int ms) {
            readTimeoutMs = ms;
            return this;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public RangeDataSource create() {
            return new RangeHttpDataSource(connectTimeoutMs, readTimeoutMs, userAgent);
        }
    }

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final String userAgent;

    private InputStream in;
    // cancel() may run on another thread, so the fields it touches are
    // volatile; teardown is idempotent.
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled = false;

    private RangeHttpDataSource(int connectTimeoutMs, int readTimeoutMs, String userAgent) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.userAgent = userAgent;
    }

    public RangeHttpDataSource() {
        this(DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS, DEFAULT_USER_AGENT);
    }

    @Override
    public Info open(Uri uri, long position, Map<String, String> requestHeaders) throws IOException {
        // Reopening drops any previous stream and connection first, so one instance can be
        // repositioned by calling open() again.
        close();

        URL url = new URL(uri.toString());
        Map<String, String> headers = requestHeaders;
        HttpURLConnection c;
        int status;
        // Follow redirects ourselves so the Range and request headers are
        // sent on every hop and each hop's protocol is checked. Credential
        // headers are dropped once a redirect leaves the original origin.
        for (int hop = 0;; hop++) {
            c = connect(url, position, headers);
            status = c.getResponseCode();
            if (!isRedirect(status))
                break;
            // Read before close(), which disconnects the connection.
            String location = c.getHeaderField("Location");
            close();
            if (location == null)
                throw new IOException("HTTP " + status + " without a Location for " + url);
            if (hop == MAX_REDIRECTS)
                throw new IOException("Too many redirects for " + uri);
            // A relative Location resolves against the current hop's URL, so "/b.webm" keeps that
            // hop's scheme and host.
            URL next = new URL(url, location);
            if (!sameOrigin(url, next))
                headers = withoutCredentials(headers);
            url = next;
        }

        String etag = c.getHeaderField("ETag");
        String lastModified = c.getHeaderField("Last-Modified");

        switch (status) {
            // The body starts at byte 0 here, so the Content-Length is the whole resource size.
            // When it is absent it is -1, which Info turns into UNKNOWN_SIZE.
            case 200: {
                // Whole file from byte 0 (the server ignored Range): skip to
                // the requested position.
                long contentLength = c.getContentLengthLong();
                in = c.getInputStream();
                // Discards position bytes: asking for position 1,000,000 on a 200 downloads and
                // drops the first million bytes.
                skip(position);
                return new Info(contentLength, etag, lastModified);
            }
            case 206: {
                String contentRange = c.getHeaderField("Content-Range");
                // A missing header becomes the string "null", which fails the match rather than
                // throwing NullPointerException.
                Matcher m = CONTENT_RANGE.matcher(String.valueOf(contentRange));
                // A 206 that starts anywhere but position is rejected: the
                // offsets must line up.
                if (!m.lookingAt()
                        || Long.parseLong(m.group(1)) != position) {
                    close();
                    throw new IOException("Asked " + url + " for bytes from "
                            + position + " and got " + contentRange);
                }
                in = c.getInputStream();
                String total = m.group(2);
                // The total is the whole resource size, not the length of this partial body.
                return new Info(total.equals("*") ? Info.UNKNOWN_SIZE : Long.parseLong(total),
                        etag, lastModified);
            }
            case 416: {
                Matcher m = UNSATISFIED_RANGE.matcher(String.valueOf(c.getHeaderField("Content-Range")));
                long total = m.lookingAt() ? Long.parseLong(m.group(1)) : Info.UNKNOWN_SIZE;
                // in stays null, so read() returns -1 straight away.
                close();
                // Range past the end: report the total size, leave nothing to read.
                return new Info(total, etag, lastModified);
            }
            default:
                close();
                throw new IOException("HTTP " + status + " for " + url);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (in == null)
            return -1;
        try {
            return in.read(buffer, offset, length);
        } catch (IOException e) {
            // A disconnect from cancel() surfaces as some IOException from the socket. It is
            // reported as "Cancelled" instead.
            if (cancelled)
                throw new IOException("Cancelled");
            throw e;
        }
    }

    @Override
    public void close() {
        InputStream stream = in;
        in = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        HttpURLConnection c = connection;
        connection = null;
        if (c != null)
            c.disconnect();
    }

    @Override
    public void cancel() {
        // Set before reading connection. connect() publishes its connection before testing this
        // flag, so either cancel() sees the connection or connect() sees the flag. The flag is
        // never cleared, so every later open() on this instance fails.
        cancelled = true;
        // Unblock a read() parked in the socket.
        HttpURLConnection c = connection;
        if (c != null)
            c.disconnect();
    }

    private HttpURLConnection connect(URL url, long position, Map<String, String> requestHeaders)
            throws IOException {
        String protocol = url.getProtocol();
        if (!protocol.equals("https") && !protocol.equals("http")) {
            throw new IOException("Not an http(s) URL: " + url);
        }
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        connection = c;
        if (cancelled) {
            // Raced a cancel(): don't connect at all.
            close();
            throw new IOException("Cancelled");
        }
        c.setConnectTimeout(connectTimeoutMs);
        c.setReadTimeout(readTimeoutMs);
        // Redirects must come back as 3xx responses so the loop in open() can follow them.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", userAgent);
        // Caller headers are set after User-Agent, so they can replace it. Accept-Encoding and
        // Range are set after them and always win.
        for (Map.Entry<String, String> e : requestHeaders.entrySet()) {
            c.setRequestProperty(e.getKey(), e.getValue());
        }
        // Byte offsets must refer to the stored bytes, so ask for no
        // content encoding.
        c.setRequestProperty("Accept-Encoding", "identity");
        // Open-ended range from `position` to the end.
        c.setRequestProperty("Range", "bytes=" + position + "-");
        return c;
    }

    private void skip(long count) throws IOException {
        byte[] scratch = new byte[65536];
        while (count > 0) {
            // The cast is safe because the min is at most 65536. Reading no more than what is left
            // never overshoots the position.
            int n = in.read(scratch, 0, (int) Math.min(scratch.length, count));
            if (n < 0)
                break; // EOF before the position: next read returns -1
            count -= n;
        }
    }

    /**
     * 301, 302, 303, 307 and 308. Every hop repeats the same request; credential headers are
     * kept only while the origin stays the same.
     */
    private static boolean isRedirect(int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307    // Temporary Redirect
                || status == 308;   // Permanent Redirect
    }

    private static boolean sameOrigin(URL a, URL b) {
        int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
        int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && portA == portB;
    }

    private static Map<String, String> withoutCredentials(Map<String, String> headers) {
        Map<String, String> kept = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            String name = e.getKey();
            if (!"Authorization".equalsIgnoreCase(name) && !"Cookie".equalsIgnoreCase(name))
                kept.put(name, e.getValue());
        }
        return kept;
    }
}
