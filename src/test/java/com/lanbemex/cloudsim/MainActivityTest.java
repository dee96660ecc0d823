/*
 * Checks MainActivity's start-up and teardown: a five-tab bar over a four-page pager where one tab
 * opens a download web page instead of a page, SIM availability taken from the phone's slots, the
 * card-channel check run at start, a SIM switch whose reply is a failure, and what stops on
 * destroy. Activity start, fake slots, the SMS card and polling all come from AppTestBase helpers.
 * Assertions on values that change after start are polled with waitFor or reached by advancing the
 * main looper.
 */
package com.lanbemex.cloudsim;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.telephony.SignalStrength;
import android.view.View;

import com.hexin.hexincard.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private TabLayout tabs(MainActivity activity) {
        return (TabLayout) activity.findViewById(R.id.tabs);
    }

    @Test
    public void startOpensOnDialerWithFiveTabsOverFourPages() {
        MainActivity activity = startMain();
        assertEquals(5, tabs(activity).getTabCount());
        // Tabs map to pages as tab = page up to page 1 and tab = page + 1 above it, because tab 2
        // has no page; start shows page 2, which is tab 3, the dialer.
        assertEquals(4, activity.pager.getAdapter().getCount());
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals(3, tabs(activity).getSelectedTabPosition());
        assertTrue(activity.isDialerTab());
        assertTrue(tabs(activity).getTabAt(3).getCustomView().isSelected());
    }

    @Test
    public void slimduetTabOpensDownloadPageAndReselectsPreviousTab() {
        MainActivity activity = startMain();
        // Tab 4 is selected first so there is a tab to go back to; selecting tab 2 starts
        // WebViewActivity with the download URL, then tab 4 and page 3 are restored and tab 2's
        // view is left unselected.
        tabs(activity).getTabAt(4).select();
        tabs(activity).getTabAt(2).select();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SimUtils.appDownloadUrl, started.getStringExtra("url"));
        assertEquals(4, tabs(activity).getSelectedTabPosition());
        assertEquals(3, activity.pager.getCurrentItem());
        assertFalse(tabs(activity).getTabAt(2).getCustomView().isSelected());
    }

    @Test
    public void tabsAndPagesStayInStep() {
        MainActivity activity = startMain();
        tabs(activity).getTabAt(1).select();
        assertEquals(1, activity.pager.getCurrentItem());
        activity.pager.setCurrentItem(3);
        assertEquals(4, tabs(activity).getSelectedTabPosition());
        activity.pager.setCurrentItem(0);
        assertEquals(0, tabs(activity).getSelectedTabPosition());
    }

    @Test
    public void backFinishes() {
        MainActivity activity = startMain();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void simAvailabilityFollowsThePhoneSlots() {
        setSims(true, true);
        MainActivity activity = startMain();
        // Both slots present: both flags are true and the SIM2 views on the dialer and setup pages
        // are visible.
        assertTrue(SimUtils.sim1Available);
        assertTrue(SimUtils.sim2Available);
        assertEquals(View.VISIBLE, page(DialerFragment.getInstance()).findViewById(R.id.sim2call).getVisibility());
        assertEquals(View.VISIBLE, page(SetupFragment.getInstance()).findViewById(R.id.sim2_main_layout).getVisibility());
    }

    @Test
    public void simAvailabilityFalseForEmptySlots() {
        startMain();
        // Without setSims both flags are false and the dialer's SIM2 button is gone.
        assertFalse(SimUtils.sim1Available);
        assertFalse(SimUtils.sim2Available);
        assertEquals(View.GONE, page(DialerFragment.getInstance()).findViewById(R.id.sim2call).getVisibility());
    }

    @Test
    public void duoSimCheckReportsNoCardToSimReady() throws Exception {
        setSims(true, false);
        // Both card flags start true and current SIM is 1; the start-up check must clear both
        // flags and mark the channel unsupported while leaving the stored current SIM at 1.
        MainApplication.setCardOneReady(true);
        MainApplication.setCardTwoReady(true);
        SimUtils.setCurrentSim(app, 1);
        startMain();
        waitFor(() -> !MainApplication.isCardOneReady() && !MainApplication.isCardTwoReady());
        assertFalse(MainApplication.getSimChannel().isSupported());
        assertEquals(1, SimUtils.getCurrentSim(app));
    }

    /**
     * A card that answers over SMS: simReady(true) reads the IMSI and asks the SIM position.
     */
    @Test
    public void simReadyStoresTheReportedSimPosition() throws Exception {
        smsCard(new byte[]{0x00, 0x12, (byte) 0x90, 0x00});
        startMain();
        // The IMSI is set after start; once the channel reports supported, 1600 ms of looper time
        // lets the position request run, after which current SIM 1 and the IMSI are stored.
        phone.setSubscriberId("460001234567890");
        waitFor(() -> MainApplication.getSimChannel().isSupported());
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        waitFor(() -> SimUtils.getCurrentSim(app) == 1);
        assertEquals("460001234567890", SimUtils.getImsi(app));
    }

    @Test
    public void switchReportingTheOldSlotShowsSwitchFailed() throws Exception {
        SimUtils.setCurrentSim(app, 0);
        // With this card reply, switching from 0 to 1 fails: after progressTotalMs the switch_fail
        // message shows and the pending state resets to previousSlot -1 and switchPending false.
        smsCard(new byte[]{0x00, (byte) 0xFF, (byte) 0x90, 0x00});
        startMain();
        MainActivity activity = controller.get();
        waitFor(() -> MainApplication.getSimChannel().isSupported());
        activity.switchSim(1, null);
        // Straight after switchSim, before any reply, previousSlot holds the slot being left and
        // card one is marked ready.
        assertEquals(0, activity.previousSlot);
        assertTrue(MainApplication.isCardOneReady());
        ShadowLooper.idleMainLooper(SimUtils.progressTotalMs, TimeUnit.MILLISECONDS);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.switch_fail), shadowOf(dialog).getMessage().toString());
        assertEquals(-1, activity.previousSlot);
        assertFalse(activity.switchPending);
    }

    @Test
    public void destroyStopsThePhoneListenerAndThePendingSwitchTimeout() {
        MainActivity activity = startMain();
        activity.switchSim(1, null);
        controller.pause().stop().destroy();
        controller = null;
        // After destroy, a signal change must not reach the activity (signalStrength stays 0), the
        // switch timeout's time must pass without error, and no SIM_STATE_CHANGED receiver may
        // remain.
        phone.setSignalStrength(new SignalStrength());
        assertEquals(0, activity.signalStrength);
        ShadowLooper.idleMainLooper(SimUtils.progressTotalMs, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.intent.action.SIM_STATE_CHANGED")));
    }
}
