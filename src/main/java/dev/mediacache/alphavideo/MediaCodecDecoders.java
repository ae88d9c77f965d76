package dev.mediacache.alphavideo;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/** Picks MediaCodec decoders for the tracks and counts how many instances of each
 *  are reserved. */
final class MediaCodecDecoders {

    private MediaCodecDecoders() {}

    /** The decoder of each of the tracks, or null if one is missing, in which case
     *  nothing remains reserved. */
    static synchronized String[] reserve(int[] tracks, Kind kind) {
        // tracks holds two (codec id, profile) pairs: tracks[0] and tracks[1] for the first,
        // tracks[2] and tracks[3] for the second. It needs at least 4 elements.
        String[] names = new String[2];
        for (int i = 0; i < names.length; i++) {
            String name = pick(mimeFor(tracks[2 * i]), tracks[2 * i + 1], kind);
            if (name == null) {
                // Undoes the picks already made. Slots not yet filled are null, and release()
                // skips them.
                release(names);
                return null;
            }
            // Counted before the second pick, so when both tracks match the same decoder, the
            // second pick respects its instance limit.
            reserved.merge(name, 1, Integer::sum);
            names[i] = name;
        }
        return names;
    }

    static synchronized void release(String[] names) {
        if (names == null) return;
        for (String name : names) {
            if (name != null) {
                // An entry is removed when its count would reach 0, so the map never holds zero
                // counts. Unknown names are ignored.
                reserved.computeIfPresent(name,
                        (k, v) -> v > 1 ? v - 1 : null);
            }
        }
    }

    /** Names the decoders for display: "mediacodec-hw" when all are hardware,
     *  "mediacodec-sw" when none are, "mediacodec" otherwise. */
    static String describe(String[] names) {
        int hardware = 0;
        // infoFor returns null for a name not in the list, and such a name counts as software.
        for (String name : names) if (isHardware(infoFor(name))) hardware++;
        String label = hardware == names.length ? "mediacodec-hw"
                : (hardware == 0 ? "mediacodec-sw" : "mediacodec");
        // The LinkedHashSet drops duplicates but keeps order: [a, a] gives "(a)".
        return label + " (" + String.join(", ", new LinkedHashSet<>(Arrays.asList(names)))
                + ")";
    }

    /** MIME type for a codec id: 0 is VP8, 2 is AV1, anything else VP9. */
    static String mimeFor(int codec) {
        switch (codec) {
            case 0: return "video/x-vnd.on2.vp8";
            case 2: return "video/av01";
            default: return "video/x-vnd.on2.vp9";
        }
    }

    private static String pick(String type, int profile, Kind kind) {
        String software = null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .getCodecInfos()) {
            // Secure decoders and aliases are skipped. Counts are kept by name, so an alias would
            // be counted apart from the codec it names.
            if (info.isEncoder() || info.getName().contains(".secure")
                    || !decodes(info, type) || info.isAlias()) {
                continue;
            }
            MediaCodecInfo.CodecCapabilities capabilities =
                    info.getCapabilitiesForType(type);
            if (!listsProfile(capabilities, type, profile)) continue;
            // Skip codecs whose instance limit is already used up.
            if (reserved.getOrDefault(info.getName(), 0)
                    >= capabilities.getMaxSupportedInstances()) continue;
            boolean hardwareAccelerated = isHardware(info);
            // In list order, the first usable hardware decoder wins at once. With HARDWARE and no
            // match the result is null, because software is never set.
            if (hardwareAccelerated && kind != Kind.SOFTWARE) return info.getName();
            if (!hardwareAccelerated && kind != Kind.HARDWARE && software == null) {
                software = info.getName();
            }
        }
        // No usable hardware decoder: fall back to the first software one, if any.
        return software;
    }

    /**
     * Reservation count per decoder name. It is only touched from synchronized methods of this
     * class.
     */
    private static final Map<String, Integer> reserved = new HashMap<>();

    private static boolean decodes(MediaCodecInfo info, String type) {
        for (String supported : info.getSupportedTypes()) {
            if (supported.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    private static boolean listsProfile(MediaCodecInfo.CodecCapabilities capabilities,
                                        String type, int profile) {
        // A negative profile means "not known", and any decoder of the type is accepted.
        if (profile < 0) return true;
        // VP8 has no profiles to check.
        if ("video/x-vnd.on2.vp8".equalsIgnoreCase(type)) return true;
        // AV1: only profile 0 is accepted.
        if ("video/av01".equalsIgnoreCase(type)) return profile == 0;
        // VP9 profile n is the bit 1 << n.
        if (profile > 3) return false;
        // Profile 2 gives bit 4. This is compared for equality with each listed profile value.
        int bit = 1 << profile;
        for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {
            if (level.profile == bit) return true;
        }
        return false;
    }

    private static boolean isHardware(MediaCodecInfo info) {
        if (info == null) return false;
        return info.isHardwareAccelerated();
    }

    private static MediaCodecInfo infoFor(String name) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .getCodecInfos()) {
            if (info.getName().equals(name)) return info;
        }
        return null;
    }

    enum Kind {
        HARDWARE,
        SOFTWARE,
        ANY,
    }
}
