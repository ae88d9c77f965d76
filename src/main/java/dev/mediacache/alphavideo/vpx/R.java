package dev.mediacache.alphavideo.vpx;

/**
 * Placeholder R class of the alphavideo-vpx library.
 */
public final class R {
    private R() {}
}
