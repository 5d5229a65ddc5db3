/*
 * Full-screen activity that registers with CustomerBoard on creation, renders its current state,
 * and re-renders on every publish until destroyed.
 */
package com.talveria.rkpos;

import android.app.Activity;
import android.os.Bundle;

/**
 * Standalone customer display that renders the state held by {@link CustomerBoard}.
 */
public class CustomerDisplayActivity extends Activity {

    /**
     * Kept in a field so unlisten removes the same instance that listen added.
     */
    private final Runnable refresh = this::render;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_display);
        CustomerBoard.attach(this);
        CustomerBoard.listen(refresh);
        render();
    }

    @Override
    protected void onDestroy() {
        CustomerBoard.unlisten(refresh);
        super.onDestroy();
    }

    private void render() {
        // publish may run listeners off the main thread, so rendering is posted to the UI thread.
        runOnUiThread(() -> CustomerBoard.apply(
            findViewById(R.id.cfd_title),
            findViewById(R.id.cfd_lines),
            findViewById(R.id.cfd_total)));
    }
}
