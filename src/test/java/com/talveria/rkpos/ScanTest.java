/*
 * Drives the scan call end to end. ZXing draws a barcode into a 480x320 grey picture, CameraFrame
 * turns it and pads its rows, and the frame goes to BarcodeScanActivity's analyzer. The screen's
 * result is then handed back to MainActivity, and the bridge's reply script is checked. Other
 * cases cover the close button, a camera that cannot be opened under Robolectric and a denied
 * permission, each on a freshly launched MainActivity.
 */
package com.talveria.rkpos;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private MainActivity main;

    @Before
    public void launch() {
        main = Start.launch();
    }

    @Test
    public void ean13TurnedAndPaddedComesBackAsItsDigits() throws Exception {
        BarcodeScanActivity screen = Start.scanner(main, new JSONObject().put("prompt", "Scan the item").put("close", "Cancel"));
        assertEquals("Scan the item", Start.text(screen.findViewById(R.id.prompt)));
        assertEquals("Cancel", Start.text(screen.findViewById(R.id.close)));
        // A rotation of 90 makes the frame 320 wide and 480 high, with rows of 384 bytes (320 + 64
        // padding), so decoding must honour both the stride and the rotation.
        new CameraFrame(picture(BarcodeFormat.EAN_13, "4006381333931", 320, 120), 90, 64).deliverTo(screen);
        assertThat(Start.result(main, screen), containsString("\"success\":true,\"data\":{\"text\":\"4006381333931\"}"));
    }

    @Test
    public void qrTurnedHalfWayDecodes() throws Exception {
        BarcodeScanActivity screen = Start.scanner(main, null);
        // 180 degrees keeps the 480x320 size but flips both axes, and no padding is added.
        new CameraFrame(picture(BarcodeFormat.QR_CODE, "INV-2026-0042", 140, 140), 180, 0).deliverTo(screen);
        assertThat(Start.result(main, screen), containsString("\"text\":\"INV-2026-0042\""));
    }

    @Test
    public void closeButtonRejectsTheCallAsCancelled() throws Exception {
        BarcodeScanActivity screen = Start.scanner(main, new JSONObject().put("prompt", "").put("close", ""));
        // An empty close label falls back to Close.
        assertEquals("Close", Start.text(screen.findViewById(R.id.close)));
        screen.findViewById(R.id.close).performClick();
        assertThat(Start.result(main, screen), containsString("\"success\":false,\"error\":{\"message\":\"Scan cancelled\""));
    }

    @Test
    public void cameraThatCannotBeHadCancels() throws Exception {
        BarcodeScanActivity screen = Start.scanner(main, null);
        // The camera fails off the main thread, so this polls up to 100 times, 50 ms apart (about
        // five seconds), running main-looper tasks each time until the screen finishes.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        assertThat(Start.result(main, screen), containsString("\"code\":\"CANCELLED\""));
    }

    @Test
    public void deniedCameraRejectsTheCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Start.send(main, "scan", null);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The denial goes through MainActivity to the plugin's cameraPermission, which rejects the
        // call.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertThat(Start.reply(main), containsString("Camera permission denied"));
    }

    /** A white 480x320 picture with the code drawn by ZXing's writer in its middle. */
    private static BufferedImage picture(BarcodeFormat format, String text, int width, int height) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        BufferedImage picture = new BufferedImage(480, 320, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 480; x++) {
                // Centres the code: at 320x120 the offsets are (480-320)/2 = 80 and (320-120)/2 =
                // 100, so only x 80..399 and y 100..219 can be dark.
                int cx = x - (480 - width) / 2;
                int cy = y - (320 - height) / 2;
                boolean dark = cx >= 0 && cx < width && cy >= 0 && cy < height && code.get(cx, cy);
                // Only pure black or white is written, so the low byte that CameraFrame keeps is 0
                // or 255.
                picture.setRGB(x, y, dark ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return picture;
    }
}
