package dev.mediacache.rangesource;

/**
 * Placeholder R class of the rangesource library.
 */
public final class R {
    private R() {}
}
