// Stand-in for TapTap's SDK (a sign-in and compliance service that no registry serves): only the
// members that this app calls, answering as README.md describes.
package com.taptap.sdk.compliance;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TapTapCompliance {
    private static final List<TapTapComplianceCallback> callbacks = new ArrayList<>();
    private static int ageRange = -1;
    private static int remainingTime = 0;
    private static Result nextResult;

    private TapTapCompliance() {}

    public static void registerComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.add(callback);
    }

    public static void unregisterComplianceCallback(TapTapComplianceCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Nobody completes a real-name dialog here: startup reports the result that a test's own call
     * to {@link #answerNextStartup} set, to every registered callback, and nothing when none is set.
     */
    public static void startup(Activity activity, String userId) {
        Result result = nextResult;
        nextResult = null;
        if (result == null) {
            return;
        }
        ageRange = result.ageRange;
        remainingTime = result.remainingTime;
        for (TapTapComplianceCallback callback : new ArrayList<>(callbacks)) {
            callback.onComplianceResult(result.code, result.extras);
        }
    }

    /** The age range of the last reported result, -1 before any. */
    public static int getAgeRange() {
        return ageRange;
    }

    /** The remaining play time in seconds of the last reported result, 0 before any. */
    public static int getRemainingTime() {
        return remainingTime;
    }

    /** For tests only: the result that the next startup reports. */
    public static void answerNextStartup(
            int code, Map<String, ?> extras, int ageRange, int remainingTime) {
        nextResult = new Result(code, extras, ageRange, remainingTime);
    }

    /** For tests only: how many callbacks are registered. */
    public static int registeredCallbackCount() {
        return callbacks.size();
    }

    /** For tests only: no callbacks, no result reported and none set. */
    public static void reset() {
        callbacks.clear();
        ageRange = -1;
        remainingTime = 0;
        nextResult = null;
    }

    private static final class Result {
        final int code;
        final Map<String, ?> extras;
        final int ageRange;
        final int remainingTime;

        Result(int code, Map<String, ?> extras, int ageRange, int remainingTime) {
            this.code = code;
            this.extras = extras;
            this.ageRange = ageRange;
            this.remainingTime = remainingTime;
        }
    }
}
