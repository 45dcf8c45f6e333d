// Stand-in for TapTap's SDK (a sign-in and compliance service that no registry serves): only the
// members that this app calls, answering as README.md describes.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    final String clientId;
    final String clientToken;

    public TapTapSdkOptions(String clientId, String clientToken, int region, String channel,
            boolean enableLog, TapTapLanguage language, int screenOrientation) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }
}
