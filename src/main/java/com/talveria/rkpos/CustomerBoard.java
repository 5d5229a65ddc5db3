/*
 * Keeps the customer-display state as one JSON string in static fields and pushes changes to
 * registered surfaces. publish stores the string and runs each listener; the display activity's
 * listener calls apply, which renders title, lines and total text views according to the payload's
 * mode. attach and attachPresentation record the open surface so close can finish or dismiss it.
 */
package com.talveria.rkpos;

import android.app.Activity;
import android.app.Presentation;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state shown on the customer display and notifies the listening
 * surfaces — a {@link Presentation} or the {@link CustomerDisplayActivity} —
 * whenever it is published.
 */
public final class CustomerBoard {

    private static String payload = "{}";
    /**
     * Listeners can be added or removed from other threads, or during publish's loop, without
     * breaking the iteration.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * Held weakly so a finished activity can still be collected; the presentation is held until
     * close.
     */
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static Presentation presentation;

    private CustomerBoard() {}

    /** Store the latest state and push it to every listening surface. */
    public static void publish(String json) {
        // Null or empty input falls back to "{}", which apply renders as the idle screen.
        payload = json == null || json.isEmpty() ? "{}" : json;
        // Listeners run synchronously on the publishing thread, so they have to post UI work
        // themselves.
        for (Runnable r : listeners) r.run();
    }

    public static void listen(Runnable onChange) {
        listeners.add(onChange);
    }

    public static void unlisten(Runnable onChange) {
        listeners.remove(onChange);
    }

    public static void attach(Activity a) {
        activity = new WeakReference<>(a);
    }

    public static void attachPresentation(Presentation p) {
        presentation = p;
    }

    /** Close whichever surface is open. */
    public static void close() {
        Activity a = activity.get();
        // finish is posted to the activity's UI thread, since close may be called from another
        // thread.
        if (a != null) a.runOnUiThread(a::finish);
        Presentation p = presentation;
        // The field is cleared before dismissing, so a second close finds nothing to dismiss.
        presentation = null;
        if (p != null) {
            try {
                p.dismiss();
            } catch (Exception ignored) {
                // nothing left to dismiss
            }
        }
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    /** Fills the title, lines and total views from the current state. */
    public static void apply(TextView title, TextView lines, TextView total) {
        try {
            JSONObject s = new JSONObject(payload);
            // A missing mode means idle, and any value other than sale or thanks also shows the
            // welcome screen.
            String mode = s.optString("mode", "idle");
            if ("sale".equals(mode)) {
                title.setText(join(s.optString("companyName"), s.optString("companyNameAr")));
                lines.setText(lines(s.optJSONArray("lines")));
                total.setText(money(s, "total"));
            } else if ("thanks".equals(mode)) {
                title.setText(join(s.optString("thanksEn", "Thank you"), s.optString("thanksAr")));
                lines.setText(s.optString("customerName"));
                // Change is shown only when there actually is some.
                double change = s.optDouble("change", 0);
                total.setText(change > 0 ? money(s, "change") : "");
            } else {
                title.setText(join(s.optString("welcomeEn", "Welcome"),
                    s.optString("welcomeAr")));
                lines.setText(join(s.optString("companyName"), s.optString("companyNameAr")));
                total.setText("");
            }
        } catch (JSONException e) {
            title.setText("TalveRia POS");
            lines.setText("");
            total.setText("");
        }
    }

    private static String lines(JSONArray arr) throws JSONException {
        if (arr == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject l = arr.getJSONObject(i);
            if (sb.length() > 0) sb.append('\n');
            // Each line reads name, qty and lineTotal separated by three spaces, for example "Tea
            // 2   5.00", and lines are separated by newlines.
            sb.append(l.optString("name"))
              .append("   ").append(l.opt("qty"))
              .append("   ").append(l.opt("lineTotal"));
        }
        return sb.toString();
    }

    /** "SAR 14.50" — Locale.US so the decimal point is ASCII. */
    private static String money(JSONObject s, String key) {
        // Decimals come from the payload, default 2, clamped to 0..4; currency "SAR", decimals 3
        // and 14.5 give "SAR 14.500", and with no currency trim drops the leading space, giving
        // "14.500".
        int digits = Math.max(0, Math.min(4, s.optInt("decimals", 2)));
        return String.format(Locale.US, "%s %." + digits + "f",
            s.optString("currency", ""), s.optDouble(key, 0)).trim();
    }

    private static String join(String a, String ar) {
        String ta = a == null ? "" : a.trim();
        String tar = ar == null ? "" : ar.trim();
        // Both texts are trimmed and put on two lines only when both are non-empty; otherwise
        // whichever one exists, or an empty string.
        if (ta.isEmpty()) return tar;
        if (tar.isEmpty()) return ta;
        return ta + "\n" + tar;
    }
}
