/*
 * Drives the TapSdk plugin through the bridge against the TapTap classes on the test classpath.
 * TapTapSdk.init succeeds only when clientId and clientToken are both non-empty. Each test scripts
 * one login or compliance answer with TapTapLogin.answerNextLogin or
 * TapTapCompliance.answerNextStartup, and that answer is used up by the next call. Login and
 * compliance methods are expected to reject until a successful init. BridgeTestCase clears the
 * SDK's static state before each test, so no answer or callback carries over.
 */
package com.lorvofen.emotionplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class TapSdkPluginTest extends BridgeTestCase {
    /**
     * Both values are non-empty, which TapTapSdk.init needs before it calls onInitSuccess.
     */
    private static final String INIT = "{\"clientId\":\"client\",\"clientToken\":\"token\"}";

    private JSONObject tap(String method, String options) throws Exception {
        return call("TapSdk", method, options);
    }

    @Test
    public void initResolvesOnceThenReportsAlreadyInitialized() throws Exception {
        JSONObject first = tap("init", INIT).getJSONObject("data");
        assertTrue(first.getBoolean("initialized"));
        assertFalse(first.getBoolean("alreadyInitialized"));
        assertTrue(tap("init", INIT).getJSONObject("data").getBoolean("alreadyInitialized"));
    }

    @Test
    public void aSecondInitWhileTheFirstIsPendingLeavesNoCallUnsettled() throws Exception {
        // Both calls are posted before either runs, so the second arrives while the first init has
        // not settled; it must still get a reply.
        String first = send("TapSdk", "init", INIT);
        String second = send("TapSdk", "init", INIT);
        drain();
        assertTrue(reply(first).getJSONObject("data").getBoolean("initialized"));
        assertEquals("TAP_SDK_INIT_FAILED", errorCode(reply(second)));
    }

    @Test
    public void initRejectsAnEmptyClientIdAndAnSdkFailure() throws Exception {
        assertEquals("TAP_SDK_INVALID_ARGS", errorCode(tap("init", "{\"clientId\":\"\"}")));
        // clientToken is missing, so TapTapSdk.init answers onInitFail with ERROR_INVALID_OPTIONS,
        // which must surface as TAP_SDK_INIT_FAILED.
        assertEquals("TAP_SDK_INIT_FAILED", errorCode(tap("init", "{\"clientId\":\"client\"}")));
        // A failed init must not count, so the next valid init is a first one.
        assertFalse(tap("init", INIT).getJSONObject("data").getBoolean("alreadyInitialized"));
    }

    @Test
    public void loginIsInteractiveFirstThenCached() throws Exception {
        tap("init", INIT);
        // userId is expected to carry the unionId and openId the openId.
        TapTapLogin.answerNextLogin(new TapTapAccount("open-1", "union-1"), null);
        JSONObject interactive = tap("login", "{}").getJSONObject("data");
        assertEquals("union-1", interactive.getString("userId"));
        assertEquals("open-1", interactive.getString("openId"));
        assertEquals("interactive", interactive.getString("source"));
        // No answer is scripted for this login, so an interactive one would cancel; success means
        // the account kept by getCurrentTapAccount was reused.
        assertEquals("cached", tap("login", "{}").getJSONObject("data").getString("source"));
    }

    @Test
    public void loginWithoutOpenIdGivesAnEmptyOpenId() throws Exception {
        tap("init", INIT);
        TapTapLogin.answerNextLogin(new TapTapAccount(null, "union-2"), null);
        JSONObject result = tap("login", "{}").getJSONObject("data");
        assertEquals("union-2", result.getString("userId"));
        // A null openId is expected to come back as an empty string, not as a missing key.
        assertEquals("", result.getString("openId"));
    }

    @Test
    public void loginRejectsBeforeInitAndOnCancelFailureOrNoUnionId() throws Exception {
        assertEquals("TAP_SDK_NOT_INITIALIZED", errorCode(tap("login", "{}")));
        tap("init", INIT);
        // No answer is set, so loginWithScopes calls onCancel.
        assertEquals("TAP_SDK_LOGIN_CANCELLED", errorCode(tap("login", "{}")));
        TapTapLogin.answerNextLogin(null, new TapTapException("network"));
        assertEquals("TAP_SDK_LOGIN_FAILED", errorCode(tap("login", "{}")));
        // The SDK answers onSuccess, but an account without a unionId must still be rejected.
        TapTapLogin.answerNextLogin(new TapTapAccount("open-3", null), null);
        assertEquals("TAP_SDK_LOGIN_FAILED", errorCode(tap("login", "{}")));
    }

    @Test
    public void realnameResultReachesTheListenerAndTheStatus() throws Exception {
        // As the first call of the test it takes callback id "1", and listener events arrive under
        // that id.
        tap("addListener", "{\"eventName\":\"onComplianceResult\"}");
        tap("init", INIT);
        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put("description", "adult");
        // JSONObject refuses NaN, so this entry is expected to be dropped from the event rather
        // than break it.
        extras.put("ratio", Double.NaN);
        TapTapCompliance.answerNextStartup(500, extras, 18, 3600);

        assertTrue(tap("openRealname", "{\"userId\":\"union-1\"}")
            .getJSONObject("data").getBoolean("started"));
        // The last reply under id "1" is the compliance event pushed to the listener.
        JSONObject event = reply("1").getJSONObject("data");
        assertEquals(500, event.getInt("code"));
        assertEquals("adult", event.getJSONObject("extras").getString("description"));
        assertFalse(event.getJSONObject("extras").has("ratio"));

        JSONObject status = tap("getAntiAddictionStatus", "{}").getJSONObject("data");
        assertEquals(18, status.getInt("ageRange"));
        // Read from getAgeRange and getRemainingTime, which the startup above set to 18 and 3600.
        assertEquals(3600, status.getInt("remainingTimeSeconds"));
    }

    @Test
    public void complianceRejectsBeforeInitAndAnEmptyUserId() throws Exception {
        assertEquals("TAP_SDK_NOT_INITIALIZED",
            errorCode(tap("openRealname", "{\"userId\":\"union-1\"}")));
        assertEquals("TAP_SDK_NOT_INITIALIZED", errorCode(tap("getAntiAddictionStatus", "{}")));
        tap("init", INIT);
        assertEquals("TAP_SDK_INVALID_ARGS", errorCode(tap("openRealname", "{\"userId\":\"\"}")));
    }

    @Test
    public void destroyUnregistersTheComplianceCallback() throws Exception {
        tap("init", INIT);
        // A successful init registers exactly one compliance callback.
        assertEquals(1, TapTapCompliance.registeredCallbackCount());
        // The activity is destroyed here, so BridgeTestCase's @After skips its own destroy.
        controller.pause().stop().destroy();
        assertEquals(0, TapTapCompliance.registeredCallbackCount());
    }
}
