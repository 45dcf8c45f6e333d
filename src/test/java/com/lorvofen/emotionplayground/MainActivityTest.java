/*
 * Checks that starting MainActivity registers the TapSdk, SensorOrientation and ExportSaver
 * plugins, that the package and app name strings resolve, and that the system bars are set to
 * reappear transiently on swipe.
 */
package com.lorvofen.emotionplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {

    @Test
    public void startCreatesTheBridgeWithTheThreePlugins() {
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("TapSdk"));
        assertNotNull(bridge.getPlugin("SensorOrientation"));
        assertNotNull(bridge.getPlugin("ExportSaver"));
        assertEquals("com.lorvofen.emotionplayground", activity.getString(R.string.package_name));
        assertEquals("Emotion Playground", activity.getString(R.string.app_name));
        // The behavior is read back from the window's decor view, so it must already be set there
        // by the time setup has returned.
        assertEquals(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .getSystemBarsBehavior());
    }
}
