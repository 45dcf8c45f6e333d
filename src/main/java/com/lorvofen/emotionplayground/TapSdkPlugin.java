/*
 * Bridges the TapTap SDK to the web layer. init starts the SDK and settles its JS call from the
 * SDK's asynchronous init callback. login, openRealname and getAntiAddictionStatus all refuse to
 * run until that callback has set the initialized flag. Shared state is the initialized and
 * complianceRegistered flags plus a single pendingInitCall, which the init callbacks clear before
 * settling. Compliance outcomes are not returned from any call; they are pushed to JS as
 * onComplianceResult events. SDK work that needs an activity is posted to the UI thread.
 */
package com.lorvofen.emotionplayground;

import android.app.Activity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapLanguage;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor bridge onto TapSDK: SDK init, TapTap account login, and the
 * real-name / underage compliance gate.
 *
 * {@link TapInitCallback} fires asynchronously after {@link TapTapSdk#init},
 * so the pending init call is parked, kept alive, and resolved from the callback.
 */
@CapacitorPlugin(name = "TapSdk")
public class TapSdkPlugin extends Plugin {

    /**
     * Reject codes grouped by cause. CODE_NOT_INITIALIZED is what login, openRealname and
     * getAntiAddictionStatus return before init has succeeded.
     */
    public static final String CODE_INVALID_ARGS = "TAP_SDK_INVALID_ARGS";
    public static final String CODE_INIT_FAILED = "TAP_SDK_INIT_FAILED";
    public static final String CODE_COMPLIANCE_FAILED = "TAP_SDK_COMPLIANCE_FAILED";
    public static final String CODE_NOT_INITIALIZED = "TAP_SDK_NOT_INITIALIZED";
    public static final String CODE_LOGIN_FAILED = "TAP_SDK_LOGIN_FAILED";
    public static final String CODE_LOGIN_CANCELLED = "TAP_SDK_LOGIN_CANCELLED";

    /** Event name fired with each compliance result. */
    public static final String EVENT_COMPLIANCE_RESULT = "onComplianceResult";

    /**
     * Set only by onInitSuccess and cleared in handleOnDestroy. init returns early when it is set,
     * and the other methods require it.
     */
    private boolean initialized = false;
    /**
     * Set the first time onInitSuccess registers the compliance callback, so a repeated success
     * callback does not register it again.
     */
    private boolean complianceRegistered = false;
    /**
     * The kept-alive init call waiting for the SDK callback. It is null whenever no init is in
     * flight.
     */
    private PluginCall pendingInitCall;

    /**
     * Single registered compliance callback. Forwards the result code and extras
     * to the JS layer, on the UI thread when an activity is available.
     */
    private final TapTapComplianceCallback complianceCallback =
        new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(
                int code,
                Map<String, ?> extras
            ) {
                // Listeners receive {code, extras}, where extras is copied entry by entry from the
                // SDK map. A null map yields an empty object.
                final JSObject payload = new JSObject();
                payload.put("code", code);
                JSONObject extrasJson = new JSONObject();
                if (extras != null) {
                    for (Map.Entry<String, ?> entry : extras.entrySet()) {
                        try {
                            // JSONObject.put throws JSONException for a null key or a non-finite
                            // number. Such entries are dropped rather than aborting the whole
                            // event.
                            extrasJson.put(entry.getKey(), entry.getValue());
                        } catch (JSONException ignored) {
                            // Best-effort: skip a single entry that fails to encode.
                        }
                    }
                }
                payload.put("extras", extrasJson);

                // With no live activity, the event is dispatched directly on the SDK's calling
                // thread so that it is still delivered.
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    notifyListeners(EVENT_COMPLIANCE_RESULT, payload);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(EVENT_COMPLIANCE_RESULT, payload);
                    }
                });
            }
        };

    /**
     * Single registered init listener; both success and failure settle the
     * pending call with a definitive resolve/reject.
     */
    private final TapInitCallback initCallback = new TapInitCallback() {
        @Override
        public void onInitSuccess() {
            // The flag is set before the call resolves, so a login issued as soon as init resolves
            // already passes its check.
            initialized = true;
            if (!complianceRegistered) {
                TapTapCompliance.registerComplianceCallback(complianceCallback);
                complianceRegistered = true;
            }
            // The pending call is read and cleared before settling, so a later callback cannot
            // settle the same call a second time.
            PluginCall call = pendingInitCall;
            pendingInitCall = null;
            if (call != null) {
                JSObject result = new JSObject();
                result.put("initialized", true);
                // false here distinguishes a real SDK start from init's early return for a repeat
                // call.
                result.put("alreadyInitialized", false);
                call.resolve(result);
            }
        }

        @Override
        public void onInitFail(int errorCode, String msg) {
            // initialized stays false on failure, and the pending slot is cleared, so JS may
            // simply call init again.
            PluginCall call = pendingInitCall;
            pendingInitCall = null;
            if (call != null) {
                call.reject(
                    "TapSDK init failed: code=" + errorCode
                        + " msg=" + (msg == null ? "" : msg),
                    CODE_INIT_FAILED
                );
            }
        }
    };

    /**
     * Initializes the TapTap SDK. Resolves only after the SDK's own
     * {@link TapInitCallback#onInitSuccess} fires.
     */
    @PluginMethod
    public void init(final PluginCall call) {
        // clientId is mandatory. clientToken is optional and becomes an empty string when absent.
        final String clientId = call.getString("clientId");
        if (clientId == null || clientId.length() == 0) {
            call.reject("clientId is required and must be non-empty", CODE_INVALID_ARGS);
            return;
        }
        final String clientToken = call.getString("clientToken");

        // Repeat calls after a successful init resolve immediately with alreadyInitialized true
        // and never reach the SDK.
        if (initialized) {
            JSObject result = new JSObject();
            result.put("initialized", true);
            result.put("alreadyInitialized", true);
            call.resolve(result);
            return;
        }

        // Only one init waits at a time, so the pending call is never replaced and left unsettled.
        if (pendingInitCall != null) {
            call.reject("TapSDK init is already in progress", CODE_INIT_FAILED);
            return;
        }

        // Keep-alive lets the call outlive this method's return until initCallback settles it.
        call.setKeepAlive(true);
        pendingInitCall = call;

        try {
            // Positional SDK options. Only clientId and clientToken come from the caller; every
            // other argument is fixed here.
            final TapTapSdkOptions options = new TapTapSdkOptions(
                clientId,
                clientToken == null ? "" : clientToken,
                0,
                null,
                false,
                TapTapLanguage.AUTO,
                1
            );
            final TapTapComplianceOptions compliance =
                new TapTapComplianceOptions(false, false);

            final Activity activity = getActivity();
            // The pending slot is cleared before rejecting, here and in the catch below. Otherwise
            // every later init would be refused as already in progress.
            if (activity == null) {
                pendingInitCall = null;
                call.reject("no activity attached for SDK init", CODE_INIT_FAILED);
                return;
            }
            // TapTapSdk.init runs on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing before adding keeps the same listener instance from being attached
                    // twice when init is retried after a failure.
                    TapTapSdk.removeInitCallback(initCallback);
                    TapTapSdk.addInitCallback(initCallback);
                    TapTapSdk.init(getContext(), options, compliance);
                }
            });
        } catch (Throwable error) {
            pendingInitCall = null;
            call.reject("TapSDK init failed: " + describe(error), CODE_INIT_FAILED);
        }
    }

    /**
     * Returns the cached TapTap account, or opens the interactive TapTap login
     * when no account with a unionId is cached.
     */
    @PluginMethod
    public void login(final PluginCall call) {
        if (!initialized) {
            call.reject(
                "init must complete before login",
                CODE_NOT_INITIALIZED
            );
            return;
        }

        // 1. Warm path: the signed-in TapTap account cached by the SDK.
        TapTapAccount cached = TapTapLogin.getCurrentTapAccount();
        // A cached account counts only if it has a non-empty unionId, the value JS later passes to
        // openRealname as userId.
        if (cached != null
            && cached.getUnionId() != null
            && cached.getUnionId().length() > 0) {
            call.resolve(accountResult(cached, "cached"));
            return;
        }

        // 2. Cold path: open the interactive TapTap login on the UI thread and
        //    keep the call alive until the callback fires.
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject(
                "no activity attached for the interactive login",
                CODE_LOGIN_FAILED
            );
            return;
        }
        // Kept alive because the result arrives through the login callback after this method has
        // returned.
        call.setKeepAlive(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the public_profile scope is requested. Exactly one of the three callback
                // methods settles the call.
                TapTapLogin.loginWithScopes(
                    activity,
                    new String[] { "public_profile" },
                    new TapTapCallback<TapTapAccount>() {
                        @Override
                        public void onSuccess(TapTapAccount account) {
                            // A success that carries no unionId is rejected, because callers rely
                            // on userId being present in the result.
                            if (account == null
                                || account.getUnionId() == null
                                || account.getUnionId().length() == 0) {
                                call.reject(
                                    "login succeeded but returned no user identifier",
                                    CODE_LOGIN_FAILED
                                );
                                return;
                            }
                            call.resolve(accountResult(account, "interactive"));
                        }

                        @Override
                        public void onCancel() {
                            // Cancellation has its own code so JS can tell a user dismissal apart
                            // from an error.
                            call.reject(
                                "the user closed the TapTap login dialog",
                                CODE_LOGIN_CANCELLED
                            );
                        }

                        @Override
                        public void onFail(TapTapException exception) {
                            call.reject(
                                "TapTap login failed: " + describe(exception),
                                CODE_LOGIN_FAILED
                            );
                        }
                    }
                );
            }
        });
    }

    /**
     * Opens the real-name / underage-protection session for the given user.
     * Resolves once {@link TapTapCompliance#startup} returns; results arrive
     * asynchronously via {@link #EVENT_COMPLIANCE_RESULT}.
     */
    @PluginMethod
    public void openRealname(final PluginCall call) {
        if (!initialized) {
            call.reject(
                "init must complete before the compliance session",
                CODE_NOT_INITIALIZED
            );
            return;
        }
        final String userId = call.getString("userId");
        // The userId is passed unchanged to the compliance startup and is expected to be the
        // userId returned by login.
        if (userId == null || userId.length() == 0) {
            call.reject("userId (unionId) is required and must be non-empty", CODE_INVALID_ARGS);
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("no activity attached for the compliance session", CODE_COMPLIANCE_FAILED);
            return;
        }
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Errors from startup are caught inside the Runnable and rejected there. The
                    // outer catch only covers posting the Runnable to the UI thread.
                    try {
                        TapTapCompliance.startup(activity, userId);
                        JSObject result = new JSObject();
                        result.put("started", true);
                        call.resolve(result);
                    } catch (Throwable error) {
                        call.reject(
                            "compliance startup failed: " + describe(error),
                            CODE_COMPLIANCE_FAILED
                        );
                    }
                }
            });
        } catch (Throwable error) {
            call.reject(
                "compliance startup failed: " + describe(error),
                CODE_COMPLIANCE_FAILED
            );
        }
    }

    /**
     * Returns the current anti-addiction snapshot once {@code init} has resolved.
     */
    @PluginMethod
    public void getAntiAddictionStatus(PluginCall call) {
        if (!initialized) {
            call.reject(
                "init must complete before querying the status",
                CODE_NOT_INITIALIZED
            );
            return;
        }
        JSObject result = new JSObject();
        // Both values are read synchronously from the SDK's current state. The call does not wait
        // for a compliance event.
        result.put("ageRange", TapTapCompliance.getAgeRange());
        result.put("remainingTimeSeconds", TapTapCompliance.getRemainingTime());
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters the same callback instance that was registered.
        if (initialized) {
            // Runs only when init has succeeded, since registration happens in onInitSuccess.
            // initialized is then reset, so later method calls on this instance are refused.
            TapTapCompliance.unregisterComplianceCallback(complianceCallback);
            initialized = false;
        }
    }

    /** Maps a TapTap account to the JS login result shape. */
    private static JSObject accountResult(TapTapAccount account, String source) {
        // The result shape is {userId, openId, source}, where source is "cached" or "interactive"
        // depending on the login path that produced the account.
        JSObject result = new JSObject();
        // The unionId, which openRealname takes as its userId.
        result.put(
            "userId",
            account.getUnionId()
        );
        // "openId" is "" when absent.
        result.put("openId",
            account.getOpenId() == null ? "" : account.getOpenId());
        result.put("source", source);
        return result;
    }

    /** Human-readable exception summary for the failure reject. */
    private static String describe(Throwable error) {
        // For example, an exception with message "timeout" becomes "IOException: timeout", and one
        // with no message becomes just its simple class name.
        String message = error.getMessage();
        String type = error.getClass().getSimpleName();
        return message == null || message.length() == 0 ? type : type + ": " + message;
    }
}
