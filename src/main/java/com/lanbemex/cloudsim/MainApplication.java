package com.lanbemex.cloudsim;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanbemex.duosim2.SimChannelApi;

/**
 * Holds the shared SimChannelApi and the card state flags that the screens read.
 */
public class MainApplication extends Application {
    private static String logTag = MainApplication.class.getSimpleName();

    private static MainApplication instance;
    private static SimChannelApi simChannelApi;

    private static boolean cardReady = false;
    private static boolean cardOneReady = false;
    private static boolean cardTwoReady = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Creates the channel on first use and runs the duo SIM check on it.
     */
    public static SimChannelApi getSimChannel() {
        if (simChannelApi == null) {
            simChannelApi = new SimChannelApi(instance);
            instance.runDuoSimCheck();
        }
        return simChannelApi;
    }

    /**
     * Reads which phone slots hold a ready SIM, then asks the card library for the duo SIM.
     */
    public void runDuoSimCheck() {
        SimUtils.sim1Available = SimUtils.getSimSlotState(this) == 1;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        SimUtils.sim2Available = Build.VERSION.SDK_INT >= 26 && telephonyManager.getPhoneCount() > 1
                && telephonyManager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
        Log.d(logTag, "sim1=" + SimUtils.sim1Available + " sim2=" + SimUtils.sim2Available);
        getSimChannel().checkDuoSim();
    }

    /**
     * Closes the channel; the next getSimChannel makes a new one.
     */
    public void releaseSimChannel() {
        if (simChannelApi != null) {
            simChannelApi.close();
            simChannelApi = null;
        }
    }

    public static boolean isCardReady() {
        return cardReady;
    }

    public static void setCardReady(boolean ready) {
        cardReady = ready;
    }

    public static boolean isCardOneReady() {
        return cardOneReady;
    }

    public static void setCardOneReady(boolean ready) {
        cardOneReady = ready;
    }

    public static boolean isCardTwoReady() {
        return cardTwoReady;
    }

    public static void setCardTwoReady(boolean ready) {
        cardTwoReady = ready;
    }
}
