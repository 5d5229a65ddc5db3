/*
 * Launches MainActivity under Robolectric and checks that the bridge has RkPos registered. It also
 * checks that the requested orientation is sensor portrait at the default width and sensor
 * landscape once the smallest width is 800dp.
 */
package com.talveria.rkpos;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThePluginInPortraitOnAPhoneAndLandscapeOnATablet() {
        MainActivity phone = Start.launch();
        assertNotNull(phone.getBridge().getPlugin("RkPos"));
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, phone.getRequestedOrientation());
        // The new qualifiers take effect for the activity launched after them, which is why a
        // second one is built.
        RuntimeEnvironment.setQualifiers("sw800dp");
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Start.launch().getRequestedOrientation());
    }
}
