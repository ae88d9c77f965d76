package dev.mediacache.alphavideo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Where our VP8+Alpha frames come from: a local file, a file asset, a raw
 * app resource, a content URI, or a {@link SourceReader}.
 */
final class WebMSource {
    private static final String ASSET_SCHEME = "asset://";

    /**
     * Android resource names: letters, digits, underscore, no digit first.
     * Anything else - "https://", a path, a content URI - must fail loudly
     * instead of being taken for a raw resource.
     */
    private static final Pattern RAW_RESOURCE_NAME =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private enum Kind { FILE, ASSET, RAW, CONTENT, READER }

    private final Kind kind;
    private final String location;
    private final SourceReader reader;

    private WebMSource(Kind kind, String location) {
        this(kind, location, null);
    }

    private WebMSource(Kind kind, String location, SourceReader reader) {
        this.kind = kind;
        this.location = location;
        this.reader = reader;
    }

    static WebMSource file(String path) {
        return new WebMSource(Kind.FILE, path);
    }

    /**
     * For READER sources the location is only a description for messages and toString(). open()
     * refuses them.
     */
    static WebMSource reader(String description, SourceReader reader) {
        return new WebMSource(Kind.READER, description, reader);
    }

    SourceReader reader() {
        return reader;
    }

    static WebMSource parse(String source) {
        if (source.startsWith(ASSET_SCHEME)) {
            // Everything after the scheme is the asset path, however many
            // leading slashes were typed.
            String path = Uri.decode(source.substring(ASSET_SCHEME.length()));
            while (path.startsWith("/"))
                path = path.substring(1);
            if (path.isEmpty())
                throw new IllegalArgumentException("Empty asset path: " + source);
            return new WebMSource(Kind.ASSET, path);
        }
        if (source.startsWith("content://"))
            return new WebMSource(Kind.CONTENT, source);
        if (source.startsWith("file://")) {
            String path = Uri.parse(source).getPath();
            if (path == null || path.isEmpty())
                throw new IllegalArgumentException("Bad file URI: " + source);
            return file(path);
        }
        // Absolute paths are used exactly as typed, with no percent-decoding.
        if (source.startsWith("/"))
            return file(source);
        // A bare name is a res/raw resource name.
        // Anything with a scheme or a path is rejected rather than guessed.
        if (!RAW_RESOURCE_NAME.matcher(source).matches())
            throw new IllegalArgumentException("Unsupported source '" + source
                    + "'. Use https://, file://, an absolute path, asset:// or content://");
        return new WebMSource(Kind.RAW, source);
    }

    /** Opens a descriptor for the source; READER sources have none. */
    AssetFileDescriptor open(Context context) throws IOException {
        switch (kind) {
            case ASSET:
                return openAsset(context);
            case RAW:
                return openRawResource(context);
            case READER:
                throw new IllegalStateException(location
                        + " is read through its SourceReader");
            case CONTENT: {
                AssetFileDescriptor afd = context.getContentResolver()
                        .openAssetFileDescriptor(Uri.parse(location), "r");
                // The resolver can return null instead of throwing. That case becomes the same
                // FileNotFoundException a missing file gives.
                if (afd == null)
                    throw new FileNotFoundException("Cannot open " + location);
                return afd;
            }
            // Only FILE reaches the default branch. A missing file throws FileNotFoundException
            // from ParcelFileDescriptor.open.
            default: {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(location),
                        ParcelFileDescriptor.MODE_READ_ONLY);
                // UNKNOWN_LENGTH with start 0 means the descriptor covers the whole file.
                return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
        }
    }

    /**
     * openFd fails on an asset that is compressed in the APK; tell a missing
     * asset from a compressed one instead of passing along a bare error.
     */
    private AssetFileDescriptor openAsset(Context context) throws IOException {
        try {
            return context.getAssets().openFd(location);
        } catch (FileNotFoundException e) {
            // The directory listing only runs on this failure path, never on a successful open.
            if (!assetExists(context))
                throw new FileNotFoundException("Asset not found: " + location);
            throw new IOException("Asset " + location
                    + " is compressed in the APK; add its extension to "
                    + "android.androidResources.noCompress in the app's build.gradle");
        }
    }

    /** Looks the name up in the res/raw of the context's package. */
    private AssetFileDescriptor openRawResource(Context context) throws IOException {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(location, "raw", context.getPackageName());
        // getIdentifier returns 0 when the package has no raw resource of that name.
        if (id == 0)
            throw new FileNotFoundException("No res/raw resource named " + location);
        try {
            return resources.openRawResourceFd(id);
        } catch (Resources.NotFoundException e) {
            // The resource exists, so this is the compression case again.
            throw new IOException("Resource res/raw/" + location
                    + " is compressed in the APK; add its extension to "
                    + "android.androidResources.noCompress in the app's build.gradle");
        }
    }

    /**
     * Lists the parent directory and looks for the last segment. "clips/a.webm" lists "clips" for
     * "a.webm", and a top-level name lists "". A listing that fails counts as absent, so the
     * caller reports "not found".
     */
    private boolean assetExists(Context context) {
        int slash = location.lastIndexOf('/');
        String dir = slash < 0 ? "" : location.substring(0, slash);
        String name = location.substring(slash + 1);
        try {
            String[] names = context.getAssets().list(dir);
            if (names == null)
                return false;
            for (String n : names) {
                if (n.equals(name))
                    return true;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    @Override
    public String toString() {
        switch (kind) {
            case ASSET: return ASSET_SCHEME + location;
            // This form is for display only. parse() rejects "res/raw/..." because it is neither
            // absolute nor a bare name.
            case RAW: return "res/raw/" + location;
            default: return location;
        }
    }
}
