// Stand-in for TapTap's SDK (a sign-in and compliance service that no registry serves): only the
// members that this app calls, answering as README.md describes.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

public final class TapTapSdk {
    /** The code that init reports when the options lack a clientId or a clientToken. */
    public static final int ERROR_INVALID_OPTIONS = 1;

    private static final List<TapInitCallback> callbacks = new ArrayList<>();

    private TapTapSdk() {}

    public static void addInitCallback(TapInitCallback callback) {
        callbacks.add(callback);
    }

    public static void removeInitCallback(TapInitCallback callback) {
        callbacks.remove(callback);
    }

    public static void init(Context context, TapTapSdkOptions options,
            TapTapComplianceOptions complianceOptions) {
        boolean valid = options.clientId != null && !options.clientId.isEmpty()
            && options.clientToken != null && !options.clientToken.isEmpty();
        for (TapInitCallback callback : new ArrayList<>(callbacks)) {
            if (valid) {
                callback.onInitSuccess();
            } else {
                callback.onInitFail(ERROR_INVALID_OPTIONS, "clientId and clientToken are required");
            }
        }
    }
}
