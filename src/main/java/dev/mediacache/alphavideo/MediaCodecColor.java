package dev.mediacache.alphavideo;

import android.media.MediaFormat;

/**
 * Color metadata for a MediaCodec format, mapped from FFmpeg's AVColorSpace and AVColorRange.
 */
final class MediaCodecColor {

    /**
     * These must keep FFmpeg's numbering, because callers pass the raw AVColorSpace and
     * AVColorRange values.
     */
    private static final int AVCOL_SPC_BT709 = 1;
    private static final int AVCOL_SPC_UNSPECIFIED = 2;
    private static final int AVCOL_SPC_BT470BG = 5;
    private static final int AVCOL_SPC_SMPTE170M = 6;
    private static final int AVCOL_SPC_BT2020_NCL = 9;
    private static final int AVCOL_SPC_BT2020_CL = 10;
    private static final int AVCOL_RANGE_JPEG = 2;

    // MediaFormat.COLOR_STANDARD_* values.
    private static final int COLOR_STANDARD_BT709 = 1;
    private static final int COLOR_STANDARD_BT601_PAL = 2;
    private static final int COLOR_STANDARD_BT601_NTSC = 4;
    private static final int COLOR_STANDARD_BT2020 = 6;

    /** MediaFormat.COLOR_TRANSFER_SDR_VIDEO. */
    private static final int COLOR_TRANSFER_SDR_VIDEO = 3;

    private MediaCodecColor() {}

    /** A MediaFormat color standard from an AVColorSpace; unknown spaces are guessed
     *  from the frame size. */
    static int standard(int avColorSpace, int width, int height) {
        switch (avColorSpace) {
            case AVCOL_SPC_BT709:
                return COLOR_STANDARD_BT709;
            case AVCOL_SPC_BT470BG:
                return COLOR_STANDARD_BT601_PAL;
            case AVCOL_SPC_SMPTE170M:
                return COLOR_STANDARD_BT601_NTSC;
            case AVCOL_SPC_BT2020_NCL:
            case AVCOL_SPC_BT2020_CL:
                return COLOR_STANDARD_BT2020;
            case AVCOL_SPC_UNSPECIFIED:
            default:
                // Unknown: SD sizes get BT.601, larger ones BT.709.
                return height <= 576 && width <= 720
                        ? COLOR_STANDARD_BT601_NTSC : COLOR_STANDARD_BT709;
        }
    }

    /** MediaCodec.KEY_COLOR_RANGE: "limited" is the default. */
    static int range(int avColorRange) {
        // Only AVCOL_RANGE_JPEG selects full range. Unspecified and MPEG ranges both give limited.
        return avColorRange == AVCOL_RANGE_JPEG
                ? MediaFormat.COLOR_RANGE_FULL
                : MediaFormat.COLOR_RANGE_LIMITED;
    }

    /** Writes the color keys into {@code format}. */
    static void apply(MediaFormat format, int avColorRange, int avColorSpace,
                      int width, int height) {
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD,
                standard(avColorSpace, width, height));
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, range(avColorRange));
        // The transfer is always SDR video, including for BT.2020 spaces.
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, COLOR_TRANSFER_SDR_VIDEO);
    }
}
