// Stand-in for TapTap's SDK (a sign-in and compliance service that no registry serves): only the
// members that this app calls, answering as README.md describes.
package com.taptap.sdk.login;

import android.app.Activity;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

public final class TapTapLogin {
    private static TapTapAccount currentAccount;
    private static TapTapAccount nextAccount;
    private static TapTapException nextFailure;

    private TapTapLogin() {}

    /** The account of the last successful login, or null. */
    public static TapTapAccount getCurrentTapAccount() {
        return currentAccount;
    }

    /**
     * No TapTap user stands behind the stand-in: a login answers onCancel unless a test's own call
     * to {@link #answerNextLogin} set an account or a failure for it.
     */
    public static void loginWithScopes(Activity activity, String[] scopes,
            TapTapCallback<TapTapAccount> callback) {
        TapTapAccount account = nextAccount;
        TapTapException failure = nextFailure;
        nextAccount = null;
        nextFailure = null;
        if (account != null) {
            currentAccount = account;
            callback.onSuccess(account);
        } else if (failure != null) {
            callback.onFail(failure);
        } else {
            callback.onCancel();
        }
    }

    /** For tests only: what the next login answers (an account, else a failure, else a cancel). */
    public static void answerNextLogin(TapTapAccount account, TapTapException failure) {
        nextAccount = account;
        nextFailure = failure;
    }

    /** For tests only: no account signed in and no answer set. */
    public static void reset() {
        currentAccount = null;
        answerNextLogin(null, null);
    }
}
