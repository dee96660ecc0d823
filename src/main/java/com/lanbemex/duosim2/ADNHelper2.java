package com.lanbemex.duosim2;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.IIccPhoneBook;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ADNHelper2 {
	/**
	 * HEXBYTE modes send ByteArrayToByteString text and count each character as two length units;
	 * HEXSTR modes send ByteArrayToHexString text at one unit each. The mode value itself becomes
	 * the last two digits of every chunk's number field.
	 */
	public final static int WRITE_WITH_HEXBYTE = 0;
	public final static int WRITE_WITH_HEXSTR = 1;
	
	/**
	 * Chosen when SmartCardUtils.checkImsi returns 2; writeContent splits data for these exactly
	 * as for their non-CDMA counterparts, so only the mode digits differ, 10 or 11 at the end of
	 * each number.
	 */
	public final static int WRITE_WITH_HEXBYTE_CDMA = 10;
	public final static int WRITE_WITH_HEXSTR_CDMA = 11;
	
	/**
	 * Left at whichever mode passed checkIsSlimduet, and moved to its string form by sendAPDU when
	 * the byte-form attempt gets no usable reply.
	 */
	private int writeMode = WRITE_WITH_HEXBYTE;
	
	/**
	 * Message.what values posted from IsSupport to handler.
	 */
	public final static int ADNHELPER_SUPPORTED = 0;
	public final static int ADNHELPER_NO_SUPPORT = 1;
	
	private static final boolean useUri = true;
	
	/**
	 * File id passed to every IIccPhoneBook call here.
	 */
	private static final int EF_ADN = 0x6F3A;
	
	/**
	 * Tag lengths tried by checkADNRecord; the first that works becomes the context's maxLen,
	 * which sets how many characters writeContent puts in each record.
	 */
	public final static int MIN_MAXTAGLEN = 40; 
	public final static int MAX_MAXTAGLEN = 240;
	public final static int NORMAL_MAXTAGLEN = 14; 
	public final static int NORMAL_MINTAGLEN = 12; 
	
	/**
	 * Same layout writeContent uses for chunk numbers ("000000", session, chunk count, chunk
	 * index, four-digit length, mode): session 99, chunk 1 of 1, length 0, mode 00, which is
	 * exactly what restoreToDummy builds when mSessionNumber is 0.
	 */
	private final static String TESTDUMMYNUMBER = "000000990101000000";
	/**
	 * Padded with spaces to the probed length by appendChar, e.g. 8 characters plus 6 spaces for
	 * length 14.
	 */
	private final static String TESTDUMMYTAG = "SmartSIM";
	
	/**
	 * Overwritten by checkADNRecord while probing and by writeContent with the chosen context's
	 * maxLen, so getTagMaxLen reports the last value used.
	 */
	private int mMaxTagLen = NORMAL_MAXTAGLEN;
	
	/**
	 * Two-digit session written into every chunk number; writeContent advances it modulo 100 per
	 * command and checkIsSlimduet resets it to 0 for each context it tries.
	 */
	private int mSessionNumber;
	
	/**
	 * Position in the subscription list of the last context checkIsSlimduet tried; -1 until that
	 * runs.
	 */
	private int workSlot;
	
	private Context mContext;
	
	private ContentResolver contentResolver = null;
	/**
	 * Default provider found by getUri; only the fallback context built when no subscription is
	 * listed uses it.
	 */
	private Uri mUri = null;
	private String mUriString = null;
	private int mDummyRecId = -1;
	private Method getRecId;
	/**
	 * The current context's placeholder record, loaded from the context before each write and
	 * renumbered by restoreToDummy after each command.
	 */
	private String mDummyTag;
	private String mDummyNumber = TESTDUMMYNUMBER;
	private Method getTag;
	private Method getNumber;
	/**
	 * Hex text of the last command sent; receiveData passes it to SMSUtils.processMessageList, so
	 * it has to be set before replies are read.
	 */
	private String currentApdu;
	
	private ADNSupported mADNSupported;
	
	/**
	 * The record currently on the card that the next chunk write searches for and replaces; it
	 * starts as the dummy and follows each successful write.
	 */
	private String mPrevTag = null;
	private String mPrevNumber = null;
	private String mTAR;
	
	private IIccPhoneBook mSimPhoneBook = null;
	private SmsManager[] mSmsManagers;
	
	
	/**
	 * Only compared against -1 by checkADNRecord; the number itself is never used as a length.
	 */
	private static int USERDEFINEMAXLEN = -1;
	/**
	 * Replaced by checkADNRecord with the contexts that passed, then by checkIsSlimduet with the
	 * single context whose card answered.
	 */
	private List<AdnContext> mUris;
	private List<AdnContext> savedUris;
	/**
	 * SmsManager.getAllMessagesFromIcc resolved in openDevice; it takes no parameters.
	 */
	private Method _getAllMessagesFromIcc;
	
	/**
	 * Read by checkIsSlimduet; when false the card probe is skipped and every context that passed
	 * checkADNRecord is kept.
	 */
	private static boolean checkCardFound = true;
	
	/**
	 * Static, so it affects every helper whose background check has not yet reached
	 * checkIsSlimduet.
	 */
	public static void setCheckCardFound(boolean value) {
		checkCardFound = value;
	}
	
	/**
	 * Called once per helper with the result of the background check, on the thread that built the
	 * helper.
	 */
	public interface ADNSupported {
		public void isSupported(boolean isSupport);
	}
	
	public int getTagMaxLen() {
		return mMaxTagLen;
	}
	
	public int getWriteMode() {
		return this.writeMode;
	}
	
	/**
	 * Only WRITE_WITH_HEXBYTE maps to WRITE_WITH_HEXSTR; any other current mode, WRITE_WITH_HEXSTR
	 * included, becomes WRITE_WITH_HEXSTR_CDMA.
	 */
	public void setWriteModeToAscii() {
		if (writeMode == WRITE_WITH_HEXBYTE) writeMode = WRITE_WITH_HEXSTR;
		else writeMode = WRITE_WITH_HEXSTR_CDMA;
	}
	
	public int getWorkSlot() {
		return workSlot;
	}
	
	
	/**
	 * The no-argument Handler binds to the Looper of the thread running the constructor, so the
	 * helper must be built on a thread that has one, and the callback runs there rather than on
	 * IsSupport.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case ADNHELPER_SUPPORTED:
				SmartCardUtils.printLog("ADN2 supported");
				if (mADNSupported!=null) mADNSupported.isSupported(true);
				break;
			case ADNHELPER_NO_SUPPORT:
				SmartCardUtils.printLog("ADN2 NO supported");
				if (mADNSupported!=null) mADNSupported.isSupported(false);
				break;
			}
		}
	};
	
	
	/**
	 * All fields are set before IsSupport starts because the thread uses contentResolver, mUris
	 * and mDummyNumber at once; the constructor returns before any check finishes.
	 */
	public ADNHelper2(Context context, String tar, ADNSupported adnSupported) {
		mContext = context;
		mTAR = tar;
		mADNSupported = adnSupported;
		mSmsManagers = null;
		_getAllMessagesFromIcc = null;
		contentResolver = mContext.getContentResolver();
		mSessionNumber = 0;
		mDummyRecId = -1;
		workSlot = -1;
		mUris = new ArrayList<AdnContext>();
		writeMode = WRITE_WITH_HEXBYTE;
		mMaxTagLen = NORMAL_MAXTAGLEN;
		// mDummyTag has no value yet, so mPrevTag starts null; every write path reloads both from
		// its context first.
		mPrevTag = mDummyTag;
		mPrevNumber = mDummyNumber;
		new IsSupport(handler).start();
	}

	/**
	 * Runs the whole support check off the calling thread and posts exactly one message.
	 */
	class IsSupport extends Thread {
		private Handler handler;
		public IsSupport(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		public void run() {
			// Defaults to the failure message, replaced only when all three steps succeed.
			Message msg = Message.obtain(handler, ADNHELPER_NO_SUPPORT);
			SmartCardUtils.printLog("ADN Helper 2 Open");
			// The && chain stops at the first failing step, so a missing getAllMessagesFromIcc
			// skips the record and card checks entirely.
			if (openDevice() && checkADNRecord() && checkIsSlimduet()) {
				SmartCardUtils.printLog("ADN Helper 2 OK");
				msg = Message.obtain(handler, ADNHELPER_SUPPORTED);
			}
			msg.sendToTarget();
		}
	}
	
	public static void setTagMaxLen(int len) {
		USERDEFINEMAXLEN = len;
	}
	
	/**
	 * The return value only says whether getAllMessagesFromIcc was found; the subscription ids,
	 * phone-book binder, default URI and context list are filled in as side effects whatever it
	 * returns.
	 */
	@SuppressLint("NewApi")
	public boolean openDevice() {
		boolean result = false;
		try {
			_getAllMessagesFromIcc = Class.forName("android.telephony.SmsManager").getMethod("getAllMessagesFromIcc");
			result = _getAllMessagesFromIcc!=null;
		} catch (ClassNotFoundException e) { 
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (NoSuchMethodException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		int[] subscriberIds = null;
		
		// API 22 and up call SubscriptionManager directly; below that the same methods are looked
		// up by reflection, and any exception leaves no ids.
		if (Build.VERSION.SDK_INT>=22) {
			List<SubscriptionInfo> mSubscriptionInfoList = SubscriptionManager.from(mContext).getActiveSubscriptionInfoList();
			if (mSubscriptionInfoList!=null && mSubscriptionInfoList.size()>0) {
				subscriberIds = new int[mSubscriptionInfoList.size()];
				for (int index=0; index<mSubscriptionInfoList.size(); index++) {
					SubscriptionInfo info = mSubscriptionInfoList.get(index);
					SmartCardUtils.printLog("SlotIndex="+info.getSimSlotIndex());
					subscriberIds[index] = info.getSubscriptionId();
				}
			}
		} else {
			try {
				Class subscriptionMgrClass = Class.forName("android.telephony.SubscriptionManager");
				Class subscriptionInfoClass = Class.forName("android.telephony.SubscriptionInfo");
				Method from = subscriptionMgrClass.getDeclaredMethod("from", Context.class);
				Method getActiveSubscriptionInfoList = subscriptionMgrClass.getMethod("getActiveSubscriptionInfoList");
				Method getSimSlotIndex = subscriptionInfoClass.getMethod("getSimSlotIndex");
				Method getSubscriptionId = subscriptionInfoClass.getMethod("getSubscriptionId");
				Object mgr = from.invoke(null, mContext);
				List mSubscriptionInfoList = (List) getActiveSubscriptionInfoList.invoke(mgr);
				if (mSubscriptionInfoList!=null && mSubscriptionInfoList.size()>0) {
					subscriberIds = new int[mSubscriptionInfoList.size()];
					for (int index=0; index<mSubscriptionInfoList.size(); index++) {
						Object info = mSubscriptionInfoList.get(index);
						int slotIndex = (Integer) getSimSlotIndex.invoke(info);
						int subId = (Integer) getSubscriptionId.invoke(info);
						SmartCardUtils.printLog("SlotIndex="+slotIndex);
						SmartCardUtils.printLog("SubId="+subId);
						subscriberIds[index] = subId;
					}
				}
			} catch (Exception e) { 
				SmartCardUtils.printStackElement(e.getStackTrace());
				subscriberIds = null;
			}
		}
		// The phone-book service is fetched only when AdnRecord's getters resolve, since its
		// records are read through them; the getAdnRecordsInEf call is a readiness probe whose
		// result is only logged.
		if (getAdnRecordMethod()) {
			mSimPhoneBook = getSimPhoneBook();
			SmartCardUtils.printLog("check AdnRecord is Ready");
			try {
				if (mSimPhoneBook.getAdnRecordsInEf(EF_ADN)!=null) {
					SmartCardUtils.printLog("AdnRecord not null");
				}
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} finally {
				SmartCardUtils.printLog("check AdnRecord is Ready end");
			}
		} else {
			mSimPhoneBook = null;
		}
		mUri = getUri();
		if (mUri==null) {
			Log.e("dumsim2", "Uri is null");
		}
		// With null ids, getUriList builds a single default context.
		getUriList(subscriberIds);
		return result;
	}
	
	/**
	 * Looks up the "simphonebook" binder through ServiceManager.getService by reflection; returns
	 * null if the service is absent or any reflective step throws.
	 */
	private IIccPhoneBook getSimPhoneBook() {
		IIccPhoneBook phoneBook = null;
		
		try {
			Object object = Class.forName("android.os.ServiceManager").getMethod("getService", String.class)
					.invoke(Class.forName("android.os.ServiceManager"),"simphonebook");
			if (object!=null) {
				phoneBook = IIccPhoneBook.Stub.asInterface((IBinder)object);
			}
		} catch (ClassNotFoundException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (NoSuchMethodException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (IllegalAccessException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (InvocationTargetException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		return phoneBook;
	}
	
	/**
	 * Picks the getSubscriberId overload by API level: int subId above 21, long subId on 21, and
	 * MSimTelephonyManager with the slot position below that. Any exception leaves the result
	 * null.
	 */
	@SuppressLint("NewApi")
	private String getImsiForSubscriber(int sim_slot, int subId) {
		String mImsi = null;
		TelephonyManager tpm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		try {
			Class<?> TelephonyMgr = Class.forName("android.telephony.TelephonyManager");
			
			if (Build.VERSION.SDK_INT>21) {
				Method getSubscriberId = TelephonyMgr.getMethod("getSubscriberId",int.class);
				mImsi = (String) getSubscriberId.invoke(tpm, subId);
				
			} else if (Build.VERSION.SDK_INT==21){
				Method getSubscriberId = TelephonyMgr.getMethod("getSubscriberId",long.class);
				mImsi = (String) getSubscriberId.invoke(tpm, (long)subId);
			} else {
				Object object = mContext.getSystemService("phone_msim");
				Class<?> MSIMTelephonyManager = Class.forName("android.telephony.MSimTelephonyManager");
				
				Method getSubscriberId = MSIMTelephonyManager.getMethod("getSubscriberId",int.class);
				mImsi = (String) getSubscriberId.invoke(object, sim_slot);
			}
		} catch (NoSuchMethodException e){
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SmartCardUtils.printLog("IMSI"+subId+"="+mImsi);
		return mImsi;
	}
	
	/**
	 * Tries getSmsManagerForSubscriptionId, then getSmsManagerForSubscriber if that throws. A null
	 * from either gives SmsManager.getDefault(), while exceptions from both give null.
	 */
	@SuppressLint("NewApi")
	private SmsManager getSmsManagerForSubscriber(int subId) {
		SmsManager smsManager = null;
		try {
			Method getSmsManagerForSubscriptionId = Class.forName("android.telephony.SmsManager").getMethod("getSmsManagerForSubscriptionId", int.class);
			smsManager = (SmsManager) getSmsManagerForSubscriptionId.invoke(null, subId);
			SmartCardUtils.printLog("Get SmsManager with SubscriptionId >> index="+subId);
			if (smsManager==null) {
				SmartCardUtils.printLog("SmsManager is null");
				smsManager = SmsManager.getDefault();
			}
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			try {
				Method getSmsManagerForSubscriberId = Class.forName("android.telephony.SmsManager").getMethod("getSmsManagerForSubscriber", int.class);
				smsManager = (SmsManager) getSmsManagerForSubscriberId.invoke(null, subId);
				SmartCardUtils.printLog("Get SmsManager with Subscriber >> index="+subId);
				if (smsManager==null) {
					SmartCardUtils.printLog("SmsManager is null");
					return SmsManager.getDefault();
				}
			} catch (Exception e1) {
				SmartCardUtils.printStackElement(e1.getStackTrace());
			}
		}
		return smsManager;
	}
	
	private Uri getUri() {
		// Tried in order; the first URI whose query returns a cursor wins and is kept in
		// mUriString. mUriString is reset each pass, so when none answers both it and the returned
		// Uri are null.
		String[] uris = new String[] {"content://icc/adn", "content://icc0/adn", "content://icc1/adn"};
		Uri uri = null;
		for (int i=0; i<uris.length; i++) {
			mUriString = null;
			uri = Uri.parse(uris[i]);
			if (uri!=null) {
				SmartCardUtils.printLog(uris[i]+" Query Phone Book Star");
				Cursor cursor = contentResolver.query(uri, null, null, null, null);
				if (cursor!=null) {
					mUriString = uris[i];
					SmartCardUtils.printLog("default uri="+mUriString);
					cursor.close();
					break;
				} else {
					SmartCardUtils.printLog(uris[i]+" Query Phone Book end");
					uri = null;
				}
			}
		}
		if (uri==null) {
			SmartCardUtils.printLog("default uri is null");
		}
		return uri;
	}
	
	/**
	 * Builds one context per subscription id, where slotIndex is the position in the id list, not
	 * the SIM slot SubscriptionInfo reports. A per-subscription URI is kept only when a query
	 * returns a cursor without throwing; otherwise the context relies on the phone-book service.
	 */
	@SuppressLint("NewApi")
	private void getUriList(int[] subscriberIds) {
		String uriString = null;
		mUris.clear();
		
		if (subscriberIds != null) {
			for (int index=0; index<subscriberIds.length; index++) {
				uriString = "content://icc/adn/subId/"+subscriberIds[index];
				Uri uri = Uri.parse(uriString);
				AdnContext context = new AdnContext();
				context.slotIndex = index;
				context.subId = subscriberIds[index];
				try {
					if (uri!=null) {
						Cursor cursor = contentResolver.query(uri, null, null, null, null);
						if (cursor!=null) {
							cursor.close();
						} else {
							uri = null;
						}
					}
				} catch (Exception e) {
					SmartCardUtils.printStackElement(e.getStackTrace());
					uri = null;
				}
				if (uri!=null) {
					SmartCardUtils.printLog(uriString);
					context.uri = uri;
					context.uriString = uriString;
				}
				context.smsManager = getSmsManagerForSubscriber(subscriberIds[index]);
				context.mImsi = getImsiForSubscriber(index, subscriberIds[index]);
				mUris.add(context);
			}
		}
		// With no subscriptions, a single context uses the default URI, default SmsManager and
		// default IMSI; its subId stays -1, which selects the non-subscriber phone-book calls.
		if (mUris.size()==0) {
			AdnContext context = new AdnContext();
			context.uri = mUri;
			context.uriString = mUriString;
			context.smsManager = SmsManager.getDefault();
			TelephonyManager tpm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			context.mImsi = tpm.getSubscriberId();
			mUris.add(context);
		}
		SmartCardUtils.printLog("Uri List Count="+mUris.size());
	}
	
	/**
	 * Both getAlphaTag and getNumber must resolve; if either is missing both are cleared, which
	 * turns off the phone-book read path in getAllSimContact.
	 */
	private boolean getAdnRecordMethod() {
		Class adnRecordClass = null;
		try {
			SmartCardUtils.printLog("try uicc AdnRecord");
			// The uicc package is tried first, then the telephony package.
			adnRecordClass = Class.forName("com.android.internal.telephony.uicc.AdnRecord");
		} catch (ClassNotFoundException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			try {
				SmartCardUtils.printLog("try telephony AdnRecord");
				adnRecordClass = Class.forName("com.android.internal.telephony.AdnRecord");
			} catch (ClassNotFoundException e1) {
				SmartCardUtils.printStackElement(e1.getStackTrace());
				adnRecordClass = null;
			}
		}
		
		boolean result = false;
		getRecId = null;
		getTag = null;
		getNumber = null;
		if (adnRecordClass!=null) {
			try {
				getTag = adnRecordClass.getMethod("getAlphaTag");
			} catch (NoSuchMethodException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
				getTag = null;
				SmartCardUtils.printLog("get Tag Method NoSuchMethodException");
			}
			try {
				getNumber = adnRecordClass.getMethod("getNumber");
			} catch (NoSuchMethodException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
				getNumber = null;
				SmartCardUtils.printLog("get Number Method NoSuchMethodException");
			}
			
			if (getTag!=null && getNumber!=null) result = true;
			else {
				getTag = null;
				getNumber = null;
			}
			SmartCardUtils.printLog("all AdnRecord Method success");
		}
		return result;
	}

	/**
	 * Removes each context's dummy record from the card.
	 */
	public void close() {
		SmartCardUtils.printLog("ADN2 Close");
		
		/*
		 * delete dummy
		 */
		for (int index=0; index<mUris.size(); index++) {
			AdnContext context = mUris.get(index);
			deleteContact(index, context.dummyTag, context.dummyNumber);
		}
		
		mSmsManagers = null;
	}
	
	/**
	 * Only logs the sizes reported for EF_ADN; nothing is stored or returned.
	 */
	private void getAdnRecordsSize() {
		if (mSimPhoneBook==null)return;
		try {
			int []length = mSimPhoneBook.getAdnRecordsSize(EF_ADN);
			if (length != null) {
				for (int i = 0; i < length.length; i++) {
					SmartCardUtils.printLog("length=" + length[i]);
				}
			} else {
				SmartCardUtils.printLog("Cant get Adn Records Size");
			}
		} catch (RemoteException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
	}
	
	/**
	 * Deletes the record matching both tag and number. The provider counts only when it reports at
	 * least one deleted row. The phone-book fallback replaces the record with an empty tag and
	 * number, and a false from it is rechecked by reading the card.
	 */
	private boolean deleteContact(int index, String delTag, String delNumber) {
		AdnContext context = mUris.get(index);
		String uriString = context.uriString;
		int subId = context.subId;
		String where = "tag='" + delTag + "' AND number='"
				+ delNumber + "'";
		Uri uri = null;
		boolean result = false;
		if (uriString!=null) uri = Uri.parse(uriString);
		if (uri!=null) {
			SmartCardUtils.printLog("ContentProvider to delete");
			try {
				if (contentResolver.delete(uri, where, null)<=0) {
					SmartCardUtils.printLog("ContentProvider delete fail");
				} else {
					SmartCardUtils.printLog("ContentProvider delete success");
					result = true;
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			// A failing provider is cleared from the shared context, so later calls on this index
			// go straight to the phone book.
			if (result==false) {
				context.uri = null;
				context.uriString = null;
				mUris.set(index, context);
			}
		}
		if (result==false && mSimPhoneBook!=null) {
			SmartCardUtils.printLog("IccPhoneBook to delete");
			try {
				if (subId==-1) {
					SmartCardUtils.printLog("IccPhoneBook delete");
					// Empty replacement values make the search-and-update clear the matching
					// record.
					result = mSimPhoneBook.updateAdnRecordsInEfBySearch(EF_ADN, delTag, delNumber, "", "", null);
				} else {
					SmartCardUtils.printLog("IccPhoneBook delete For Subscriber");
					result = mSimPhoneBook.updateAdnRecordsInEfBySearchForSubscriber(subId, EF_ADN, adnValues(delTag, delNumber, "", ""), null);
				}
				if (result==false) {
					// Inverted check: the delete counts as done when the record can no longer be
					// found on the card.
					result = !checkUpdateADNOK(index, delTag, delNumber);
					SmartCardUtils.printLog("IccPhoneBook insert "+(result?"success":"fail"));
				}
				SmartCardUtils.printLog("IccPhoneBook delete "+(result?"success":"fail"));
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return result;
	}
	
	/**
	 * The provider insert counts when it returns a row Uri; unlike update and delete, a failed
	 * insert keeps the provider in the context. The phone-book path finds a record with an empty
	 * tag and number and fills it.
	 */
	private boolean insertSimContact(int index, String newTag, String newNumber) {
		SmartCardUtils.printLog("insert ADN Tag="+newTag+", number="+newNumber);
		AdnContext context = mUris.get(index);
		String uriString = context.uriString;
		int subId = context.subId;
		
		Uri uri = null;
		boolean result = false;
		if (uriString!=null) uri = Uri.parse(uriString);
		/*
		 * Insert 
		 */
		if (uri!=null) {
			SmartCardUtils.printLog("ContentProvider to insert");
				try {
				ContentValues values = new ContentValues();
				values.put("tag", newTag);
				values.put("number", newNumber);
				
				if (contentResolver.insert(uri, values)!=null) {
					SmartCardUtils.printLog("ContentProvider insert success");
					result = true;
				} else {
					SmartCardUtils.printLog("ContentProvider insert fail");
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		if (result==false && mSimPhoneBook!=null) {
			SmartCardUtils.printLog("IccPhoneBook to insert");
			try {
				if (subId==-1) {
					SmartCardUtils.printLog("IccPhoneBook insert ");
					// Searching for an empty tag and number targets a free record.
					result = mSimPhoneBook.updateAdnRecordsInEfBySearch(EF_ADN, "", "", newTag, newNumber, null);
				} else {
					SmartCardUtils.printLog("IccPhoneBook insert for Subscriber Id="+subId);
					result = mSimPhoneBook.updateAdnRecordsInEfBySearchForSubscriber(subId, EF_ADN, adnValues("", "", newTag, newNumber), null);
				}
				SmartCardUtils.printLog("IccPhoneBook insertFunction "+(result?"success":"fail"));
				/*
				 * The returned result is not reliable, so check the records themselves.
				 */
				if (!result) {
					result = checkUpdateADNOK(index, newTag, newNumber);
					SmartCardUtils.printLog("IccPhoneBook insert "+(result?"success":"fail"));
				}
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return result;
	}
	
	/**
	 * The phone book's search-and-update values: the record to find and what replaces it.
	 */
	private static ContentValues adnValues(String tag, String number, String newTag, String newNumber) {
		ContentValues values = new ContentValues();
		values.put("tag", tag);
		values.put("number", number);
		values.put("newTag", newTag);
		values.put("newNumber", newNumber);
		return values;
	}
	
	/**
	 * Replaces the record matching oldTag and oldNumber. The provider gets old and new values in
	 * one ContentValues with no selection and counts only when rows were updated; a failure drops
	 * the provider. The phone-book fallback does the same search-and-replace, and a false from it
	 * is rechecked by looking for the new record.
	 */
	private boolean updateSimContact(int index, String oldTag, String oldNumber, String newTag, String newNumber) {
		SmartCardUtils.printLog("Update ADN tag="+oldTag+", number="+oldNumber+" ==> newTag="+newTag+", newNumber="+newNumber);
		AdnContext context = mUris.get(index);
		String uriString = context.uriString;
		int subId = context.subId;
		
		Uri uri = null;
		boolean result = false;
		if (uriString!=null) uri = Uri.parse(uriString);
		/*
		 * ContentResolver
		 */
		if (uri!=null) {
			SmartCardUtils.printLog("ContentProvider to update");
			try {
				ContentValues values = new ContentValues();
				values.put("tag", oldTag);
				values.put("number", oldNumber);
				values.put("newTag", newTag);
				values.put("newNumber", newNumber);
				if (contentResolver.update(uri, values, null, null)<=0) {
					SmartCardUtils.printLog("ContentProvider update fail");
				} else {
					SmartCardUtils.printLog("ContentProvider update success");
					result = true;
				}
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			if (result==false) {
				context.uri = null;
				context.uriString = null;
				mUris.set(index, context);
			}
		}
		if (result==false && mSimPhoneBook!=null) {
			SmartCardUtils.printLog("IccPhoneBook to update");
			
			try {
				if (subId==-1) {
					SmartCardUtils.printLog("IccPhoneBook update");
					result = mSimPhoneBook.updateAdnRecordsInEfBySearch(EF_ADN, oldTag, oldNumber, newTag, newNumber, null);
				} else {
					SmartCardUtils.printLog("IccPhoneBook update for Subscriber Id="+subId);
					result = mSimPhoneBook.updateAdnRecordsInEfBySearchForSubscriber(subId, EF_ADN, adnValues(oldTag, oldNumber, newTag, newNumber), null);
				}
				SmartCardUtils.printLog("IccPhoneBook updateFunction "+(result?"success":"fail"));
				/*
				 * The returned result is not reliable, so check the records themselves.
				 */
				if (!result) {
					result = checkUpdateADNOK(index, newTag, newNumber);
					SmartCardUtils.printLog("IccPhoneBook update "+(result?"success":"fail"));
				}
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return result;
	}
	
	
	
	/**
	 * Returns the non-blank tag and number pairs on the card, never null. isWrite true skips the
	 * provider and reads only through the phone book, which is how the write checks confirm what
	 * reached the card. The provider's columns are "name" and "number"; phone-book records are
	 * read through the reflected getters.
	 */
	private List<ADNObject> getAllSimContact(int index, boolean isWrite) {
		List<ADNObject> contacts = new ArrayList<ADNObject>();
		
		AdnContext context = mUris.get(index);
		String uriString = context.uriString;
		int subId = context.subId;
		boolean queryFailed = false;
		Uri uri = null;
		if (uriString!=null) uri = Uri.parse(uriString);
		if (!isWrite && uri!=null) {
			SmartCardUtils.printLog("ContentProvider query");
			Cursor cursor = null;
			try {
				cursor = contentResolver.query(uri, null, null, null, null);
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			
			if (cursor!=null) {
				try {
					if (cursor.getCount()>0) {
						if (cursor.moveToFirst()) {
							do {
								String tag = cursor.getString(cursor.getColumnIndex("name"));
								String number = cursor.getString(cursor.getColumnIndex("number"));
								// Rows with a missing or empty tag or number are skipped, so free
								// records never appear as contacts.
								if (tag!=null && number!=null && !tag.equals("") && !number.equals("")) {
									ADNObject object = new ADNObject();
									object.tag = tag;
									object.number = number;
									contacts.add(object);
								}
							} while (cursor.moveToNext());
						}
					}
					cursor.close();
				} catch (SecurityException e) {
					SmartCardUtils.printStackElement(e.getStackTrace());
				} catch (Exception e) {
					SmartCardUtils.printStackElement(e.getStackTrace());
				}
			} else {
				// the provider is dropped only when the query itself fails
				queryFailed = true;
			}
			// A query that threw also leaves the cursor null, so it clears the provider here as
			// well.
			if (queryFailed) {
				//not change Uri at insert and update action
				context.uri = null;
				context.uriString = null;
				mUris.set(index, context);
			}
		}
		
		// Reached when the provider was skipped, failed or gave only blank rows.
		if (contacts.size()==0 && mSimPhoneBook!=null && getNumber!=null && getTag!=null) {
			try {
				List adns = null;
				if (subId==-1) {
					SmartCardUtils.printLog("IccPhoneBook query");
					adns = mSimPhoneBook.getAdnRecordsInEf(EF_ADN);
				} else {
					SmartCardUtils.printLog("IccPhoneBook query for Subscriber Id="+subId);
					adns = mSimPhoneBook.getAdnRecordsInEfForSubscriber(subId, EF_ADN);
				}
				
				if (adns!=null) {
					for (int i=0; i<adns.size(); i++) {
						Object record = adns.get(i);
						String tag = (String) getTag.invoke(record);
						String number = (String) getNumber.invoke(record);
						if (tag!=null && number!=null && !tag.equals("") && !number.equals("")) {
							ADNObject object = new ADNObject();
							object.tag = tag;
							object.number = number;
							contacts.add(object);
						}
					}
				} else {
					SmartCardUtils.printLog("IccPhoneBook query for Subscriber >> return null");
				}
			} catch (RemoteException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (SecurityException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
		}
		return contacts;
	}
	
	/**
	 * Probes each context with the fixed ISSLIMDUET command in the modes suited to its card type
	 * and keeps the first context whose reply passes SmartCardUtils.cardTypeVersion. Session,
	 * dummy values and workSlot are reset per context. On success mUris shrinks to that context
	 * and writeMode stays at the mode that worked; on failure mUris is unchanged.
	 */
	private boolean checkIsSlimduet() {
		if (!checkCardFound) return true;
		boolean result = false;
		byte[] apdu = SmartCardUtils.ISSLIMDUET;
		// Set before writing so receiveData matches replies against this probe.
		currentApdu = SmartCardUtils.ByteArrayToHexString(apdu);
		List<AdnContext> goodUris = new ArrayList<ADNHelper2.AdnContext>();
		for (int i=0; i<mUris.size(); i++) {
			mSessionNumber = 0;
			boolean found = false;
			AdnContext context = mUris.get(i);
			mDummyTag = context.dummyTag;
			mDummyNumber = context.dummyNumber;
			mPrevTag = context.dummyTag;
			mPrevNumber = context.dummyNumber;
			workSlot = context.slotIndex;
			SmartCardUtils.printLog("try slot "+workSlot);
			// checkImsi result 1 limits the modes to the two non-CDMA ones, 2 to the two CDMA
			// ones, and anything else tries all four, byte form first.
			int cardType = SmartCardUtils.checkImsi(context.mImsi);
			int[] writeModes = null;
			if (cardType==1) {
				writeModes = new int[]{WRITE_WITH_HEXBYTE, WRITE_WITH_HEXSTR};
			} else if (cardType==2){
				writeModes = new int[]{WRITE_WITH_HEXBYTE_CDMA, WRITE_WITH_HEXSTR_CDMA};
			} else {
				writeModes = new int[]{WRITE_WITH_HEXBYTE, WRITE_WITH_HEXSTR, WRITE_WITH_HEXBYTE_CDMA, WRITE_WITH_HEXSTR_CDMA};
			}
			for (int j=0; j<writeModes.length; j++) {
				boolean writeOk = false;
				writeMode = writeModes[j];
				// Byte modes send ByteArrayToByteString text and string modes ByteArrayToHexString
				// text; apdu.length is the length cap either way.
				if (writeMode==WRITE_WITH_HEXBYTE || writeMode==WRITE_WITH_HEXBYTE_CDMA)
					writeOk = writeContent(i, SmartCardUtils.ByteArrayToByteString(apdu), apdu.length);
				else writeOk = writeContent(i, SmartCardUtils.ByteArrayToHexString(apdu), apdu.length);
				if (writeOk) {
					byte[] responses = receiveData(context.smsManager);
					if (responses!=null && SmartCardUtils.cardTypeVersion(responses)) {
						found = true;
						goodUris.add(context);
						break;
					}
				}
			}
			// Only one card is kept: the first success also ends the outer loop.
			if (found)break;
		}
		
		if (goodUris.size()>0) {
			result = true;
			for (int j=0; j<goodUris.size(); j++) {
				AdnContext goodcontext = goodUris.get(j);
				// Deletion runs only when the found context has a provider URI; contexts with a
				// different URI, or none, lose their dummy record, while the found one keeps it.
				if (goodcontext.uriString!=null) {
					for (int k=0; k<mUris.size(); k++) {
						AdnContext delcontext = mUris.get(k);
						if (goodcontext.uriString.equals(delcontext.uriString)) {
							continue;
						} 
						deleteContact(k, delcontext.dummyTag, delcontext.dummyNumber);
					}
				}
			}
			// From here on, reads and writes use the found context alone.
			mUris = goodUris;
		}
		return result;
	}
	
	
	/**
	 * Pads with ch up to length and never shortens; "SmartSIM" with length 14 gets 6 spaces.
	 */
	private String appendChar(String string, Character ch, int length) {
		StringBuilder sb = new StringBuilder(string);
		if (string.length()<length) {
			for (int i=string.length(); i<length; i++) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Splits contentValues into record-sized chunks and writes each one over the previous record,
	 * starting from the dummy, then restores the dummy. Needs a context with a positive maxLen and
	 * mPrevTag/mPrevNumber naming the record now on the card. Returns false at the first failed
	 * chunk.
	 */
	public boolean writeContent(int index, String contentValues, final int sendCmdLen) {
		mMaxTagLen = mUris.get(index).maxLen;
		// Example: maxLen 14 in a byte mode leaves 12 units, so dataMaxLen is 6 characters of 2
		// units each; a string mode at 14 takes 14 characters. From 40 up, byte modes keep the
		// full length, giving 20 characters at 40.
		int srcMaxTagLen =  (mMaxTagLen<=NORMAL_MAXTAGLEN && 
				(writeMode==WRITE_WITH_HEXBYTE ||writeMode==WRITE_WITH_HEXBYTE_CDMA))?
						mMaxTagLen-2:mMaxTagLen;
		int dataMaxLen = srcMaxTagLen/((writeMode==WRITE_WITH_HEXBYTE||writeMode==WRITE_WITH_HEXBYTE_CDMA)?2:1);
		int count = 0;
		int length = 0;
		SmartCardUtils.printLog("writeContent...");
		// Chunk count rounds up: 20 characters at dataMaxLen 6 give 3 full chunks plus one of 2,
		// so length is 4.
		length = contentValues.length()/dataMaxLen;
		if (contentValues.length()%dataMaxLen>0) {
			length++;
		}
		List<ADNObject> datas= new ArrayList<ADNObject>();
		int totalLen = 0;
		while (count<length) {
			ADNObject object = new ADNObject();
			int start = count*dataMaxLen;
			// count is incremented here, so the chunk index written into the number runs from 1 to
			// length.
			int subEnd = ++count*dataMaxLen;
			int end = (subEnd>contentValues.length())?contentValues.length():subEnd;
			String datatag = contentValues.substring(start, end);
			int chunkCmdLen = datatag.length()*((writeMode==WRITE_WITH_HEXBYTE||writeMode==WRITE_WITH_HEXBYTE_CDMA)?2:1); 
			totalLen += chunkCmdLen;
			// Once the running total passes the limit (sendCmdLen in byte modes, twice sendCmdLen
			// in string modes), this chunk's reported length drops by the amount the total exceeds
			// sendCmdLen, and the total is then held at sendCmdLen, so no length goes below 0.
			if (totalLen>sendCmdLen*(3-((writeMode==WRITE_WITH_HEXBYTE||writeMode==WRITE_WITH_HEXBYTE_CDMA)?2:1))) {
				chunkCmdLen -= (totalLen-sendCmdLen);
				totalLen = sendCmdLen;
			}
			SmartCardUtils.printLog("cmdLen="+sendCmdLen+",start="+start+",subend="+end+",end="+subEnd+",sendCmdLen="+chunkCmdLen);
			object.tag = datatag;
			// Example: session 3, WRITE_WITH_HEXSTR, maxLen 40, sendCmdLen 30 and 60 characters
			// give chunks of 40 and 20, numbered "000000030201004001" then "000000030202002001".
			object.number = "000000"+String.format("%02d", mSessionNumber)
					+String.format("%02d", length)
					+String.format("%02d", count)
					+String.format("%04d", chunkCmdLen)
					+String.format("%02d", writeMode);

			datas.add(object);
		}
		boolean result = true;
		// Advanced once per command after numbering, so 99 wraps to 0; restoreToDummy subtracts
		// one to recover this command's session.
		mSessionNumber = (++mSessionNumber)%100;
		for (int i=0; i<datas.size(); i++) {
			ADNObject contact = datas.get(i);
			SmartCardUtils.printLog("tag="+contact.tag+",number="+contact.number);
			if (!writeContentValues(index, contact.tag, contact.number)) {
				result = false;
				break;
			} else {
				result = true;
			}
		}
		// Runs even after a failed chunk, replacing whatever record was last written.
		restoreToDummy(index);
		return result;
	}
	
	/**
	 * For each context, tries tag lengths longest first until a padded dummy can be found or
	 * inserted and then updated in place. Contexts with no working length are dropped. Survivors
	 * are copied into new contexts that keep that length and the dummy pair, and mUris becomes
	 * that list, so a false return leaves it empty.
	 */
	private boolean checkADNRecord() {
		boolean result = false;
		// Tried longest first. Any setTagMaxLen value other than -1 limits the probe to 14 and 12.
		int[] testSize = new int[]{MAX_MAXTAGLEN, MIN_MAXTAGLEN, NORMAL_MAXTAGLEN,NORMAL_MINTAGLEN};
		if (USERDEFINEMAXLEN!= -1) {
			testSize = new int[]{NORMAL_MAXTAGLEN,NORMAL_MINTAGLEN};
		}
		List<AdnContext> initUris = new ArrayList<ADNHelper2.AdnContext>();
		for (int i=0; i<mUris.size(); i++) {
			AdnContext context = mUris.get(i);
			boolean success = false;
			for (int j=0; j<testSize.length; j++) {
				mMaxTagLen = testSize[j];
				SmartCardUtils.printLog("try maxLen="+testSize[j]);
				
				mDummyTag = appendChar(TESTDUMMYTAG, ' ', mMaxTagLen);
				
				// An empty list leads straight to inserting the dummy; otherwise it is inserted
				// only when not already present.
				List<ADNObject> contacts = getAllSimContact(i, false);
				if (contacts!=null) {
					if (contacts.size()==0) {
						SmartCardUtils.printLog("ADN cursor count 0 insert "+mDummyTag);
						success = insertDummyThenQuery(i, mDummyTag, mDummyNumber);
					} else {
						SmartCardUtils.printLog("ADN cursor size="+contacts.size());
						success = checkContactIsExists(i, mDummyTag, mDummyNumber);
						if (!success) {
							success = insertDummyThenQuery(i, mDummyTag, mDummyNumber);
						}
					}
					if (success) {
						// Updating the dummy onto itself confirms that search-and-replace works at
						// this length, which every later chunk write depends on.
						success = updateSimContact(i, mDummyTag, mDummyNumber, mDummyTag, mDummyNumber);
					}
					SmartCardUtils.printLog("index="+i+", result="+(success?"success":"fail"));
					// Lookups compare tags exactly, so a record that does not read back as the
					// padded tag fails this length and the next shorter one is tried.
					if (success)break;
				}
			}
			if (success) {
				AdnContext initContext = new AdnContext();
				initContext.uri = context.uri;
				initContext.uriString = context.uriString;
				initContext.slotIndex = context.slotIndex;
				initContext.subId = context.subId;
				initContext.maxLen = mMaxTagLen;
				initContext.dummyTag = mDummyTag;
				initContext.dummyNumber = mDummyNumber;
				initContext.smsManager = context.smsManager;
				initContext.mImsi = context.mImsi;
				initUris.add(initContext);
			}
		}
		
		mUris = initUris;
		
		if (mUris.size()>0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Exact tag and number match among records read only through the phone book, bypassing the
	 * provider.
	 */
	private boolean checkUpdateADNOK(int index, String checktag, String checknumber) {
		List<ADNObject> contacts = getAllSimContact(index, true);
		
		for (int i=0; i<contacts.size(); i++) {
			ADNObject object = contacts.get(i);
			if (object.tag.equals(checktag) && object.number.equals(checknumber)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same exact match, but reading through the provider first.
	 */
	private boolean checkContactIsExists(int index, String checktag, String checknumber) {
		List<ADNObject> contacts = getAllSimContact(index, false);
		
		for (int i=0; i<contacts.size(); i++) {
			ADNObject object = contacts.get(i);
			if (object.tag.equals(checktag) && object.number.equals(checknumber)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Exceptions from the insert are caught here and count as failure.
	 */
	private boolean insertDummyThenQuery(int index, String dummyTag, String dummyNumber) {
		boolean result = false;
		try {
			result = insertSimContact(index, dummyTag, dummyNumber);
			/*
			 * The insert result is not reliable, so look the record up.
			 */
			if (!result) {
				result = checkContactIsExists(index, dummyTag, dummyNumber);
			}
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		return result;
	}
	
	
	

	/**
	 * Writes one chunk over the record named by mPrevTag/mPrevNumber; only on success does that
	 * pair move to the new chunk, so after a failure restoreToDummy still searches for the last
	 * record that did land.
	 */
	private boolean writeContentValues(int index, String newTag, String newNumber) {
		SmartCardUtils.printLog("ADN write Apdu...");
		boolean result = updateSimContact(index, mPrevTag, mPrevNumber, newTag, newNumber);
		if (result) {
			mPrevTag = newTag;
			mPrevNumber = newNumber;
		}
		return result;
	}
	
	/**
	 * Overwrites the last written record with the dummy, whose number carries the session just
	 * finished. mSessionNumber is already advanced, so 6 gives "000000050101000000" and 0 gives
	 * session 99. On success the new dummy number goes into the context for the next command.
	 */
	private boolean restoreToDummy(int index) {
		boolean result;
		SmartCardUtils.printLog("restore to dummy");
		int sessionNum = mSessionNumber;
		if (sessionNum==0) sessionNum = 99;
		else sessionNum -=1;
		AdnContext context = mUris.get(index);
		mDummyNumber = "000000"+String.format("%02d", sessionNum)+"0101000000";
		// Searches for the last chunk written, not for the old dummy.
		result = updateSimContact(index, mPrevTag, mPrevNumber, mDummyTag, mDummyNumber);
		if (result) {
			/*
			 * save prev contact for write
			 */
			mPrevTag = mDummyTag;
			mPrevNumber = mDummyNumber;
			context.dummyNumber = mDummyNumber;
			mUris.set(index, context);
		}
		return result;
	}
	
	/**
	 * Invokes the reflected parameterless method on the given manager; any exception returns null.
	 */
	private List<SmsMessage> getAllMessagesFromIcc(SmsManager smsManager) {
		List<SmsMessage> msgs = null;
		try {
			SmartCardUtils.printLog("Start read all sms");
			msgs = (List<SmsMessage>) _getAllMessagesFromIcc.invoke(smsManager, null);
			if (msgs!=null) {
				SmartCardUtils.printLog("read sms list count="+msgs.size());
			} else SmartCardUtils.printLog("read sms is null");
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		return msgs;
	}
	
	/**
	 * Tries each context's SmsManager in order and returns the first non-null result.
	 */
	public byte[] receiveData() {
		byte[] response = null;
		for (int i=0; i<mUris.size(); i++) {
			SmsManager smsManager = mUris.get(i).smsManager;
			if ((response = receiveData(smsManager))!=null) {
				break;
			}
		}
		return response;
	}
	
	/**
	 * Null when the manager is null or the SMS list cannot be read; otherwise whatever
	 * SMSUtils.processMessageList makes of the list for currentApdu.
	 */
	public byte[] receiveData(SmsManager smsManager) {
		byte[] response = null;
		SmartCardUtils.printLog("AND2 receive Data");
		
		if (smsManager!=null) {
			List<SmsMessage> msgs = getAllMessagesFromIcc(smsManager);
			if (msgs!=null) {
				response = SMSUtils.processMessageList(msgs, currentApdu);
			}
		} else SmartCardUtils.printLog("smsManager is null");
		return response;
	}
	
	/**
	 * Tries each context in turn. In a byte mode the byte form is sent first, and its reply is
	 * returned unless SmartCardUtils.checkErrorSW flags it. Otherwise the mode switches to its
	 * string form, the hex form is sent, and any non-null reply is returned without that check.
	 * Returns null when no context answers.
	 */
	public byte[] sendAPDU(byte[] apdu) {
		// procTAR's result replaces apdu, so the length cap below is that array's length, not the
		// caller's.
		currentApdu = SmartCardUtils.ByteArrayToHexString(apdu = SmartCardUtils.procTAR(mTAR, apdu));
		byte[] responses = null;
		for (int i=0; i<mUris.size(); i++) {
			AdnContext context = mUris.get(i);
			// Each context starts from its own dummy record, because writeContent moves
			// mPrevTag/mPrevNumber along the chunks.
			mDummyTag = context.dummyTag;
			mDummyNumber = context.dummyNumber;
			mPrevTag = context.dummyTag;
			mPrevNumber = context.dummyNumber;
			{
				if (writeMode==WRITE_WITH_HEXBYTE || writeMode==WRITE_WITH_HEXBYTE_CDMA) {
					SmartCardUtils.printLog("ADN write mode hex");
					if (writeContent(i, SmartCardUtils.ByteArrayToByteString(apdu), apdu.length)) {
						responses = receiveData(context.smsManager);
					}
					
				}
				// In a string mode the byte attempt is skipped, so the hex send below is the only
				// one made for this context.
				if (responses!=null && !SmartCardUtils.checkErrorSW(responses)) {
					return responses;
				} else {
					// After this fallback, writeMode keeps the string mode for later calls; a CDMA
					// card stays in a CDMA mode.
					if (writeMode==WRITE_WITH_HEXBYTE_CDMA || writeMode==WRITE_WITH_HEXSTR_CDMA) writeMode=WRITE_WITH_HEXSTR_CDMA;
					else writeMode = WRITE_WITH_HEXSTR;
					SmartCardUtils.printLog("ADN write mode ascii");
					if (writeContent(i, SmartCardUtils.ByteArrayToHexString(apdu), apdu.length)) {
						responses = receiveData(context.smsManager);
						if (responses!=null) return responses;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Writes the command to every context in the current mode, without reading a reply or
	 * switching modes, and ignores write failures. currentApdu is still updated, so a later
	 * receiveData() matches replies against this command.
	 */
	public void sendAPDUOnly(byte[] apdu) {
		currentApdu = SmartCardUtils.ByteArrayToHexString(apdu = SmartCardUtils.procTAR(mTAR, apdu));
		for (int i=0; i<mUris.size(); i++) {
			AdnContext context = mUris.get(i);
			mDummyTag = context.dummyTag;
			mDummyNumber = context.dummyNumber;
			mPrevTag = context.dummyTag;
			mPrevNumber = context.dummyNumber;
			if (writeMode==WRITE_WITH_HEXBYTE || writeMode==WRITE_WITH_HEXBYTE_CDMA) {
				writeContent(i, SmartCardUtils.ByteArrayToByteString(apdu), apdu.length);
			} else {
				writeContent(i, SmartCardUtils.ByteArrayToHexString(apdu), apdu.length);
			}
		}
	}
	
	/**
	 * One phone-book entry as read or written here; only tag and number are filled.
	 */
	private class ADNObject {
		int recId = -1;
		String tag = null;
		String number = null;
	}
	
	/**
	 * Per-subscription state: a null uri/uriString means the provider is not used, maxLen and the
	 * dummy pair come from checkADNRecord, and dummyNumber then follows restoreToDummy.
	 */
	private class AdnContext {
		Uri uri = null;
		String uriString = null;
		int slotIndex = -1;
		/**
		 * -1 selects the non-subscriber phone-book calls; this holds for the fallback context.
		 */
		int subId = -1;
		int maxLen = -1;
		String dummyTag = null;
		String dummyNumber = null;
		SmsManager smsManager = null;
		/**
		 * Passed to SmartCardUtils.checkImsi to choose which write modes checkIsSlimduet tries.
		 */
		String mImsi = null;
	}
}
