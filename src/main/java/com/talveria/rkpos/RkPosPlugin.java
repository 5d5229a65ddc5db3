/*
 * Bridges four web calls to native screens. scan makes sure the camera permission is granted,
 * starts BarcodeScanActivity and answers with its text extra or a CANCELLED rejection.
 * showCustomerDisplay puts the customer board on a presentation display or, when there is none,
 * starts CustomerDisplayActivity. publish and close pass straight to CustomerBoard's static
 * methods, which are the only state the display paths share. Every path shown resolves or rejects
 * its call once.
 */
package com.talveria.rkpos;

import android.Manifest;
import android.app.Activity;
import android.app.Presentation;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The web layer's way to the scanner and the customer display.
 */
@CapacitorPlugin(name = "RkPos", permissions = @Permission(strings = Manifest.permission.CAMERA, alias = "camera"))
public class RkPosPlugin extends Plugin {

    @PluginMethod
    public void scan(PluginCall call) {
        // Without the permission the call is handed to cameraPermission, which re-enters scan once
        // it is granted; the return keeps the scanner from starting before that.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "cameraPermission");
            return;
        }
        // An option that was not sent goes in as a null extra, and the scanner picks its own
        // label; ScanTest expects Close for an empty close.
        Intent intent = new Intent(getContext(), BarcodeScanActivity.class)
            .putExtra("prompt", call.getString("prompt"))
            .putExtra("close", call.getString("close"));
        startActivityForResult(call, intent, "scanResult");
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) scan(call);
        else call.reject("Camera permission denied");
    }

    @ActivityCallback
    private void scanResult(PluginCall call, ActivityResult result) {
        // Any other outcome, such as RESULT_CANCELED from a back press, becomes a CANCELLED
        // rejection, which the web layer can tell apart from a permission denial by its code.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            call.resolve(new JSObject().put("text", result.getData().getStringExtra("text")));
        } else {
            call.reject("Scan cancelled", "CANCELLED");
        }
    }

    /** A Presentation on a second screen when there is one, else CustomerDisplayActivity. */
    @PluginMethod
    public void showCustomerDisplay(PluginCall call) {
        DisplayManager displays = getContext().getSystemService(DisplayManager.class);
        // Only displays in the presentation category count, and the first one found gets the
        // board.
        Display[] screens = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (screens.length == 0) {
            // The call resolves as soon as the activity is started, not once it has been created.
            getActivity().startActivity(new Intent(getContext(), CustomerDisplayActivity.class));
            call.resolve();
            return;
        }
        // The Presentation is built on the UI thread, because plugin methods run on the bridge's
        // own thread, and the call resolves only after show.
        getActivity().runOnUiThread(() -> {
            Presentation p = new Presentation(getContext(), screens[0]);
            p.setContentView(R.layout.customer_display);
            // As in CustomerDisplayActivity: one Runnable, views touched only on the UI thread.
            Runnable refresh = () -> getActivity().runOnUiThread(() -> CustomerBoard.apply(
                p.findViewById(R.id.cfd_title),
                p.findViewById(R.id.cfd_lines),
                p.findViewById(R.id.cfd_total)));
            CustomerBoard.listen(refresh);
            // The listener is removed on dismiss, so CustomerBoard keeps no refresh for a
            // presentation that is gone.
            p.setOnDismissListener(d -> CustomerBoard.unlisten(refresh));
            // This lets CustomerBoard.close dismiss the presentation, as the second-screen test
            // checks.
            CustomerBoard.attachPresentation(p);
            p.show();
            // The first draw shows whatever was last published, or the idle texts.
            refresh.run();
            call.resolve();
        });
    }

    @PluginMethod
    public void publishCustomerDisplay(PluginCall call) {
        // The whole options object goes on as JSON text; the tests show that malformed text falls
        // back to the default title.
        CustomerBoard.publish(call.getData().toString());
        call.resolve();
    }

    @PluginMethod
    public void closeCustomerDisplay(PluginCall call) {
        CustomerBoard.close();
        call.resolve();
    }
}
