/*
 * Runs the app under Robolectric and plays a JSON list of plugin calls against it, printing each
 * reply along with the customer display's texts; the tests share its helpers. send posts a message
 * as the web bridge does, then waits for the bridge thread and the main looper. scanner, result
 * and customerDisplay do what Android would do with a started or finished activity, since
 * Robolectric only records the intent. A call must go through send before result or
 * customerDisplay, because those read what the plugin started.
 */
package com.talveria.rkpos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

/** The start example (see README): the app under Robolectric, with this class as its web layer. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Shared by every send, so each message gets a new callback id.
     */
    private static int callbackId;

    @Test
    public void run() throws Exception {
        // System properties choose the device: device=tablet gives a smallest width of 800dp, and
        // screens=2 adds an external display before launch, so showCustomerDisplay takes the
        // Presentation path.
        if ("tablet".equals(System.getProperty("device"))) RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp");
        if ("2".equals(System.getProperty("screens"))) ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL);
        MainActivity main = launch();
        System.out.println("MainActivity started: RkPos " + (main.getBridge().getPlugin("RkPos") != null ? "registered" : "missing")
            + ", orientation " + main.getRequestedOrientation() + " (6 landscape, 7 portrait)"
            + ", web layer " + shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
        // The calls property names a file holding an array of objects with method and options,
        // plus frame, rotation and rowPadding for a scan that should decode.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        CustomerDisplayActivity display = null;
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            System.out.println("> " + method + " " + call.optJSONObject("options"));
            if ("scan".equals(method)) {
                BarcodeScanActivity screen = scanner(main, call.optJSONObject("options"));
                System.out.println("  scanner: " + text(screen.findViewById(R.id.prompt)) + " [" + text(screen.findViewById(R.id.close)) + "]");
                // With a frame image the scan decodes it; without one the close button is pressed,
                // so the call is rejected as cancelled.
                if (call.has("frame")) {
                    new CameraFrame(ImageIO.read(new File(call.getString("frame"))), call.optInt("rotation"), call.optInt("rowPadding")).deliverTo(screen);
                } else {
                    screen.findViewById(R.id.close).performClick();
                }
                System.out.println("< " + result(main, screen));
            } else {
                System.out.println("< " + send(main, method, call.optJSONObject("options")));
            }
            // Searched for after each call until found, because customerDisplay pops the
            // started-activity queue.
            if (display == null) display = customerDisplay(main);
            if (display != null) {
                System.out.println("  CustomerDisplayActivity" + (display.isFinishing() ? " finished" : ": " + texts(display.getWindow())));
            }
            // Every dialog shown so far is listed, so a dismissed presentation keeps being
            // reported.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                System.out.println("  Presentation" + (d.isShowing() ? ": " + texts(d.getWindow()) : " dismissed"));
            }
        }
    }

    /** A device with a WebView and the camera permission granted. */
    static MainActivity launch() {
        // Gives the shadow a WebView package before the bridge is built, and grants the camera so
        // scan goes straight to the scanner unless a test denies it later.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume, so the bridge and the plugin exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Sends an RkPos call as native-bridge.js does; returns the bridge's reply script. */
    static String send(MainActivity main, String method, JSONObject options) throws Exception {
        // A missing options object is sent as {}, so the plugin reads empty data.
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", "RkPos").put("methodName", method).put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(main.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // Plugin calls run on the bridge's own thread: wait for it, then for the main thread.
        CountDownLatch done = new CountDownLatch(1);
        // This runnable queues behind the plugin call on the bridge's thread, so its countDown
        // marks that call as done; the wait ends after at most ten seconds either way.
        main.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        return reply(main);
    }

    /** The last script that the bridge sent the web layer, once the main thread is idle. */
    static String reply(MainActivity main) {
        // Idling runs what the plugin posted to the main thread, such as building the presentation
        // and sending the reply script.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** The scanner screen that a scan call starts, created before its camera listener runs. */
    static BarcodeScanActivity scanner(MainActivity main, JSONObject options) throws Exception {
        send(main, "scan", options);
        // peek leaves the intent queued, so result can take it later with getNext.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Only create is run, unlike the full setup in launch.
        return Robolectric.buildActivity(BarcodeScanActivity.class, intent).create().get();
    }

    /** Hands the scanner's result to MainActivity as Android does; returns the reply. */
    static String result(MainActivity main, BarcodeScanActivity screen) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The scanner's result code and intent go through MainActivity's result handling to the
        // plugin's scanResult.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return reply(main);
    }

    /** CustomerDisplayActivity, created as Android does once the plugin started it. */
    static CustomerDisplayActivity customerDisplay(MainActivity main) {
        // Pops started intents until one targets CustomerDisplayActivity, dropping any others on
        // the way; null once the queue is empty.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(CustomerDisplayActivity.class.getName())) {
                return Robolectric.buildActivity(CustomerDisplayActivity.class, started).setup().get();
            }
        }
        return null;
    }

    /**
     * Reads the three board views from any window, so the activity and the presentation print in
     * the same [title] [lines] [total] form.
     */
    static String texts(Window window) {
        View root = window.getDecorView();
        return "[" + text(root.findViewById(R.id.cfd_title)) + "] [" + text(root.findViewById(R.id.cfd_lines))
            + "] [" + text(root.findViewById(R.id.cfd_total)) + "]";
    }

    static String text(View view) {
        // Newlines become " | " so that multi-line texts print on one line.
        return ((TextView) view).getText().toString().replace("\n", " | ");
    }
}
