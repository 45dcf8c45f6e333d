/*
 * Locks the screen to sensor-driven landscape through the SensorOrientation plugin and then
 * unlocks it, checking the activity's requested orientation after each call. Unlock is expected to
 * give UNSPECIFIED.
 */
package com.lorvofen.emotionplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Test;

public class SensorOrientationPluginTest extends BridgeTestCase {

    @Test
    public void lockLandscapeThenUnlock() throws Exception {
        // Neither method takes arguments, so the options are an empty object.
        assertTrue(call("SensorOrientation", "lockLandscape", "{}").getBoolean("success"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            activity.getRequestedOrientation());
        assertTrue(call("SensorOrientation", "unlock", "{}").getBoolean("success"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            activity.getRequestedOrientation());
    }
}
