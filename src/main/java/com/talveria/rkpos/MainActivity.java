package com.talveria.rkpos;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Plugins are registered before the bridge is created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RkPosPlugin.class);
        super.onCreate(savedInstanceState);
        lockFormFactor();
    }

    // Landscape on a tablet, portrait on a phone.
    private void lockFormFactor() {
        // smallestScreenWidthDp does not change with rotation, so the choice stays the same after
        // the device turns. A 800x1280 dp tablet gives 800, which means landscape.
        int sw = getResources().getConfiguration().smallestScreenWidthDp;
        setRequestedOrientation(sw >= TABLET_SMALLEST_WIDTH_DP
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    // Smallest screen width (dp) from which the device counts as a tablet.
    static final int TABLET_SMALLEST_WIDTH_DP = 600;
}
