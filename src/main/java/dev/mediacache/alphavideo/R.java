package dev.mediacache.alphavideo;

public final class R {

    private R() {}
}
