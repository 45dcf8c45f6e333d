/*
 * Base class for Robolectric tests that start MainActivity and invoke its Capacitor plugins the
 * way the web page does. Before each test it clears the TapTap login and compliance static state
 * and builds a fresh activity. send posts a JSON message to the "androidBridge" interface. drain
 * runs the loopers and collects every fromNative script the WebView evaluates into replies. reply
 * picks the last reply for a callback id. call runs send, drain and reply in that order, while
 * send alone lets a test queue several calls before any of them runs.
 */
package com.lorvofen.emotionplayground;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapLogin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity and calls its plugins as the web layer does: a JSON message posted to the
 * bridge's MessageHandler, the replies read back from what the bridge evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** Every reply that reached the WebView, in order. */
    protected final List<JSONObject> replies = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so ids restart and the first call of a test always
     * gets "1".
     */
    private int callbackId = 0;

    @Before
    public void startActivity() {
        // A current WebView package with a version is registered on Robolectric's WebView shadow
        // before setup, so it is in place while the activity is created.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Both classes keep their state in static fields that outlive a test within one JVM, so
        // scripted answers and registered callbacks would otherwise leak into the next test.
        TapTapLogin.reset();
        TapTapCompliance.reset();
        // setup() takes the activity through create, start and resume, so the bridge and its
        // plugins exist once this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroyActivity() {
        // A test may already have destroyed the activity itself (TapSdkPluginTest does), and
        // destroying it twice is skipped.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Posts a call and returns its last reply: {success, data} or {success, error}. */
    protected JSONObject call(String pluginId, String method, String options) throws Exception {
        String id = send(pluginId, method, options);
        drain();
        return reply(id);
    }

    /** Posts a call without running it and returns its callback id. */
    protected String send(String pluginId, String method, String options) {
        // Pre-increment, so ids run "1", "2", "3" within a test.
        String id = String.valueOf(++callbackId);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler =
            (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is spliced in as raw JSON and must be an object text such as "{}", while the id,
        // plugin and method are quoted without escaping.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\""
            + pluginId + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The last reply to the call with this callback id, or null. */
    protected JSONObject reply(String id) throws Exception {
        // Several replies can share one id, since listener events arrive under the addListener
        // call's id, so the last one wins; null means nothing replied.
        JSONObject last = null;
        for (JSONObject reply : replies) {
            if (reply.getString("callbackId").equals(id)) {
                last = reply;
            }
        }
        return last;
    }

    /** The code of a rejected reply. */
    protected static String errorCode(JSONObject reply) throws Exception {
        // Throws JSONException when given a successful reply, which has no error object.
        return reply.getJSONObject("error").getString("code");
    }

    /** Runs the plugin thread and the main looper until both are idle, keeping each reply. */
    protected void drain() throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // Starting from the script already evaluated keeps a reply seen by an earlier drain from
        // being added twice.
        String seen = shadowOf(webView).getLastEvaluatedJavascript();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Plugin methods run on loopers other than main, so each live one is idled first
                // and its posts to the main looper become queued tasks.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Stops only when main is idle after the other loopers were run, so a main task that
            // posts back to a plugin looper is handled on the next pass.
            if (main.isIdle()) {
                return;
            }
            // One task at a time, because the shadow keeps only the last evaluated script and
            // running several would lose all replies but the last.
            main.runOneTask();
            // Each script is a new String: a reply equal to the one before still counts.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Only fromNative calls are replies. For "window.Capacitor.fromNative({...})" the text
            // between the first '(' and the last ')' is the JSON reply.
            if (script != seen && script.startsWith("window.Capacitor.fromNative(")) {
                replies.add(new JSONObject(
                    script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
            seen = script;
        }
    }
}
