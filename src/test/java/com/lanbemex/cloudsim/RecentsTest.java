/*
 * Tests the recent-calls page: rows written straight into the "recent" table of the "Recent"
 * database, grouping into four periods by local day, names and phone types looked up through
 * FakeContacts, the per-row action sheet, clearing all rows, the wait thread used during a switch,
 * and storing incoming calls from phone-state broadcasts. Tests that insert rows construct a
 * RecentDao first, before addRow writes to its table. openRecents starts the activity, shows page
 * 0 and returns the laid-out list whose children are the visible rows.
 */
package com.lanbemex.cloudsim;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hexin.hexincard.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentsTest extends AppTestBase {
    /**
     * One day in milliseconds, used to place rows around local midnight.
     */
    private static final long DAY = 86400000L;
    private MainActivity activity;

    /**
     * Writes a row directly with SQLiteDatabase, bypassing the DAO: number, time in epoch ms, sim
     * slot and type; the database is closed after each row.
     */
    private void addRow(String number, long time, int sim, int type) {
        SQLiteDatabase db = app.openOrCreateDatabase("Recent", 0, null);
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("time", time);
        row.put("sim", sim);
        row.put("type", type);
        db.insert("recent", null, row);
        db.close();
    }

    /**
     * Page 0 holds the recents; reload is called explicitly and the adapter polled, and layout()
     * makes getChildAt return the rows.
     */
    private RecyclerView openRecents() throws Exception {
        activity = startMain();
        activity.pager.setCurrentItem(0);
        RecentFragment.getInstance().reload();
        RecyclerView list = (RecyclerView) page(RecentFragment.getInstance()).findViewById(R.id.recent_recycler);
        waitFor(() -> list.getAdapter() != null);
        return layout(list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The periods follow the phone's own days, here twelve hours off UTC.
     */
    @Test
    public void recentsAreGroupedByPeriodAtTheBoundaries() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone twelve hours off UTC makes local midnight differ from UTC midnight; the old
        // default is restored in finally because it is process-wide.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
        try {
            groupedByLocalDays();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void groupedByLocalDays() throws Exception {
        new RecentDao(app);
        // Calendar.getInstance uses the default zone set above, so today is local midnight.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        // Trace: today is Today, today - 1 and today - DAY are both Yesterday (so the third row's
        // title is hidden), today - 6 days is Within a week, and one millisecond earlier is Long
        // before.
        addRow("1", today, 0, 0);
        addRow("2", today - 1, 1, 1);
        addRow("3", today - DAY, 0, 1);
        addRow("4", today - 6 * DAY, 0, 1);
        addRow("5", today - 6 * DAY - 1, 0, 1);
        // Number "1" belongs to a contact with a mobile phone, so the first row shows "Dora" and
        // "Mobile"; number "2" has no contact and shows "Unknown".
        FakeContacts.contacts.add(new Object[]{"Dora", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "1"});
        RecyclerView list = openRecents();
        assertEquals(5, list.getAdapter().getItemCount());
        String[] labels = {"Today", "Yesterday", "", "Within a week", "Long before"};
        int[] titles = {View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < 5; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], row.findViewById(R.id.contacttitle).getVisibility());
            if (titles[i] == View.VISIBLE) assertEquals(labels[i], text(row, R.id.contacttitle));
        }
        View first = list.getChildAt(0);
        assertEquals("Dora", text(first, R.id.displayname));
        assertEquals("Mobile", text(first, R.id.typelabel));
        // sim 0 is shown as "SIM1" and sim 1 as "K-SIM".
        assertEquals("SIM1", text(first, R.id.simname));
        assertEquals("K-SIM", text(list.getChildAt(1), R.id.simname));
        assertEquals("Unknown", text(list.getChildAt(1), R.id.typelabel));
        // The second row has a following row in the same period and shows sub_divline; the third
        // row ends its period and shows divline instead.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.sub_divline).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.sub_divline).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.divline).getVisibility());
    }

    /**
     * MainActivity that keeps the call log cursors it hands out.
     */
    public static class CursorMain extends MainActivity {
        /**
         * Filled by queryCallLog, which is synchronized on the activity, so the test reads it
         * inside synchronized(main).
         */
        final List<Cursor> cursors = new ArrayList<Cursor>();

        @Override
        public synchronized Cursor queryCallLog(long logTime, long simId) {
            Cursor cursor = super.queryCallLog(logTime, simId);
            cursors.add(cursor);
            return cursor;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void loadClosesTheCursorOfEveryPeriod() throws Exception {
        new RecentDao(app);
        addRow("900", System.currentTimeMillis(), 0, 1);
        // Built from CursorMain rather than startMain so every query is recorded; at least four
        // cursors are expected, one per period, and all must be closed.
        controller = (ActivityController) Robolectric.buildActivity(CursorMain.class).setup();
        CursorMain main = (CursorMain) controller.get();
        main.pager.setCurrentItem(0);
        waitFor(() -> page(RecentFragment.getInstance()) != null && ((RecyclerView) page(RecentFragment.getInstance())
                .findViewById(R.id.recent_recycler)).getAdapter() != null);
        synchronized (main) {
            assertTrue(main.cursors.size() >= 4);
            for (Cursor cursor : main.cursors) assertTrue(cursor.isClosed());
        }
    }

    /**
     * Opens the sheet for a row by clicking its main layout and returns the sheet's rows.
     */
    private LinearLayout openSheet(View row) {
        row.findViewById(R.id.item_main_layout).performClick();
        return sheetRows(activity);
    }

    @Test
    public void sheetDeletesOneRowAndCallsTheNumber() throws Exception {
        new RecentDao(app);
        addRow("100", System.currentTimeMillis(), 0, 0);
        addRow("200", System.currentTimeMillis() - 1000, 0, 0);
        RecyclerView list = openRecents();
        LinearLayout rows = openSheet(list.getChildAt(0));
        // Row 0 calls the number, row 1 deletes the entry and row 2 is "Call with SIM1".
        assertEquals(4, rows.getChildCount());
        assertEquals("Call with SIM1", ((TextView) rows.getChildAt(2).findViewById(R.id.choice_label)).getText().toString());
        rows.getChildAt(1).performClick();
        // Deleting "100" leaves only "200"; the list is laid out again before the next sheet so
        // the row views are current.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        rows = openSheet(layout(list).getChildAt(0));
        rows.getChildAt(0).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:200", call.getDataString());
        // Two rows: "200", and the call just made to it; "100" was deleted.
        assertEquals(2, activity.queryCallLog(0, Long.MAX_VALUE).getCount());
    }

    @Test
    public void callWithSimDialsTheCurrentSimAndIgnoresAnUnknownOne() throws Exception {
        new RecentDao(app);
        addRow("300", System.currentTimeMillis(), 0, 0);
        RecyclerView list = openRecents();
        // With no current SIM set, the call-with-SIM row starts nothing; after setting SIM 0 it
        // dials.
        openSheet(list.getChildAt(0)).getChildAt(2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        SimUtils.setCurrentSim(app, 0);
        openSheet(list.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("tel:300", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void toolbarDeleteClearsAllAfterConfirmation() throws Exception {
        new RecentDao(app);
        addRow("400", System.currentTimeMillis(), 0, 1);
        addRow("500", System.currentTimeMillis(), 1, 1);
        RecyclerView list = openRecents();
        Toolbar toolbar = (Toolbar) page(RecentFragment.getInstance()).findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The adapter shown before confirming keeps its two items while the list gets a new
        // adapter with none, so clearing replaces the adapter rather than emptying it.
        RecyclerView.Adapter shown = list.getAdapter();
        assertEquals(2, shown.getItemCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(2, shown.getItemCount());
    }

    /**
     * The screen goes while the wait for a switch runs: the wait ends without a crash.
     */
    @Test
    public void waitForTheSwitchEndsQuietlyOnceTheScreenIsGone() throws Exception {
        MainActivity main = startMain();
        main.pager.setCurrentItem(0);
        idle();
        // The inner thread is created from the fragment instance with a Handler on the test
        // thread.
        BaseFragment.DialWaitThread wait = RecentFragment.getInstance().new DialWaitThread(new Handler());
        Throwable[] crash = {null};
        // An exception thrown on the thread would not fail the test by itself, so it is captured
        // and asserted null at the end.
        wait.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        long timeout = SimUtils.loadTimeoutMs;
        // loadTimeoutMs is a shared static shortened to 500 so join returns soon; finally restores
        // it for other tests.
        SimUtils.loadTimeoutMs = 500;
        try {
            wait.start();
            // The activity is destroyed only after the thread has set switchPending, so the
            // destroy lands while the wait runs.
            waitFor(() -> main.switchPending);
            controller.pause().stop().destroy();
            controller = null;
            wait.join();
        } finally {
            SimUtils.loadTimeoutMs = timeout;
        }
        assertNull(crash[0]);
    }

    /**
     * Sends a phone-state broadcast, with an incoming number only when one is given, then idles so
     * receivers run.
     */
    private void ring(String number) {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (number != null) ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(ringing);
        idle();
    }

    @Test
    public void ringingCallIsStoredOncePerFiveSeconds() {
        SimUtils.setCurrentSim(app, 1);
        RecentDao dao = new RecentDao(app);
        // While ringing, a broadcast with no number stores nothing (last call time 0), and two
        // broadcasts for "600" store one row of type 0 on current SIM 1.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        ring(null);
        assertEquals(0, dao.getLastCallTime());
        ring("600");
        ring("600");
        android.database.Cursor rows = dao.queryRecords(0, Long.MAX_VALUE);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(0, rows.getInt(rows.getColumnIndex("type")));
        assertEquals(1, rows.getInt(rows.getColumnIndex("sim")));
        // A row dated 6000 ms back is added and a RecentDao opened and closed before "800" rings;
        // that ring is stored too, giving three rows.
        addRow("700", System.currentTimeMillis() - 6000, 0, 1);
        new RecentDao(app).close();
        ring("800");
        assertEquals(3, dao.queryRecords(0, Long.MAX_VALUE).getCount());
    }
}
