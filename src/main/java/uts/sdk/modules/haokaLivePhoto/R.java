package uts.sdk.modules.haokaLivePhoto;

public final class R {
    private R() {}
}
