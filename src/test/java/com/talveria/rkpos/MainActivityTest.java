package com.talveria.rkpos;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void phoneStartsWithThePluginInPortrait() {
        MainActivity main = Start.launch();
        assertNotNull(main.getBridge().getPlugin("RkPos"));
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "sw800dp")
    public void tabletLocksLandscape() {
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Start.launch().getRequestedOrientation());
    }
}
