/*
 * Tests the setup page, shown as pager page 3, and the activities it opens: SIM rows shown or
 * hidden by slot availability and current SIM, a per-slot dialog that saves a name and call
 * forwarding, an IMSI that locks forwarding off on the first slot, and the support, hotline, guide
 * and web pages. open() must run before the dialog helpers, which click views in the stored setup
 * page. Dialogs are confirmed with ok(), which idles so saved values reach the page before
 * assertions.
 */
package com.lanbemex.cloudsim;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hexin.hexincard.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupTest extends AppTestBase {
    private MainActivity activity;
    private View setup;

    /**
     * Page 3 is the setup page; fills the fields that the helpers read.
     */
    private void open() {
        activity = startMain();
        activity.pager.setCurrentItem(3);
        setup = page(SetupFragment.getInstance());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a SIM row and returns the newest dialog, which must be a support AlertDialog for the
     * cast to hold.
     */
    private AlertDialog simDialog(int row) {
        setup.findViewById(row).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void simRowsFollowAvailability() {
        // Both slots and current SIM 0: titles default to SIM1, K-SIM and SIM2, the K-SIM row
        // shows and the no-SIM notice is hidden.
        setSims(true, true);
        SimUtils.setCurrentSim(app, 0);
        open();
        assertEquals("SIM1", text(setup, R.id.sim1_title));
        assertEquals("K-SIM", text(setup, R.id.ksim_title));
        assertEquals("SIM2", text(setup, R.id.sim2_title));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.ksim_layout).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.nosim_layout).getVisibility());
        assertEquals("Version 1.0", text(setup, R.id.vername));
    }

    @Test
    public void noSimShowsTheNoticeAndNoKingRowWithoutCurrentSim() {
        // No slots and no current SIM: both SIM rows and space1 are hidden and the notice is
        // shown.
        open();
        assertEquals(View.GONE, setup.findViewById(R.id.sim1_main_layout).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.sim2_main_layout).getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.nosim_layout).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.space1).getVisibility());
    }

    @Test
    public void renameAndForwardingAreSavedForTheSlot() {
        setSims(true, false);
        open();
        // Only slot one and no current SIM, so the K-SIM row is hidden.
        assertEquals(View.GONE, setup.findViewById(R.id.ksim_layout).getVisibility());
        AlertDialog dialog = simDialog(R.id.sim1_layout);
        ((EditText) dialog.findViewById(R.id.sim_name)).setText(" Work ");
        ((EditText) dialog.findViewById(R.id.cf_number)).setText("13700000000");
        ((CheckBox) dialog.findViewById(R.id.check_sim)).setChecked(true);
        // Saving trims " Work " to "Work", updates the row title and stores the number and enabled
        // flag for slot 0.
        ok(dialog);
        assertEquals("Work", SimUtils.getSimName(app, 0));
        assertEquals("Work", text(setup, R.id.sim1_title));
        assertEquals("13700000000", SimUtils.getSimCallForwardingNumber(app, 0));
        assertTrue(SimUtils.isSimCallForwardingEnabled(app, 0));

        // A blank name is ignored and the previous name stays.
        dialog = simDialog(R.id.sim1_layout);
        ((EditText) dialog.findViewById(R.id.sim_name)).setText("  ");
        ok(dialog);
        assertEquals("Work", SimUtils.getSimName(app, 0));
    }

    @Test
    public void secondPhoneSlotHasNoForwarding() {
        setSims(false, true);
        open();
        AlertDialog dialog = simDialog(R.id.sim2_layout);
        // The second slot's dialog hides the forwarding section, and a number typed there is not
        // saved: the value under index 2 stays "".
        assertEquals(View.GONE, dialog.findViewById(R.id.cflayout).getVisibility());
        ((EditText) dialog.findViewById(R.id.sim_name)).setText("Home");
        ((EditText) dialog.findViewById(R.id.cf_number)).setText("1");
        ok(dialog);
        assertEquals("Home", text(setup, R.id.sim2_title));
        assertEquals("", SimUtils.getSimCallForwardingNumber(app, 2));
    }

    @Test
    public void cdmaImsiLocksForwardingOffOnTheFirstSlot() {
        setSims(true, false);
        // With this IMSI and forwarding stored for slot 0, the dialog disables the number field
        // and shows chinanocftitle; saving clears both the number and the flag.
        SimUtils.setImsi(app, "460111234567890");
        SimUtils.setSimCallForwardingNumber(app, 0, "123");
        SimUtils.setSimCallForwardingEnabled(app, 0, true);
        open();
        AlertDialog dialog = simDialog(R.id.sim1_layout);
        assertFalse(dialog.findViewById(R.id.cf_number).isEnabled());
        assertEquals(activity.getString(R.string.chinanocftitle), text(dialog.getWindow().getDecorView(), R.id.cf_title));
        ok(dialog);
        assertEquals("", SimUtils.getSimCallForwardingNumber(app, 0));
        assertFalse(SimUtils.isSimCallForwardingEnabled(app, 0));
    }

    @Test
    public void rowsOpenSupportHotlineAndOnlineService() {
        open();
        // Each row starts its own activity; online service opens WebViewActivity with a URL ending
        // "language=en" and the title "Online service".
        setup.findViewById(R.id.support_layout).performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        setup.findViewById(R.id.hotline_layout).performClick();
        assertEquals(HotlineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        setup.findViewById(R.id.onlinecs_layout).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("language=en"));
        assertEquals("Online service", web.getStringExtra("title"));
    }

    @Test
    public void hotlineRowsDialTheirNumbers() {
        HotlineActivity hotline = Robolectric.buildActivity(HotlineActivity.class).setup().get();
        assertEquals("Hotline", text(hotline.getWindow().getDecorView(), R.id.headertitle));
        hotline.findViewById(R.id.global_layout).performClick();
        // Each hotline row dials its own fixed number, and both calls are written to the recent
        // table, giving two rows.
        assertEquals("tel:+861055501234", shadowOf(hotline).getNextStartedActivity().getDataString());
        hotline.findViewById(R.id.chinese_layout).performClick();
        assertEquals("tel:01055501234", shadowOf(hotline).getNextStartedActivity().getDataString());
        assertEquals(2, new RecentDao(app).queryRecords(0, Long.MAX_VALUE).getCount());
    }

    private HowtoActivity howto(Intent intent) {
        return Robolectric.buildActivity(HowtoActivity.class, intent).setup().get();
    }

    @Test
    public void supportOpensTheTwoGuidesWithPositionDots() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.howto_card).performClick();
        Intent card = shadowOf(support).getNextStartedActivity();
        support.findViewById(R.id.howto_app).performClick();
        Intent appGuide = shadowOf(support).getNextStartedActivity();
        // The card guide is type 0 with four pages and the app guide is type 1 with three.
        assertEquals(0, card.getIntExtra("type", -1));
        assertEquals(1, appGuide.getIntExtra("type", -1));

        CustomViewPager pager = (CustomViewPager) howto(card).findViewById(R.id.vpager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // The page view holds four position dots; with page 1 current, dot 1 uses drawable cc
        // while dot 0 uses nc.
        LinearLayout dots = (LinearLayout) pager.getChildAt(1).findViewById(R.id.poslayout);
        assertEquals(4, dots.getChildCount());
        assertEquals(R.drawable.cc, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.nc, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(3, ((CustomViewPager) howto(appGuide).findViewById(R.id.vpager)).getAdapter().getCount());
    }

    @Test
    public void webViewShowsTheUrlUnderTheTitle() {
        // The title extra goes into the header and the url extra is loaded into the WebView.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "http://localhost/page").putExtra("title", "Page");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Page", text(web.getWindow().getDecorView(), R.id.headertitle));
        assertEquals("http://localhost/page", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
