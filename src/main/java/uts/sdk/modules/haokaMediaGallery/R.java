package uts.sdk.modules.haokaMediaGallery;

public final class R {
    private R() {}
}
