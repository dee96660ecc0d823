/*
 * Checks whether the SIM supports logical-channel access to a given AID, reporting the result
 * through a CSSupported callback. The constructor starts the check on a worker thread, which opens
 * a channel and sends one message to a handler; the handler then runs the callback. The open
 * channel number lives in mChannel and is mirrored to default shared preferences under
 * "csChannel", so a channel left open by an earlier run can be closed before reopening. SendAPDU
 * exchanges commands over that channel, and close releases it.
 */
package com.lanbemex.duosim2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class CarrierService {
	/**
	 * Receives the support result that the handler delivers.
	 */
	public interface CSSupported {
		void isSupported(boolean isSupported);
	}	

	private static final int CS_NO_SUPPORT = 0x00;
	private static final int CS_SUPPORTED = 0x01;

	private Context mContext = null;
	private TelephonyManager mTelephonyManager = null;
	private CSSupported mCSupported = null;

	/**
	 * 0xffffffff is -1 as an int and marks "no channel open"; the mChannel >= 0 test in
	 * openChannel relies on it being negative.
	 */
	private int mChannel = 0xffffffff;

	// When false, an opened channel is accepted without probing the card type.
	private static boolean checkCardFound = true;
	
	/**
	 * The check starts at once, and the callback arrives later on the handler's thread, not during
	 * construction.
	 */
	public CarrierService(Context ctx, String Aid, CSSupported mCallback) {
		mContext = ctx;
		mCSupported = mCallback;
		mChannel = 0xffffffff;
		mTelephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		checkSupported(Aid);
	}
	
	/**
	 * This is static, so it affects every instance and every later check.
	 */
	public static void setCheckCardFound(boolean isFound) {
		checkCardFound = isFound;
	}
	
	/**
	 * It is created during construction with no explicit Looper, so it binds to the constructing
	 * thread's looper and callbacks run there instead of on the worker thread.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case CS_NO_SUPPORT:
					if(mCSupported != null)
						mCSupported.isSupported(false);
					break;
				case CS_SUPPORTED:
					if(mCSupported != null)
						mCSupported.isSupported(true);
					break;
			}
		}
	};

	private void checkSupported(String aid)
    {
    	// Logical-channel calls on TelephonyManager need API 21, so older devices are reported
    	// unsupported without starting a thread.
    	if (Build.VERSION.SDK_INT < 21) 
    	{
			Message msg = Message.obtain(handler, CS_NO_SUPPORT);
			msg.sendToTarget();
		}
    	else 
    	{
			new CheckCarrierService(handler, aid).start();
    	}
    }
	
	private class CheckCarrierService extends Thread {
		private android.os.Handler handler;
		private String Aid = null;
		
		public CheckCarrierService(Handler h, String aid) {
			handler = h;
			Aid = aid;
		}
		
		public void run() {
			openChannel(handler, Aid);
		}
	}

	/**
	 * Acts only when a channel is recorded. On success both the field and the stored value reset
	 * to -1; if closing throws, the error is logged and mChannel keeps its value.
	 */
	public void close()
	{
		SmartCardUtils.printLog("CarrierService close channel");
		if(mChannel != 0xffffffff)
		{
			try {
				mTelephonyManager.iccCloseLogicalChannel(mChannel);
				mChannel = 0xffffffff;
				setChannel(0xffffffff);
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}			
		}
	}

	/**
	 * Tries checkCarrierPrivilegesForPackage first, then hasCarrierPrivileges, via reflection. It
	 * returns -99 when neither exists or the invocation fails. Its value is only logged here,
	 * because openChannel ignores it.
	 */
	private int checkCarrierPrivileges() {
		String CALLMETHOD = "checkCarrierPrivilegesForPackage";
		String CALLMETHODOLD = "hasCarrierPrivileges";
		int ret = -99;
		try {
			Class c = Class.forName("android.telephony.TelephonyManager");

			Method m = null;
			
			try {
				m = c.getMethod(CALLMETHOD, String.class);
				
			} catch (NoSuchMethodException e) {
				
				try {
					m = c.getMethod(CALLMETHODOLD, String.class);
				} catch (NoSuchMethodException ex) {
					
				}
			}
			
			if(m != null) {
				
				ret = ((Integer)m.invoke(mTelephonyManager, mContext.getPackageName())).intValue();
				
				SmartCardUtils.logv("Carrier Privilege status=" + ret);
				
				switch(ret) {
					case -1:
						SmartCardUtils.logv("CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED");
						break;
					case 1:
						SmartCardUtils.logv("CARRIER_PRIVILEGE_STATUS_HAS_ACCESS");
						break;
					case 0:
						SmartCardUtils.logv("CARRIER_PRIVILEGE_STATUS_NO_ACCESS");
						break;
					case -2:
						SmartCardUtils.logv("CARRIER_PRIVILEGE_STATUS_ERROR_LOADING_RULES");
						break;
					default:
						SmartCardUtils.logv("CARRIER_PRIVILEGE_STATUS_UNKNOW_ERROR");
						break;
				}
			}
			
		} catch (ClassNotFoundException e) {
			
			
		} catch (IllegalAccessException e) {
			
			
		} catch (IllegalArgumentException e) {

			
		} catch (InvocationTargetException e) {
			
			
		}
		return ret;
	}
	
	/**
	 * Runs on the worker thread. The message defaults to unsupported and switches to supported
	 * only if a channel is still open at the end; any exception resets mChannel to -1.
	 */
	private void openChannel(Handler handler,String aid) {
		
		SmartCardUtils.printLog("CS Open Channel");
		
		Message msg = Message.obtain(handler, CS_NO_SUPPORT);
		
		try {
			checkCarrierPrivileges();
			// On API 22 and later, a missing carrier privilege skips opening entirely.
			if(Build.VERSION.SDK_INT >= 22 && !mTelephonyManager.hasCarrierPrivileges()) {
				mChannel = 0xffffffff;
			} else {
				
				// A non-negative stored value means an earlier channel was never closed, so it is
				// closed before a new one is opened.
				int channel = getChannel();
				if(channel >= 0) {
					SmartCardUtils.printLog("close prev not close channel=" + channel);
					mTelephonyManager.iccCloseLogicalChannel(channel);
				}
				
				IccOpenLogicalChannelResponse channelResponse = null;
					
				// API 26 and later use the overload that takes a P2 parameter, passed here as 0x0.
				if(Build.VERSION.SDK_INT >= 26)
					channelResponse = mTelephonyManager.iccOpenLogicalChannel(aid, 0x0);
				else {
					channelResponse = mTelephonyManager.iccOpenLogicalChannel(aid);
				}
				
				if(channelResponse != null) {
					SmartCardUtils.printLog("Carrier Response Status=" + channelResponse.getStatus());
					// Any status other than no-error still closes the returned channel.
					if(channelResponse.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR)
					{
						// mChannel must be set before the probe, because isSlimduetSim sends its
						// commands through SendAPDU on this channel.
						mChannel = channelResponse.getChannel();
						SmartCardUtils.printLog("CS Channel=" + mChannel);
						if(!isSlimduetSim()) {
							mTelephonyManager.iccCloseLogicalChannel(mChannel);
							mChannel = 0xffffffff;
						}
					}
					else
					{
						mTelephonyManager.iccCloseLogicalChannel(channelResponse.getChannel());
						mChannel = 0xffffffff;
					}
				}
				else
				{
					SmartCardUtils.printLog("Carrier Response Status is NULL");
					mChannel = 0xffffffff;
				}
			}
			
			if(mChannel >= 0) 
				msg = Message.obtain(handler, CS_SUPPORTED);
			
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
			mChannel = 0xffffffff;
		}
		
		// Persists the outcome (-1 when nothing stayed open), so the next run knows whether a
		// stale channel needs closing.
		setChannel(mChannel);
		
		msg.sendToTarget();
	}

	private void setChannel(int Channel) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		Editor e=settings.edit();
		e.putInt("csChannel", Channel);
		e.commit();
	}

	public int getChannel() {		 
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt("csChannel", 0xffffffff);
	}

	/**
	 * When the status word is "9000", returns the reply without its last two bytes; otherwise, or
	 * on null input, returns null. For example, a 5-byte reply ending 90 00 yields its first 3
	 * bytes.
	 */
	public byte[] procIsSlimduetSim(byte [] data)
	{
		byte [] tmp = null;
		
		if(data == null)
			return null;
		
		SmartCardUtils.printLog("CS Slimduet:" + SmartCardUtils.ByteArrayToHexString(data));
		
		if(SmartCardUtils.getSWByte(data).equals("9000"))
		{
			tmp = new byte[data.length - 2];
			System.arraycopy(data, 0, tmp, 0, tmp.length);
		}
			
		
		return tmp;
	}

	private boolean isSlimduetSim()
	{
		byte [] recvData = null;
		
		if (!checkCardFound)
			return true;
		
		// Sends each command in ISSLIMDUETS in order and succeeds on the first reply that
		// cardTypeVersion accepts. It returns false once all of them fail or give no usable reply.
		for(int i=0;i<SmartCardUtils.ISSLIMDUETS.length;i++) {
			SmartCardUtils.printLog("CS Send Apdu=" + SmartCardUtils.ByteArrayToHexString(SmartCardUtils.ISSLIMDUETS[i]));
			
			recvData = procIsSlimduetSim(SendAPDU(SmartCardUtils.ISSLIMDUETS[i]));
			
			if(recvData != null)
			{	
				if (SmartCardUtils.cardTypeVersion(recvData))
					return true;
			}
		}
		return false;
	}
	
	// Splits the APDU into its header bytes and hex-encoded body for the logical channel.
	public byte [] SendAPDU(byte [] Data)
	{
		String mRecvData = null;
		
		// Returns null when no channel is open, when the command is shorter than 5 bytes, or when
		// the transmit throws or answers null.
		if(mChannel != 0xffffffff) {
			if(Data.length >= 5) {
				String data = null;
				// Masking with 0xff turns signed bytes into 0–255, so (byte)0xA0 becomes 160
				// rather than -96.
				int cla = Data[0] & 0xff, 
					ins = Data[1] & 0xff,
					p1 = Data[2] & 0xff, 
					p2 = Data[3] & 0xff, 
					p3 = Data[4] & 0xff;
				// A command of exactly 5 bytes leaves data null, so only the header fields are
				// sent.
				if(Data.length > 5) {
					byte [] tmp = new byte[Data.length - 5];
					System.arraycopy(Data, 5, tmp, 0, tmp.length);
					data = SmartCardUtils.ByteArrayToHexString(tmp);
				}
				
				try {
					mRecvData = mTelephonyManager.iccTransmitApduLogicalChannel(mChannel,cla,ins,p1,p2,p3,data);
				} catch(Exception e) {
					SmartCardUtils.printStackElement(e.getStackTrace());
					mRecvData = null;
				}
				
				if(mRecvData != null) {
					// The hex reply is converted back to bytes, trailing status word included, and
					// procIsSlimduetSim strips that word off.
					return SmartCardUtils.HexStringToByteArray(mRecvData);
				} else
					return null;			
			} else
				return null;
		} else 
			return null;
	}
}
