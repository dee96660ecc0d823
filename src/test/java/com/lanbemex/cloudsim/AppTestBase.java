/*
 * Base for Robolectric tests that start MainActivity on a phone configured by the test. Before
 * each test, resetApp clears the static state that would otherwise carry over from the previous
 * test: fragment singletons, card flags, stored SIM messages, the recent-calls database helper and
 * fake contacts. It then sets both slots to absent and registers FakeContacts as the contacts
 * provider. A test shapes the phone with setSims or smsCard before calling startMain. After the
 * test, destroyMain tears down the activity if one was started.
 */
package com.lanbemex.cloudsim;

import android.app.Application;
import android.content.Context;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;

import com.hexin.hexincard.R;

import com.lanbemex.duosim2.IccSms;
import com.lanbemex.duosim2.SMSHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the launcher does, on a phone whose slots the test sets, and clears the
 * app's static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public abstract class AppTestBase {
    protected Application app;
    protected ShadowTelephonyManager phone;
    protected ActivityController<MainActivity> controller;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // These are static, so without clearing them the next test would reuse the previous test's
        // fragments.
        RecentFragment.instance = null;
        ContactsFragment.instance = null;
        DialerFragment.instance = null;
        SetupFragment.instance = null;
        MainApplication.setCardReady(false);
        MainApplication.setCardOneReady(false);
        MainApplication.setCardTwoReady(false);
        SMSHelper.setCheckCardFound(true);
        IccSms.stored.clear();
        // The helper is a private nested class, so its static instance is cleared through
        // reflection; each test then gets a fresh database helper.
        Field helper = Class.forName("com.lanbemex.cloudsim.RecentDao$RecentDbHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        setSims(false, false);
        FakeContacts.contacts.clear();
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void destroyMain() {
        if (controller != null) {
            // Runs the rest of the lifecycle in order, and only for tests that called startMain.
            controller.pause().stop().destroy();
        }
    }

    /**
     * The phone's first and second slots.
     */
    protected void setSims(boolean first, boolean second) {
        // Two slots, so code that checks getPhoneCount() > 1 can consider slot two.
        phone.setPhoneCount(2);
        // Sets the default SIM state read by getSimState(), in addition to the per-slot states
        // below.
        phone.setSimState(first ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        phone.setSimState(0, first ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        phone.setSimState(1, second ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
    }

    /**
     * A card that answers over SMS with the given reply.
     */
    protected void smsCard(byte[] reply) {
        // The first slot must be ready before an SMS card can answer.
        setSims(true, false);
        IccSms.answer(app, phone, reply);
    }

    protected MainActivity startMain() {
        // setup drives the activity through create, start, resume and visible; idle then runs the
        // main-thread work they posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    protected View page(Fragment fragment) {
        return fragment.getView();
    }

    /**
     * The rows of the choice sheet now shown, or null when none is.
     */
    protected static LinearLayout sheetRows(MainActivity activity) {
        // Idling first lets a pending dialog show take effect. The last added sheet found wins,
        // and dismissed sheets are skipped.
        idle();
        LinearLayout rows = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChoiceSheetFragment && f.isAdded()) {
                rows = (LinearLayout) ((ChoiceSheetFragment) f).getDialog().findViewById(R.id.choice_items);
            }
        }
        return rows;
    }

    /**
     * Lays a list out at a fixed size, so its rows are bound.
     */
    protected static <T extends View> T layout(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 600);
        return list;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the condition holds, while worker threads finish their part.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep each give the condition roughly ten seconds before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
