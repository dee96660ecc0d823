/*
 * Collects static helpers shared by the screens. They cover per-slot SIM names and call-forwarding
 * settings kept in the default shared preferences, plus the current SIM, IMSI and call number.
 * They also cover dialing through a chosen slot, contact lookups, reflective SIM state probing,
 * locale and version queries, and a timed horizontal progress dialog. Preference keys are built
 * from the slot index, so slot 0's name lives under "sim0", its forwarding flag under
 * "sim0cfstatus" and its number under "sim0CFNumber".
 */
package com.lanbemex.cloudsim;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.hexin.hexincard.R;

import java.lang.reflect.Method;
import java.util.Locale;

public class SimUtils {
    /**
     * Extra names that carry the slot index on a call intent; dialWithSim puts the same slot value
     * under every one of these 16 keys.
     */
    private static final String[] simSlotExtraKeys = {
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
    };

    /**
     * Availability flags read by SetupFragment to decide which SIM sections to hide; they default
     * to false.
     */
    public static boolean sim1Available;
    public static boolean sim2Available;

    public static boolean isAppReady(){
        return MainApplication.isCardOneReady();
    }

    public static int currentSim;
    /**
     * Total progress duration in milliseconds; progressStep is derived from this value once, at
     * class initialization.
     */
    public static long progressTotalMs = 50*1000;
    public static long loadTimeoutMs = 3*1000;
    public static String appDownloadUrl = "http://wap.cq.10086.cn/promotion/AppDownload.html";

    /**
     * Converts density-independent pixels to pixels and truncates the fraction: 10 dp on a 1.5
     * density screen gives 15, and 10.5 dp gives 15.75, which also becomes 15.
     */
    public static int dpToPx(Context context, float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public static void setSimCallForwardingEnabled(Context context, int simSlot, boolean enabled){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and returns only after the value is stored; every setter
        // here follows the same pattern.
        sharedPreferences.edit().putBoolean("sim"+simSlot+"cfstatus", enabled).commit();
    }

    public static boolean isSimCallForwardingEnabled(Context context, int simSlot){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("sim"+simSlot+"cfstatus", false);
    }

    public static void setSimCallForwardingNumber(Context context, int simSlot, String number){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("sim"+simSlot+"CFNumber", number).commit();
    }

    public static String getSimCallForwardingNumber(Context context, int simSlot){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("sim"+simSlot+"CFNumber", "");
    }

    public static void setCurrentSim(Context context, int simSlot){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt("currentSim", simSlot).commit();
    }

    public static int getCurrentSim(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means no current SIM has ever been stored; SetupFragment uses it to hide the ksim
        // row.
        return sharedPreferences.getInt("currentSim", -1);
    }

    public static void setSimName(Context context, int simSlot, String name){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("sim"+simSlot, name).commit();
    }

    public static String getSimName(Context context, int simSlot){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback depends on the slot: slot 0 uses the SIM1 string resource, slot 1 the SIM2
        // resource, slot 2 the literal "SIM2", and any other slot an empty string; a saved name
        // always takes precedence.
        String defaultName = "";
        if(simSlot == 0)
            defaultName = context.getString(R.string.SIM1);
        else
        if(simSlot==1)
            defaultName = context.getString(R.string.SIM2);
        else
            if(simSlot==2)
                defaultName = "SIM2";
        return sharedPreferences.getString("sim"+simSlot, defaultName);
    }

    public static void setImsi(Context context, String imsi){
        Log.e("CloudSim", "set Current IMSI="+imsi);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("imsi", imsi).commit();
    }

    public static String getImsi(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String imsi = sharedPreferences.getString("imsi", null);
        Log.e("CloudSim", "current imsi="+(imsi==null ? "null" : imsi));
        return imsi;
    }

    public static void setCallNumber(Context context, String number){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("callNumber", number).commit();
    }

    public static String getCallNumber(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("callNumber", null);
    }

    public static void dialWithSim(Context context, String number, int curSim){
        // An empty or null number returns before anything is recorded or dialed.
        if(TextUtils.isEmpty(number)) return;
        RecentDao recentDao = new RecentDao(context);
        // The recent record uses the slot stored as the current SIM, not the curSim argument,
        // together with the value 1.
        recentDao.insertRecord(number, SimUtils.getCurrentSim(context), 1);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.phone.force.slot", true);
        intent.putExtra("Cdma_Supp", true);
        //Add all slots here, according to device specs
        for (String s : simSlotExtraKeys) {
            //noinspection ResourceType
            intent.putExtra(s, curSim);
        }
        context.startActivity(intent);
    }

    public static String getContactName(Context context, String phoneNumber) {
        // Returns "" for a missing number, the number itself when the lookup yields no cursor or
        // no row, and otherwise the first matching display name.
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) return "";
        String contactName = null;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber)
                ), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                null, null, null
        );
        if (cursor == null) return phoneNumber;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (contactName == null) contactName = phoneNumber;
        return contactName;
    }

    public static String getContactTypeLabel(Context context, String phoneNumber) {
        // Results differ by case: "" for a missing number, null when the query returns no cursor,
        // and the unknown string when no contact matches. Otherwise it returns the platform label
        // for the phone type, with the unknown string used as the label for a custom type.
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) return "";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber)
                ), new String[]{ContactsContract.PhoneLookup.TYPE},
                null, null, null
        );
        if (cursor == null) return null;
        String contactType = context.getString(R.string.unknown);
        if (cursor.moveToFirst()) {
            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
            contactType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    context.getResources(), type, context.getString(R.string.unknown)
            ).toString();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (contactType == null) contactType = context.getString(R.string.unknown);
        return contactType;
    }

    public static int getSimSlotState (Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Starts from the standard single-SIM state, then replaces it with slot 0's state from the
        // first per-slot method that can be called, trying getSimStateGemini before getSimState.
        boolean isSim1Ready = telephonyManager.getSimState()==TelephonyManager.SIM_STATE_READY;
        try {
            isSim1Ready = invokeSimMethod(context, "getSimStateGemini", 0);
            invokeSimMethod(context, "getSimStateGemini", 1);
        } catch (ReflectionException e1) {
            try {
                isSim1Ready = invokeSimMethod(context, "getSimState", 0);
                invokeSimMethod(context, "getSimState", 1);
            } catch (ReflectionException e2) {
                e2.printStackTrace();
            }
        }
        // 1 means slot 0 is ready and 0 means anything else; no value for slot 1 is returned.
        return isSim1Ready ? 1 : 0;
    }


    private static boolean invokeSimMethod(Context context, String strMethod, int simSlot) throws ReflectionException {
        boolean isSimReady = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The method is looked up on the runtime class of the manager, so subclasses that add
            // per-slot methods are found.
            Class<?> c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getMethod(strMethod, new Class[]{Integer.TYPE});
            Object result = m.invoke(telephonyManager, new Object[]{simSlot});
            if (result != null) {
                // The result is read through its text form, so any integer-like return value
                // works; a null result counts as not ready.
                int simStatus = Integer.parseInt(result.toString());
                //Sim is ready
                isSimReady = simStatus == TelephonyManager.SIM_STATE_READY;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, from a missing method to an unparsable result, becomes a
            // ReflectionException carrying the method name, which getSimSlotState catches to try
            // the next name.
            throw new ReflectionException(strMethod);
        }
        return isSimReady;
    }

    public static String getLanguageTag(Context context){
        String language = "en";
        Locale locale = context.getResources().getConfiguration().locale;
        // The resource locale decides whether the tag is Chinese at all; only then is the default
        // locale checked, and any Chinese locale other than zh_TW maps to "zh".
        if(locale.getLanguage().equals("zh")){
            Locale cLocale = Locale.getDefault();
            if(cLocale.toString().startsWith("zh_TW"))
                language = "zh_TW";
            else
                language = "zh";
        }
        return language;
    }

    public static String getAppVersionName(Context context){
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static boolean isChinaMobileImsi(Context context){
        String imsi = SimUtils.getImsi(context);
        if(imsi==null) return false;
        // A null IMSI never matches; otherwise the stored IMSI must start with one of the three
        // listed prefixes.
        return imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011");
    }

    /**
     * With the 50 000 ms total this is 100000/50000 = 2 percent per tick, using integer division,
     * so 30 000 ms would give 3. Static fields initialize in source order, so progressTotalMs is
     * already set when this is computed, and later changes to it do not alter the step.
     */
    public static final int progressStep = (int) (100000/progressTotalMs);
    public static ProgressDialog progressDialog;

    public static void dismissProgressDialog(){
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    public static void showProgressDialog(Context context, String message){
        // Each call replaces the shared dialog reference, so dismissProgressDialog and the handler
        // act on the newest dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        // Clearing both formats hides the percentage and count text, leaving only the bar and the
        // message.
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setProgressNumberFormat("");
        progressDialog.show();
        //创建一个线程对进度条的值进行设置
        new Thread(){
            public void run(){
                int loadingValue = 0;
                // The worker sleeps one second per tick and posts one message each time: with a
                // step of 2 it runs 50 ticks, about 50 seconds, then stops whether or not the
                // dialog was dismissed.
                while(loadingValue<100){
                    try{
                        sleep(1000); //让子线程休眠1秒
                        loadingValue += progressStep;
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    static Handler progressHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.incrementProgressBy(progressStep); //将进度条的值进行累加
        }
    };

    private static class ReflectionException extends Exception {
        public ReflectionException(String msg) {
            super(msg);
        }
    }
}
