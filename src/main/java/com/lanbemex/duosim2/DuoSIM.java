/*
 * Picks one working channel for sending APDUs to a card, then routes every APDU through it. The
 * constructor tries the transports in the order held in mCheckOTISeqs. Each probe either skips
 * straight to the next one or waits for an asynchronous callback, which on failure moves the index
 * on and tries again. The first success records OtiType. Results reach the caller through handler,
 * which turns message codes into ServiceSupported and ApduResponse callbacks. Until
 * SERVICE_SUPPORTED arrives, OtiType is OTI_NOTHING, so the send and receive methods do nothing or
 * yield null.
 */
package com.lanbemex.duosim2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

public class DuoSIM {

    /**
     * Transport codes. OTI_NOTHING means none has been chosen yet, and as the requested type it
     * means no restriction. The other values are the ones probed through mCheckOTISeqs and
     * reported to ServiceSupported.
     */
    public static final int OTI_NOTHING = -1;
    public static final int OTI_SESERVICE = 0;
    public static final int OTI_CARRIER = 1;
    public static final int OTI_SMS = 2;
    public static final int OTI_ADN2 = 3;
    public static final int OTI_ADN = 4;

    /**
     * Message codes for handler's msg.what. They share numeric values with the OTI codes but are
     * never compared with them.
     */
    public final static int SERVICE_SUPPORTED = 0;
    public final static int SERVICE_NO_SUPPORT = 1;

    /**
     * Posted by SendApdu, with the response bytes in msg.obj.
     */
    public final static int SEND_APDU_FINISH = 10;

    /**
     * handler only stores msg.obj in responseApdu for this code.
     */
    public final static int SYNC_APDU_FINISH = 20;

    /**
     * These are static, so each new instance overwrites them in getMobileInfo. noOMADevice reads
     * mManufacturer, so it must be set before any probing starts.
     */
    public static String mManufacturer;
    public static String mModal;
    public static int mSDK;

    /**
     * Static switches read as each probe runs. Setting one false makes the matching probe skip to
     * the next transport for every instance. AdnUsed covers both ADN probes.
     */
    public static boolean SmsUsed = true;
    public static boolean AdnUsed = true;
    public static boolean CarrierServiceUsed = true;
    public static boolean OpenMobileUsed = true;

    /**
     * When true, the constructor posts SERVICE_NO_SUPPORT without probing unless
     * SmartCardUtils.getSimState returns a positive value.
     */
    public static boolean mustCheckSimState = true;

    /**
     * Transport actually chosen. It is set only in a probe's success callback, and every dispatch
     * method switches on it.
     */
    private int OtiType = OTI_NOTHING;

    private Context mContext;
    private OpenMobile mOpenMobile;
    private CarrierService mCarrierService;
    private SMSHelper mSmsHelper;
    private ADNHelper2 mAdnHelper;
    private ADNHelper2 mAdnHelper2;
    private ApduResponse mApduResponse;
    private ServiceSupported mServiceSupported;

    /**
     * Probe order. mCurrentCheckSeq indexes this array, and reaching its length means every
     * transport failed or was skipped.
     */
    private int[] mCheckOTISeqs = {OTI_CARRIER, OTI_SESERVICE, OTI_SMS, OTI_ADN, OTI_ADN2};
    private int mCurrentCheckSeq;
    private String mAid;
    private String mTAR;

    private byte[] responseApdu;

    /**
     * Lowercase fragments matched against the manufacturer to skip the OpenMobile probe.
     */
    private String[] NOOMAMobiles = {"asus"};
    private Object mLock = new Object();
    /**
     * Transport requested by the caller, separate from OtiType. Any value above OTI_NOTHING makes
     * every other probe skip itself.
     */
    private int mOTIType = OTI_NOTHING;

    /**
     * Starts probing at once, and the ServiceSupported result arrives later through handler.
     * Example: with otiType OTI_SMS, the carrier and SESERVICE probes skip and SMS is tried. If
     * SMS fails, ADN and ADN2 skip, and SERVICE_NO_SUPPORT is posted.
     */
    public DuoSIM(Context context, int otiType, String aid, String tar, ServiceSupported serviceSupported) {
        mContext = context;
        mAid = aid;
        mTAR = tar;
        mServiceSupported = serviceSupported;

        SmartCardUtils.mCmdSession = 0;

        mCurrentCheckSeq = 0;
        // Must run before checkOtiType, because the SESERVICE probe reads mManufacturer.
        getMobileInfo();
        boolean simStateOK = !mustCheckSimState || SmartCardUtils.getSimState(context) > 0;
        // Stored before checkOtiType so that the probes can honour the requested type.
        mOTIType = otiType;
        if (simStateOK) {
            checkOtiType();
        } else {
            // handler already exists here, because field initializers run before the constructor
            // body.
            handler.sendEmptyMessage(SERVICE_NO_SUPPORT);
        }
    }

    /**
     * Applies the same flag to every transport class. It is static, so it affects every
     * instance.
     */
    public static void setCheckCardFound(boolean checkCardFound) {
        OpenMobile.setCheckCardFound(checkCardFound);
        CarrierService.setCheckCardFound(checkCardFound);
        SMSHelper.setCheckCardFound(checkCardFound);
        ADNHelper2.setCheckCardFound(checkCardFound);
    }


    public int getOTIType() {
        return OtiType;
    }

    /**
     * Returns -1 unless an ADN transport was chosen. getADNWriteMode and getSMSWriteMode follow
     * the same pattern for their own types.
     */
    public int getADNTagLen() {
        if (OtiType == OTI_ADN) {
            return mAdnHelper.getTagMaxLen();
        } else if (OtiType == OTI_ADN2) {
            return mAdnHelper2.getTagMaxLen();
        } else {
            return -1;
        }
    }

    public int getADNWriteMode() {
        if (OtiType == OTI_ADN) {
            return mAdnHelper.getWriteMode();
        } else if (OtiType == OTI_ADN2) {
            return mAdnHelper2.getWriteMode();
        } else {
            return -1;
        }
    }

    public int getSMSWriteMode() {
        if (OtiType == OTI_SMS) {
            return mSmsHelper.getWriteMode();
        } else {
            return -1;
        }
    }

    /**
     * Only SMS and ADN2 report a slot. OTI_ADN falls through to -1, like the other transports.
     */
    public int getWorkSlot() {
        if(OtiType == OTI_SMS){
            return mSmsHelper.getWorkSlot();
        }
        else if (OtiType == OTI_ADN2) {
            return mAdnHelper2.getWorkSlot();
        } else {
            return -1;
        }
    }

    public void setADNWriteModeToAscii() {
        if (OtiType == OTI_ADN) {
            mAdnHelper.setWriteModeToAscii();
        } else if (OtiType == OTI_ADN2) {
            mAdnHelper2.setWriteModeToAscii();
        }
    }

    /**
     * Runs the probe at mCurrentCheckSeq. Each probe ends by posting a result or calling
     * checkNextOTIMethod, which comes back here with the next index. Skipped probes recurse
     * synchronously, at most five levels deep.
     */
    private void checkOtiType() {
        if (mCurrentCheckSeq < mCheckOTISeqs.length) {
            switch (mCheckOTISeqs[mCurrentCheckSeq]) {
                case OTI_SESERVICE:
                    checkOpenMobile();
                    break;
                case OTI_CARRIER:
                    checkCarrierService();
                    break;
                case OTI_SMS:
                    checkSMSHelper();
                    break;
                case OTI_ADN2:
                    checkADNHelper2();
                    break;
                case OTI_ADN:
                    checkADNHelper();
                    break;
            }
        } else {
            // Leaves the index at the first transport before reporting that none worked.
            mCurrentCheckSeq = 0;
            Message.obtain(handler, SERVICE_NO_SUPPORT).sendToTarget();
        }
    }

    private void checkNextOTIMethod() {
        mCurrentCheckSeq++;
        checkOtiType();
    }

    /**
     * Case-insensitive substring test. For example, a manufacturer of ASUS lowercases to asus,
     * which contains the entry asus, so the method returns true.
     */
    private boolean noOMADevice() {
        for (int i = 0; i < NOOMAMobiles.length; i++) {
            if (mManufacturer.toLowerCase().contains(NOOMAMobiles[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Probes only when the flag is on, the SE package is present and the manufacturer isn't
     * listed. The requested-type check comes after those, so a disabled probe skips either way.
     */
    private void checkOpenMobile() {
        if (OpenMobileUsed && SmartCardUtils.hasSEPackage(mContext) && !noOMADevice()) {
            if (mOTIType > OTI_NOTHING && mOTIType != OTI_SESERVICE) {
                checkNextOTIMethod();
                return;
            }
            // Kept in mOpenMobile so sendAPDU can use it after success. On failure it is closed
            // and cleared before the next probe starts.
            mOpenMobile = new OpenMobile(mContext, mAid, new OpenMobile.ServiceConnected() {
                @Override
                public void serviceConnected(boolean success) {
                    if (success) {
                        OtiType = OTI_SESERVICE;
                        Message.obtain(handler, SERVICE_SUPPORTED).sendToTarget();
                    } else {
                        mOpenMobile.close();
                        mOpenMobile = null;
                        checkNextOTIMethod();
                    }
                }

            });
        } else {
            checkNextOTIMethod();
        }
    }

    /**
     * Same pattern as checkOpenMobile, but gated only by CarrierServiceUsed and the requested
     * type.
     */
    private void checkCarrierService() {
        if (CarrierServiceUsed) {
            if (mOTIType > OTI_NOTHING && mOTIType != OTI_CARRIER) {
                checkNextOTIMethod();
                return;
            }

            mCarrierService = new CarrierService(mContext, mAid, new CarrierService.CSSupported() {
                @Override
                public void isSupported(boolean success) {
                    if (success) {
                        OtiType = OTI_CARRIER;
                        Message.obtain(handler, SERVICE_SUPPORTED).sendToTarget();
                    } else {
                        mCarrierService.close();
                        mCarrierService = null;
                        checkNextOTIMethod();
                    }
                }

            });
        } else {
            checkNextOTIMethod();
        }
    }

    /**
     * Looks up the support-library class by name at runtime. When it is absent, the permission
     * checks below are skipped and havePermission stays true.
     */
    private boolean checkActivityCompat() {
        try {
            Class.forName("android.support.v4.app.ActivityCompat");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void checkSMSHelper() {
        if (SmsUsed) {
            if (mOTIType > OTI_NOTHING && mOTIType != OTI_SMS) {
                checkNextOTIMethod();
                return;
            }

            // Starts true, so below API 23, or without the support library, the probe goes ahead.
            // Each &= can only clear it.
            boolean havePermission = true;

            // On API 23 and above, the three SMS permissions that the platform still grants must
            // be granted, otherwise the SMS transport is skipped.
            if (Build.VERSION.SDK_INT >= 23 && checkActivityCompat()) {
                havePermission &= ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_SMS")
                        == PackageManager.PERMISSION_GRANTED;
                havePermission &= ActivityCompat.checkSelfPermission(mContext, "android.permission.SEND_SMS")
                        == PackageManager.PERMISSION_GRANTED;
                havePermission &= ActivityCompat.checkSelfPermission(mContext, "android.permission.RECEIVE_SMS")
                        == PackageManager.PERMISSION_GRANTED;
            }

            if (havePermission) {
                mSmsHelper = new SMSHelper(mContext, mTAR,
                        new SMSHelper.SMSupported() {

                            @Override
                            public void isSupported(boolean success) {
                                if (success) {
                                    OtiType = OTI_SMS;
                                    Message.obtain(handler, SERVICE_SUPPORTED).sendToTarget();
                                } else {
                                    mSmsHelper = null;
                                    checkNextOTIMethod();
                                }

                            }
                        }
                );
            } else {
                SmartCardUtils.printLog("NO SMS Permission");
                checkNextOTIMethod();
            }
        } else {
            checkNextOTIMethod();
        }
    }

    /**
     * On API 23 and above, this probe needs READ_SMS, READ_CONTACTS and WRITE_CONTACTS. If any is
     * missing, it logs and moves to the next transport.
     */
    private void checkADNHelper() {
        if (AdnUsed) {
            if (mOTIType > OTI_NOTHING && mOTIType != OTI_ADN) {
                checkNextOTIMethod();
                return;
            }

            boolean havePermission = true;

            if (Build.VERSION.SDK_INT >= 23 && checkActivityCompat()) {
                havePermission &= ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_SMS")
                        == PackageManager.PERMISSION_GRANTED;
                havePermission &= ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_CONTACTS")
                        == PackageManager.PERMISSION_GRANTED;
                havePermission &= ActivityCompat.checkSelfPermission(mContext, "android.permission.WRITE_CONTACTS")
                        == PackageManager.PERMISSION_GRANTED;
            }

            if (havePermission) {
                // Builds an ADNHelper2 just as checkADNHelper2 does. The two probes differ in the
                // field they fill, the OtiType they record and the log on missing permission.
                mAdnHelper = new ADNHelper2(mContext, mTAR,
                        new ADNHelper2.ADNSupported() {

                            @Override
                            public void isSupported(boolean success) {
                                if (success) {
                                    OtiType = OTI_ADN;
                                    Message.obtain(handler, SERVICE_SUPPORTED).sendToTarget();
                                } else {
                                    mAdnHelper.close();
                                    mAdnHelper = null;
                                    checkNextOTIMethod();
                                }

                            }
                        }
                );
            } else {
                SmartCardUtils.printLog("NO ADN Permission");
                checkNextOTIMethod();
            }
        } else {
            checkNextOTIMethod();
        }
    }

    private void checkADNHelper2() {
        if (AdnUsed) {
            if (mOTIType > OTI_NOTHING && mOTIType != OTI_ADN2) {
                checkNextOTIMethod();
                return;
            }

            boolean havePermission = true;

            if (Build.VERSION.SDK_INT >= 23 && checkActivityCompat()) {
                havePermission &= ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_SMS")
                        == PackageManager.PERMISSION_GRANTED;
                havePermission &= ActivityCompat.checkSelfPermission(mContext, "android.permission.READ_CONTACTS")
                        == PackageManager.PERMISSION_GRANTED;
                havePermission &= ActivityCompat.checkSelfPermission(mContext, "android.permission.WRITE_CONTACTS")
                        == PackageManager.PERMISSION_GRANTED;
            }

            if (havePermission) {
                mAdnHelper2 = new ADNHelper2(mContext, mTAR,
                        new ADNHelper2.ADNSupported() {

                            @Override
                            public void isSupported(boolean success) {
                                if (success) {
                                    OtiType = OTI_ADN2;
                                    Message.obtain(handler, SERVICE_SUPPORTED).sendToTarget();
                                } else {
                                    mAdnHelper2.close();
                                    mAdnHelper2 = null;
                                    checkNextOTIMethod();
                                }

                            }
                        }
                );
            } else {
                checkNextOTIMethod();
            }
        } else {
            checkNextOTIMethod();
        }
    }

    /**
     * Closes the OpenMobile, carrier and both ADN objects when present. OtiType keeps its value.
     */
    public void close() {
        if (mOpenMobile != null) {
            mOpenMobile.close();
        }

        if (mCarrierService != null) {
            mCarrierService.close();
        }

        if (mAdnHelper != null) {
            mAdnHelper.close();
        }

        if (mAdnHelper2 != null) {
            mAdnHelper2.close();
        }
    }

    /**
     * Blocking send on the caller's thread through the chosen transport. Returns null when no
     * transport was chosen or its object is null.
     */
    public byte[] sendAPDU(byte[] apdu) {
        switch (OtiType) {
            case OTI_SESERVICE:
                if (mOpenMobile != null) {
                    return mOpenMobile.SendAPDU(apdu);
                }
                break;
            case OTI_CARRIER:
                if (mCarrierService != null) {
                    return mCarrierService.SendAPDU(apdu);
                }
                break;
            case OTI_SMS:
                if (mSmsHelper != null) {
                    return mSmsHelper.sendAPDU(apdu);
                }
                break;
            case OTI_ADN2:
                if (mAdnHelper2 != null) {
                    return mAdnHelper2.sendAPDU(apdu);
                }
                break;
            case OTI_ADN:
                if (mAdnHelper != null) {
                    return mAdnHelper.sendAPDU(apdu);
                }
                break;
        }
        return null;
    }

    /**
     * SESERVICE and carrier answer at once on the caller's thread. The others run on a SendApdu
     * thread, and the reply arrives later through handler. Only one callback is stored, so a
     * second call before the first reply replaces it, and both replies then go to the newer
     * callback.
     */
    public void sendAPDU(byte[] apdu, ApduResponse apduResponse) {
        if (OtiType == OTI_SESERVICE || OtiType == OTI_CARRIER) {
            apduResponse.apduResponse(sendAPDU(apdu));
        } else {
            mApduResponse = apduResponse;
            new SendApdu(handler, apdu).start();
        }
    }

    /**
     * SESERVICE and carrier use their normal send and drop the reply. The other transports use
     * their own sendAPDUOnly.
     */
    public void sendAPDUOnly(byte[] apdu) {
        switch (OtiType) {
            case OTI_SESERVICE:
                if (mOpenMobile != null) {
                    mOpenMobile.SendAPDU(apdu);
                }
                break;
            case OTI_CARRIER:
                if (mCarrierService != null) {
                    mCarrierService.SendAPDU(apdu);
                }
                break;
            case OTI_SMS:
                if (mSmsHelper != null) {
                    mSmsHelper.sendAPDUOnly(apdu);
                }
                break;
            case OTI_ADN2:
                if (mAdnHelper2 != null) {
                    mAdnHelper2.sendAPDUOnly(apdu);
                }
                break;
            case OTI_ADN:
                if (mAdnHelper != null) {
                    mAdnHelper.sendAPDUOnly(apdu);
                }
                break;
        }
    }

    /**
     * Only the SMS and ADN transports return data here. SESERVICE and carrier always give null.
     */
    public byte[] receiveData() {
        switch (OtiType) {
            case OTI_SESERVICE:
                if (mOpenMobile != null) {
                    return null;
                }
                break;
            case OTI_CARRIER:
                if (mCarrierService != null) {
                    return null;
                }
                break;
            case OTI_SMS:
                if (mSmsHelper != null) {
                    return mSmsHelper.receiveData();
                }
                break;
            case OTI_ADN2:
                if (mAdnHelper2 != null) {
                    return mAdnHelper2.receiveData();
                }
                break;
            case OTI_ADN:
                if (mAdnHelper != null) {
                    return mAdnHelper.receiveData();
                }
                break;
        }
        return null;
    }

    /**
     * Runs the blocking send off the caller's thread, then posts SEND_APDU_FINISH with the
     * response, or null, as msg.obj. SESERVICE and carrier leave data null, because sendAPDU with
     * a callback answers them directly.
     */
    private class SendApdu extends Thread {
        private byte[] apdu;
        private Handler handler;

        public SendApdu(Handler handler, byte[] apdu) {
            this.handler = handler;
            this.apdu = apdu;
        }

        @Override
        public void run() {
            Message msg = Message.obtain(handler, SEND_APDU_FINISH);
            byte[] data = null;

            switch (OtiType) {
                case OTI_SESERVICE:
                    break;
                case OTI_CARRIER:
                    break;
                case OTI_SMS:
                    if (mSmsHelper != null) {
                        data = mSmsHelper.sendAPDU(apdu);
                    }
                    break;
                case OTI_ADN2:
                    if (mAdnHelper2 != null) {
                        data = mAdnHelper2.sendAPDU(apdu);
                    }
                    break;
                case OTI_ADN:
                    if (mAdnHelper != null) {
                        data = mAdnHelper.sendAPDU(apdu);
                    }
                    break;
            }

            msg.obj = data;

            msg.sendToTarget();
        }
    }

    /**
     * Background form of sendAPDUOnly for the SMS and ADN transports. Nothing is posted back.
     */
    private class SendApduWithoutResponse extends Thread {
        private byte[] apdu;

        public SendApduWithoutResponse(byte[] apdu) {
            this.apdu = apdu;
        }

        @Override
        public void run() {
            switch (OtiType) {
                case OTI_SESERVICE:
                    break;
                case OTI_CARRIER:
                    break;
                case OTI_SMS:
                    if (mSmsHelper != null) {
                        mSmsHelper.sendAPDUOnly(apdu);
                    }
                    break;
                case OTI_ADN2:
                    if (mAdnHelper2 != null) {
                        mAdnHelper2.sendAPDUOnly(apdu);
                    }
                    break;
                case OTI_ADN:
                    if (mAdnHelper != null) {
                        mAdnHelper.sendAPDUOnly(apdu);
                    }
                    break;
            }
        }
    }

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * this object, and every callback below runs on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            SmartCardUtils.printLog("Message What=" + msg.what);

            switch (msg.what) {
                case SERVICE_SUPPORTED:
                    if (mServiceSupported != null) {
                        // Reports the transport recorded by the successful probe callback.
                        mServiceSupported.isSupported(true, OtiType);
                    }
                    break;
                case SERVICE_NO_SUPPORT:
                    if (mServiceSupported != null) {
                        mServiceSupported.isSupported(false, OTI_NOTHING);
                    }
                    break;
                case SEND_APDU_FINISH:
                    if (mApduResponse != null) {
                        // msg.obj is null when no transport object answered.
                        mApduResponse.apduResponse((byte[]) msg.obj);
                    }
                    break;
                case SYNC_APDU_FINISH:
                    SmartCardUtils.printLog("received Sync Data");
                    responseApdu = (byte[]) msg.obj;
                    break;

                default:
                    break;
            }

        }

    };

    @SuppressLint("NewApi")
    private void getMobileInfo() {
        mManufacturer = Build.MANUFACTURER;
        mModal = Build.MODEL;
        mSDK = Build.VERSION.SDK_INT;

        SmartCardUtils.printLog("Manufacturer=" + mManufacturer);
        SmartCardUtils.printLog("Modal=" + mModal);
        SmartCardUtils.printLog("SDK=" + mSDK);
    }

    /**
     * Called through handler: with true and the chosen OTI type, or with false and OTI_NOTHING.
     */
    public interface ServiceSupported {
        void isSupported(boolean supported, int otiType);
    }
}
