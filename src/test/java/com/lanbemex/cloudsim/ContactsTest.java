/*
 * Exercises the contacts page of MainActivity. It covers which contacts get a card and how their
 * numbers are labelled, the call sheet shown when a number is tapped, search scrolling and the
 * back key, and the letter index bar. Each test fills FakeContacts before openContacts, because
 * the list is loaded when the page starts. It then waits for the adapter and lays the list out at
 * 400x600 so the rows exist.
 */
package com.lanbemex.cloudsim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hexin.hexincard.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestBase {
    private MainActivity activity;

    private FastScrollRecyclerView openContacts() throws Exception {
        activity = startMain();
        // Page 1 of the pager is the contacts page.
        activity.pager.setCurrentItem(1);
        FastScrollRecyclerView list = (FastScrollRecyclerView) page(ContactsFragment.getInstance()).findViewById(R.id.recycler_view);
        // The adapter appears only once loading has finished, so the test waits for a non-empty
        // one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return layout(list);
    }

    private int firstShown(FastScrollRecyclerView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Two contacts for each letter, each with one mobile number.
     */
    private void alphabet() {
        for (char c = 'A'; c <= 'Z'; c++) {
            for (int i = 0; i < 2; i++) {
                // Names run Aname0, Aname1, …, Zname1, so contact 2k+i belongs to letter k.
                // Numbers join "1", the letter's code and i, for example "1650" for Aname0. That
                // gives 52 contacts in alphabetical order.
                FakeContacts.contacts.add(new Object[]{c + "name" + i, TYPE_MOBILE, "1" + (int) c + i});
            }
        }
    }

    @Test
    public void contactsWithNumbersShowOneCardEachWithTypeLabels() throws Exception {
        // Each entry is a name followed by type and number pairs; Bob has no numbers.
        FakeContacts.contacts.add(new Object[]{"Anna", TYPE_MOBILE, "111", TYPE_WORK, "222"});
        FakeContacts.contacts.add(new Object[]{"Bob"});
        FakeContacts.contacts.add(new Object[]{"Carl", TYPE_MOBILE, "333"});
        FastScrollRecyclerView list = openContacts();
        RecyclerView.Adapter shown = list.getAdapter();
        // Keeps the old adapter to show that reload leaves its count alone and swaps in a new
        // adapter.
        ContactsFragment.getInstance().reload();
        // Bob is left out because he has no numbers, so two cards remain.
        assertEquals(2, shown.getItemCount());
        waitFor(() -> list.getAdapter() != shown);
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        View anna = list.getChildAt(0);
        assertEquals("Anna", ((TextView) anna.findViewById(R.id.contacttitle)).getText().toString());
        LinearLayout numbers = (LinearLayout) anna.findViewById(R.id.phonelists);
        assertEquals(2, numbers.getChildCount());
        assertEquals("222", ((TextView) numbers.getChildAt(1).findViewById(R.id.phonenumber)).getText().toString());
        assertEquals("Work", ((TextView) numbers.getChildAt(1).findViewById(R.id.typelabel)).getText().toString());
        // Every number row but the last shows the divider.
        assertEquals(View.VISIBLE, numbers.getChildAt(0).findViewById(R.id.divline).getVisibility());
        assertEquals(View.GONE, numbers.getChildAt(1).findViewById(R.id.divline).getVisibility());
        assertEquals("Carl", ((TextView) list.getChildAt(1).findViewById(R.id.contacttitle)).getText().toString());
    }

    @Test
    public void tappingANumberOffersCallsAndCalls() throws Exception {
        FakeContacts.contacts.add(new Object[]{"Anna", TYPE_MOBILE, "111"});
        FastScrollRecyclerView list = openContacts();
        ((LinearLayout) list.getChildAt(0).findViewById(R.id.phonelists)).getChildAt(0).performClick();
        LinearLayout rows = sheetRows(activity);
        // The sheet has three rows: row 1 starts no activity, and row 0 dials the number.
        assertEquals(3, rows.getChildCount());
        assertEquals("Call with K-SIM", ((TextView) rows.getChildAt(2).findViewById(R.id.choice_label)).getText().toString());
        rows.getChildAt(1).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ((LinearLayout) list.getChildAt(0).findViewById(R.id.phonelists)).getChildAt(0).performClick();
        sheetRows(activity).getChildAt(0).performClick();
        assertEquals("tel:111", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchScrollsToTheFirstMatchAndBackCollapsesIt() throws Exception {
        alphabet();
        FastScrollRecyclerView list = openContacts();
        Toolbar toolbar = (Toolbar) page(ContactsFragment.getInstance()).findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        // With no match, the list stays at the top.
        search.setQuery("nosuch", true);
        assertEquals(0, firstShown(layout(list)));
        // Matching ignores case: "mNAME1" finds Mname1, item 12*2+1 = 25, which the scroll brings
        // into view as the last visible row.
        search.setQuery("mNAME1", true);
        layout(list);
        assertEquals(25, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        activity.onBackPressed();
        assertTrue(search.isIconified());
        // Back only collapses the search; the activity keeps running.
        assertFalse(activity.isFinishing());
        assertEquals(0, firstShown(layout(list)));
    }

    /**
     * Same size as the layout, so each bar coordinate maps to one pixel.
     */
    private static Bitmap draw(View list) {
        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void letterIndexIsDrawnAndJumpsToTheLetter() throws Exception {
        alphabet();
        FastScrollRecyclerView list = openContacts();
        long now = SystemClock.uptimeMillis();
        // A tap on the list comes first. Then one pixel row, half a letter below barTop, is
        // scanned across the bar for any non-transparent pixel.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Bitmap bar = draw(list);
        boolean drawn = false;
        for (int x = (int) list.barLeft; x < list.barLeft + list.barWidth; x++) {
            drawn |= bar.getPixel(x, (int) (list.barTop + list.letterHeight / 2)) != 0;
        }
        assertTrue(drawn);
        // 25.5 letter heights below barTop is the middle of the 26th letter, Z.
        float y = list.barTop + list.letterHeight * 25.5f;
        // The padding changes after y is computed, and the touch must still resolve to Z.
        list.setPadding(0, 24, 0, 24);
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.barLeft + 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, list.barLeft + 2, y, 0));
        assertEquals("Z", list.currentLetter);
        layout(list);
        // Z's first contact is item 25*2 = 50, which the jump brings into view as the last visible
        // row.
        assertEquals(50, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        Bitmap scrolling = draw(list);
        // After 100 ms of looper time the drawing must differ from the one taken while scrolling.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(scrolling.sameAs(draw(list)));
    }
}
