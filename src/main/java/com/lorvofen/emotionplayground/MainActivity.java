package com.lorvofen.emotionplayground;

import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Custom plugins are registered before super.onCreate.
        registerPlugin(TapSdkPlugin.class);
        registerPlugin(SensorOrientationPlugin.class);
        registerPlugin(ExportSaverPlugin.class);
        // super.onCreate creates the bridge from the plugins registered so far, so the three
        // registerPlugin calls must come before it.
        super.onCreate(savedInstanceState);
        // Hidden system bars can be shown transiently with a swipe from the edge.
        WindowInsetsControllerCompat insetsController =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
