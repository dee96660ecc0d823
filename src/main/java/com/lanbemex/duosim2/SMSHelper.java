/*
 * Sends command APDUs to the card as data SMS addressed to the phone's own number, and finds the
 * reply among the messages stored on the SIM. Construction starts a probe thread. The thread reads
 * the own number and the default SMS slot, then, unless the check is turned off, sends the probe
 * command and tests whether the reply parses as a card version. The outcome comes back through the
 * handler as isSupported on the constructing thread. sendAPDUOnly records the hex of the bytes it
 * sent in currentApdu, and receiveData matches stored messages against it, so a send must come
 * before any read.
 */
package com.lanbemex.duosim2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * SMS transport: an APDU goes to the card as a data SMS to the phone's own number, and the card's
 * reply is read back from the messages stored on the SIM.
 */
public class SMSHelper {
	public final static int WRITE_WITH_DATA = 0;

	public final static int SMSHELPER_SUPPORTED = 0;
	public final static int SMSHELPER_NO_SUPPORT = 1;

	private final static short DATA_PORT = 0;
	/**
	 * Five reads one second apart, so sendAPDU blocks its caller for roughly five seconds before
	 * returning null when no reply is found.
	 */
	private final static int RECEIVE_TRIES = 5;
	private final static long RECEIVE_INTERVAL_MS = 1000L;

	private Context mContext;
	private String mTAR;
	private SMSupported mSMSupported;
	private SmsManager mSmsManager;
	private Method _getAllMessagesFromIcc;
	private String mNumber;
	private String currentApdu;
	private int writeMode = WRITE_WITH_DATA;
	/**
	 * Remains -1 when no active subscription is found for the default SMS subscription.
	 */
	private int workSlot = -1;

	private static boolean checkCardFound = true;

	/**
	 * Static and shared by all instances. Set it before construction, because the probe thread
	 * reads it.
	 */
	public static void setCheckCardFound(boolean value) {
		checkCardFound = value;
	}

	public interface SMSupported {
		public void isSupported(boolean isSupport);
	}

	public int getWriteMode() {
		return writeMode;
	}

	public int getWorkSlot() {
		return workSlot;
	}

	/**
	 * Bound to the Looper of the constructing thread, where isSupported is called.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SMSHELPER_SUPPORTED:
				SmartCardUtils.printLog("SMS supported");
				if (mSMSupported != null) mSMSupported.isSupported(true);
				break;
			case SMSHELPER_NO_SUPPORT:
				SmartCardUtils.printLog("SMS NO supported");
				if (mSMSupported != null) mSMSupported.isSupported(false);
				break;
			}
		}
	};

	public SMSHelper(Context context, String tar, SMSupported smSupported) {
		mContext = context;
		mTAR = tar;
		mSMSupported = smSupported;
		new IsSupport(handler).start();
	}

	class IsSupport extends Thread {
		private Handler handler;

		public IsSupport(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Starts as "not supported", and switches only when both the device check and the card
			// check pass.
			Message msg = Message.obtain(handler, SMSHELPER_NO_SUPPORT);
			SmartCardUtils.printLog("SMS Helper Open");
			// && stops early, so no probe is sent when the own number is unknown.
			if (openDevice() && checkIsSlimduet()) {
				SmartCardUtils.printLog("SMS Helper OK");
				msg = Message.obtain(handler, SMSHELPER_SUPPORTED);
			}
			msg.sendToTarget();
		}
	}

	/**
	 * True when the phone's own number is known; the stored-message reader is looked up too.
	 */
	@SuppressLint({"MissingPermission", "NewApi"})
	private boolean openDevice() {
		mSmsManager = SmsManager.getDefault();
		try {
			// Looked up by reflection. If the method is missing the field stays null, and every
			// receiveData then returns null.
			_getAllMessagesFromIcc = SmsManager.class.getMethod("getAllMessagesFromIcc");
		} catch (NoSuchMethodException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// A null or empty number makes openDevice return false, whatever happens to the slot
			// lookup.
			mNumber = tm.getLine1Number();
			SubscriptionInfo info = SubscriptionManager.from(mContext)
					.getActiveSubscriptionInfo(SmsManager.getDefaultSmsSubscriptionId());
			if (info != null) workSlot = info.getSimSlotIndex();
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		SmartCardUtils.printLog("SMS number=" + mNumber + " slot=" + workSlot);
		return mNumber != null && mNumber.length() > 0;
	}

	private boolean checkIsSlimduet() {
		if (!checkCardFound) return true;
		byte[] response = sendAPDU(SmartCardUtils.ISSLIMDUET);
		return response != null && SmartCardUtils.cardTypeVersion(response);
	}

	public void sendAPDUOnly(byte[] apdu) {
		// The assignment inside the call swaps apdu for the TAR-prefixed bytes, so the sent bytes
		// and currentApdu match. For example, TAR "A1B2" and apdu 00 A4 send A1B200A4 and record
		// "A1B200A4".
		currentApdu = SmartCardUtils.ByteArrayToHexString(apdu = SmartCardUtils.procTAR(mTAR, apdu));
		SmartCardUtils.printLog("SMS send " + currentApdu);
		// No sent or delivery intents are given, so the only sign of success is a matching stored
		// reply.
		mSmsManager.sendDataMessage(mNumber, null, DATA_PORT, apdu, null, null);
	}

	/**
	 * Sends, then reads the stored messages until the reply arrives or the tries run out.
	 */
	public byte[] sendAPDU(byte[] apdu) {
		sendAPDUOnly(apdu);
		for (int i = 0; i < RECEIVE_TRIES; i++) {
			try {
				// Waits before every read, so the first read happens one second after sending.
				Thread.sleep(RECEIVE_INTERVAL_MS);
			} catch (InterruptedException e) {
				return null;
			}
			byte[] response = receiveData();
			if (response != null)
				return response;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public byte[] receiveData() {
		SmartCardUtils.printLog("SMS receive Data");
		// Returns nothing until the reader exists and a command has been sent.
		if (_getAllMessagesFromIcc == null || currentApdu == null)
			return null;
		try {
			List<SmsMessage> msgs = (List<SmsMessage>) _getAllMessagesFromIcc.invoke(mSmsManager);
			if (msgs != null)
				return SMSUtils.processMessageList(msgs, currentApdu);
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		return null;
	}
}
