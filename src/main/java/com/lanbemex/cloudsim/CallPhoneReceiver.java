/*
 * Logs outgoing call numbers and writes a recent-call record when an incoming call starts ringing.
 * Outgoing-call broadcasts only store and log the number. Any other broadcast is treated as a
 * call-state change: the incoming number is read from it and the telephony call state is checked.
 * A record is inserted through RecentDao only in the ringing state, and only when more than five
 * seconds have passed since the last stored call time.
 */
package com.lanbemex.cloudsim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class CallPhoneReceiver extends BroadcastReceiver {

    private String tag = CallPhoneReceiver.class.getSimpleName();

    private String phoneNumber;
    /**
     * Minimum gap of 5000 ms between the last stored call time and a new ringing record, so
     * repeated ringing broadcasts inside that gap insert nothing.
     */
    private final long minInsertIntervalMs = 5 * 1000;

    public CallPhoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The slot is read before the action is checked, so a ringing record carries whichever
        // slot is stored as current at that moment.
        int slot = SimUtils.getCurrentSim(context);
        Log.d(tag, "action:" + action);
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.d(tag,"out call:"+phoneNumber);
        } else {  //呼叫状态改变广播也会收到
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A broadcast without an incoming number stops here, before the call state is read.
            if (TextUtils.isEmpty(phoneNumber)) {
                return;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    long cur = System.currentTimeMillis();
                    RecentDao dao = new RecentDao(context);
                    // Example: with the last call stored at 10 000 ms and now at 13 000 ms, the
                    // gap is 3000, which is not above 5000, so no row is added; at 16 000 ms the
                    // gap is 6000 and one row is inserted.
                    if (cur - dao.getLastCallTime() > minInsertIntervalMs) {
                        Log.d(tag, "db insert:" + dao.getLastCallTime());
                        dao.insertRecord(phoneNumber, slot, 0);
                    }
                    Log.d(tag, "ringing:" + phoneNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(tag,"offHook:" + phoneNumber);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(tag,"idle 掛斷");
                    break;
            }

        }
    }

}
