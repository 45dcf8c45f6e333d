/*
 * Exposes two JS-callable methods that set the host activity's requested orientation and resolve
 * at once with no data.
 */
package com.lorvofen.emotionplayground;

import android.content.pm.ActivityInfo;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Locks / unlocks the activity orientation through
 * Activity.setRequestedOrientation.
 */
@CapacitorPlugin(name = "SensorOrientation")
public class SensorOrientationPlugin extends Plugin {

    @PluginMethod
    public void lockLandscape(PluginCall call) {
        // SENSOR_LANDSCAPE lets the sensor pick either landscape direction.
        getActivity().setRequestedOrientation(
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        );
        call.resolve();
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        // UNSPECIFIED hands orientation back to the system, undoing lockLandscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        call.resolve();
    }
}
