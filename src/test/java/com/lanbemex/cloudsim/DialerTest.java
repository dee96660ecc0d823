/*
 * Exercises the dialer page under Robolectric: keypad entry, long-press and held-delete timing
 * driven by the main looper's clock, call buttons that start call intents and log them, and
 * dragging the call button to open a SIM switch sheet. Every test calls start() first, because
 * type, number and drag all read the activity and dialer fields that start() stores. Touch
 * gestures are built with touch() and sent straight to the views, so no real input is involved.
 */
package com.lanbemex.cloudsim;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hexin.hexincard.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialerTest extends AppTestBase {
    private MainActivity activity;
    private View dialer;

    /**
     * Must run before any other helper; it fills the two fields that the helpers and assertions
     * read.
     */
    private void start() {
        activity = startMain();
        dialer = page(DialerFragment.getInstance());
    }

    /**
     * Clicks keypad views by tag in the order given, so "1,9,10" clicks tag "1", then "9", then
     * "10"; an unknown tag makes findViewWithTag return null and the click throws.
     */
    private void type(String tags) {
        for (String tag : tags.split(",")) {
            dialer.findViewWithTag(tag).performClick();
        }
    }

    private String number() {
        return ((TextView) dialer.findViewById(R.id.phoneNumber)).getText().toString();
    }

    /**
     * Builds a single-pointer event at the current uptime with x as given, y fixed at 10 and meta
     * state 0; down time and event time are equal, so each event stands alone.
     */
    private static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
    }

    @Test
    public void keypadMapsTagsToCharacters() {
        start();
        // Tags 1 and 9 give their digits while 10, 11 and 12 give "*", "0" and "#", as the
        // expected "19*0#" shows.
        type("1,9,10,11,12");
        assertEquals("19*0#", number());
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.delNumber).getVisibility());
    }

    @Test
    public void longPressOnZeroAddsPlus() {
        start();
        View zero = dialer.findViewById(R.id.keypad11);
        // Holding keypad11 for 1500 ms of looper time lets its long press fire; the release then
        // adds no "0", so typing 8 afterwards gives "+8".
        zero.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        zero.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        ShadowLooper.idleMainLooper();
        type("8");
        assertEquals("+8", number());
    }

    @Test
    public void deleteRepeatsWhileHeldAndHidesWhenEmpty() {
        start();
        type("1,2,3");
        View del = dialer.findViewById(R.id.delNumber);
        // The press deletes one character at once (123 to 12), the next after 400 ms (to 1), then
        // one every 100 ms, so the number empties and the button hides.
        del.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        assertEquals("12", number());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("1", number());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("", number());
        assertEquals(View.GONE, del.getVisibility());
        // A further repeat period and the release on an already empty number must leave the text
        // empty and not fail.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        del.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        assertEquals("", number());
    }

    @Test
    public void callButtonsDialWithSlotExtrasAndLogOutgoing() {
        // Both slots present, so sim2call is shown; switchBtn dials with the int extra "slot" 0,
        // while sim2call dials with "simSlot" 1.
        setSims(true, true);
        start();
        type("5,5,5");
        dialer.findViewById(R.id.switchBtn).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555", call.getDataString());
        assertEquals(0, call.getIntExtra("slot", -1));
        // A direct dial stores no call number, unlike the switch path below, which stores the
        // typed number for later.
        assertNull(SimUtils.getCallNumber(activity));
        dialer.findViewById(R.id.sim2call).performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("simSlot", -1));
        // Both dials are logged, giving two rows; the first row holds "555" with type 1, whereas a
        // ringing call is stored with type 0 in RecentsTest.
        android.database.Cursor rows = activity.queryCallLog(0, Long.MAX_VALUE);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("555", rows.getString(rows.getColumnIndex("number")));
        assertEquals(1, rows.getInt(rows.getColumnIndex("type")));
    }

    @Test
    public void emptyNumberDoesNotDial() {
        start();
        dialer.findViewById(R.id.switchBtn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapOnCallButtonWithCurrentSimDials() {
        setSims(true, false);
        SimUtils.setCurrentSim(app, 0);
        start();
        type("7");
        View callView = dialer.findViewById(R.id.callView);
        View button = dialer.findViewById(R.id.switchBtn);
        // x sits 5 px inside the call button; the first gesture moves 100 px and is cancelled, so
        // nothing starts, while the later down and up at the same point count as a tap and dial
        // with current SIM 0.
        float x = button.getX() + 5;
        callView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x));
        callView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 100));
        callView.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, x + 100));
        assertNull(shadowOf(activity).getNextStartedActivity());
        callView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x));
        callView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x));
        assertEquals("tel:7", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Drags the call button to an edge; returns the rows of the sheet that opens, or null.
     */
    private LinearLayout drag(boolean toRight) {
        View callView = dialer.findViewById(R.id.callView);
        View button = dialer.findViewById(R.id.switchBtn);
        float x = button.getX() + 5;
        // Right target is the call view width minus the button width, left target is the button
        // width minus 1; sheetRows returns null when no sheet opened, which
        // draggingToTheCurrentSimOffersNothing relies on.
        float to = toRight ? callView.getWidth() - button.getWidth() : button.getWidth() - 1;
        callView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x));
        callView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, to));
        callView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, to));
        return sheetRows(activity);
    }

    @Test
    public void draggingToTheOtherSimOffersSwitchAndSwitches() {
        setSims(true, false);
        SimUtils.setCurrentSim(app, 0);
        start();
        type("4,2");
        // With only slot one present and current SIM 0, dragging right offers one row; choosing it
        // records previousSlot 0, sets switchPending and card one ready, and stores "42" as the
        // number to call.
        LinearLayout sheet = drag(true);
        assertEquals(1, sheet.getChildCount());
        sheet.getChildAt(0).performClick();
        idle();
        assertEquals(0, activity.previousSlot);
        assertTrue(activity.switchPending);
        assertTrue(MainApplication.isCardOneReady());
        assertEquals("42", SimUtils.getCallNumber(activity));
    }

    @Test
    public void draggingToTheCurrentSimOffersNothing() {
        setSims(true, false);
        SimUtils.setCurrentSim(app, 0);
        start();
        // Dragging left, toward the SIM already in use, opens no sheet at all.
        assertNull(drag(false));
    }

    @Test
    public void switchWithForwardingAsksForTheNumberWhenNoneIsStored() {
        setSims(true, false);
        // Current SIM 1 with forwarding on for slot 1 gives a two-row sheet; the first row asks
        // for a forwarding number because none is stored, and confirming saves it for slot 1 and
        // starts the switch from slot 1.
        SimUtils.setCurrentSim(app, 1);
        SimUtils.setSimCallForwardingEnabled(app, 1, true);
        start();
        LinearLayout sheet = drag(false);
        assertEquals(2, sheet.getChildCount());
        sheet.getChildAt(0).performClick();
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The AlertDialog's custom frame holds the number input as its first child.
        EditText input = (EditText) ((android.view.ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        input.setText("13900000000");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("13900000000", SimUtils.getSimCallForwardingNumber(app, 1));
        assertEquals(1, activity.previousSlot);
        assertTrue(MainApplication.isCardOneReady());
    }

    @Test
    public void forwardingIsNotOfferedForTheCdmaKingSim() {
        setSims(true, false);
        SimUtils.setCurrentSim(app, 0);
        SimUtils.setSimCallForwardingEnabled(app, 0, true);
        // With this IMSI on slot 0, forwarding stays off the sheet even though it is enabled: one
        // row, against two in the test above.
        SimUtils.setImsi(app, "460031234567890");
        start();
        assertEquals(1, drag(true).getChildCount());
    }
}
