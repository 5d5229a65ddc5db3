/*
 * Checks the customer display through the plugin on both of its paths. With one screen,
 * CustomerDisplayActivity shows the welcome and then the sale texts, and finishes on close. With a
 * presentation display, a Presentation shows the thanks texts and is dismissed on close.
 * applyRules calls CustomerBoard.publish and apply directly on bare TextViews to fix the
 * formatting rules, and each test first resets the board's shared static state.
 */
package com.talveria.rkpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Presentation;
import android.view.Display;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

    @Before
    public void idle() {
        // publish(null) returns the board to idle, so one test's sale does not leak into the next.
        CustomerBoard.publish(null);
    }

    @Test
    public void withoutSecondScreenTheActivityShowsTheSaleAndCloses() throws Exception {
        MainActivity main = Start.launch();
        Start.send(main, "showCustomerDisplay", null);
        CustomerDisplayActivity display = Start.customerDisplay(main);
        assertEquals("[Welcome] [] []", Start.texts(display.getWindow()));
        Start.send(main, "publishCustomerDisplay", new JSONObject("{mode:'sale',companyName:'TalveRia',companyNameAr:'تالفيريا',"
            + "currency:'SAR',decimals:2,total:14.5,lines:[{name:'Tea',qty:2,lineTotal:9},{name:'Cake',qty:1,lineTotal:5.5}]}"));
        // Only the total takes the decimals count: 14.5 with decimals 2 reads SAR 14.50, while the
        // line totals 9 and 5.5 print as given.
        assertEquals("[TalveRia | تالفيريا] [Tea   2   9 | Cake   1   5.5] [SAR 14.50]", Start.texts(display.getWindow()));
        Start.send(main, "closeCustomerDisplay", null);
        assertTrue(display.isFinishing());
    }

    @Test
    public void onASecondScreenAPresentationFollowsThanksAndIsDismissed() throws Exception {
        ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL);
        MainActivity main = Start.launch();
        Start.send(main, "showCustomerDisplay", null);
        // No activity is started when a presentation display exists, so the board is taken from
        // the latest dialog.
        assertNull(Start.customerDisplay(main));
        Dialog presentation = ShadowDialog.getLatestDialog();
        assertTrue(presentation instanceof Presentation && presentation.isShowing());
        Start.send(main, "publishCustomerDisplay", new JSONObject("{mode:'thanks',customerName:'Sara',currency:'SAR',change:5.5}"));
        assertEquals("[Thank you] [Sara] [SAR 5.50]", Start.texts(presentation.getWindow()));
        Start.send(main, "publishCustomerDisplay", new JSONObject("{mode:'thanks',customerName:'Sara',change:0}"));
        // With change 0 and no currency, the third line is left empty.
        assertEquals("[Thank you] [Sara] []", Start.texts(presentation.getWindow()));
        Start.send(main, "closeCustomerDisplay", null);
        assertFalse(presentation.isShowing());
    }

    @Test
    public void applyRules() {
        // Idle shows the welcome texts; a blank side of a bilingual pair is dropped.
        assertEquals("Hi\nأهلا|سوق|", render("{welcomeEn:'Hi',welcomeAr:'أهلا',companyName:' ',companyNameAr:'سوق'}"));
        // decimals is clamped to 0..4.
        assertEquals("||SAR 2.2500", render("{mode:'sale',currency:'SAR',total:2.25,decimals:9}"));
        // Negative decimals clamp to 0, so 2.25 prints as 2, and with no currency there is no
        // prefix.
        assertEquals("||2", render("{mode:'sale',total:2.25,decimals:-3}"));
        // Text that is not JSON still renders: the title falls back to the default name, and the
        // other lines stay empty.
        assertEquals("TalveRia POS||", render("{not json"));
    }

    /**
     * Publishes the text, applies it to three fresh views and joins title, lines and total with
     * bars.
     */
    private static String render(String json) {
        TextView[] views = new TextView[3];
        for (int i = 0; i < 3; i++) views[i] = new TextView(RuntimeEnvironment.getApplication());
        CustomerBoard.publish(json);
        CustomerBoard.apply(views[0], views[1], views[2]);
        return views[0].getText() + "|" + views[1].getText() + "|" + views[2].getText();
    }
}
