/*
 * Opens a logical channel to a smart-card applet through the SIMalliance Open Mobile API and
 * reports to a listener whether the card answers as a Slimduet card. The constructor creates an
 * SEService; its connection callback starts a worker thread that tries each reader, and the thread
 * posts one message back to a Handler. On success the Handler stores the session and channel pair
 * and probes the card with APDUs before calling the listener. On failure it tears everything down
 * and reports false.
 */
package com.lanbemex.duosim2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class OpenMobile implements SEService.CallBack
{
	/**
	 * Handler message codes: SESERVICE_CONNECTED carries the opened SEObject in obj, while
	 * SESERVICE_NO_SUPPORT carries nothing.
	 */
	public final static int SESERVICE_CONNECTED=0;
	public final static int SESERVICE_NO_SUPPORT=1;
	private Context mContext;
	private String mAID;
	private SEObject mSEObject = null;
	private SEService mSEService = null;
	private ServiceConnected mServiceConnected;
	/**
	 * Static, so the setting applies to every instance at once.
	 */
	private static boolean checkCardFound = true;	// false會略過檢查是否為DuoSIMs直接當DuoSIM

	public interface ServiceConnected
	{

		public abstract void serviceConnected(boolean isSlimduet);
	}
	
	public OpenMobile(Context context , String AID , ServiceConnected serviceConnected) {
		this.mContext = context;
		this.mServiceConnected = serviceConnected;
		this.mAID = AID;
        mSEObject =  null;
        mSEService = null;
		// Returns before any result is known; the listener is called later from the Handler.
		initSmartCard();
	}

	/**
	 * checkCardFound = false會略過檢查是否為DuoSIM直接當DuoSIM
	 * checkCardFound = true會檢查是否為DuoSIM
	 * 預設會檢查(設為true)
	 * @param status
	 */
	public static  void setCheckCardFound(boolean status){
		checkCardFound = status;
	}

	private void initSmartCard() {
		boolean isConnectSCS = false;
		SmartCardUtils.printLog("init Smartcard Service");

		try {
			// The service binds asynchronously and calls serviceConnected on this object later, so
			// only construction failures are caught here.
			mSEService = new SEService(mContext,this);

			isConnectSCS = true;
		} catch (SecurityException e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		} catch (Exception e) {
			SmartCardUtils.printStackElement(e.getStackTrace());
		}

		if (!isConnectSCS) {
			serviceNoSupport();
		}
	}

	private void serviceNoSupport()
	{
		Message.obtain(handler, SESERVICE_NO_SUPPORT).sendToTarget();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so that
	 * thread needs a Looper, and the listener runs on it.
	 */
	private Handler handler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SESERVICE_CONNECTED:
				mSEObject = (SEObject) msg.obj;
				if (mServiceConnected != null) {
					// isSlimduetSim sends APDUs synchronously, so this blocks the Handler's thread
					// until the probes finish.
					mServiceConnected.serviceConnected(isSlimduetSim());
				}
				break;
			case SESERVICE_NO_SUPPORT:
				// Resources are released before the listener hears false, so it sees a closed
				// object.
				close();
				if (mServiceConnected != null) {
					mServiceConnected.serviceConnected(false);
				}
				break;
			}
		}
	};
	
	@Override
	public void serviceConnected(SEService service)
	{
		mSEService = service;
		if (service != null) {
			// Readers and channels are opened on a worker thread, and its result comes back
			// through the handler.
			new OpenChannel(handler, service, mAID).start();
		}
		else {
			serviceNoSupport();
		}
	}

	/**
	 * Also reports true when no object or channel exists, so "closed" includes "never opened".
	 */
	public boolean isChannelClosed() {
		return (mSEObject != null && mSEObject.channel != null) ? mSEObject.channel
				.isClosed() : true;
	}

	public void close() {
		SmartCardUtils.printLog("OMA close channel");
		// If the service is null or disconnected, nothing here runs and mSEObject keeps its value.
		if (mSEService != null && mSEService.isConnected()) {
			if (mSEObject != null) {
				if (!isChannelClosed()) {
					try {
						mSEObject.channel.close();
					} catch (Exception e) {
						SmartCardUtils.printStackElement(e.getStackTrace());
					}
				}
				mSEObject.session = null;
				mSEObject.channel = null;
			}

			try {
				mSEService.shutdown();
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			mSEObject = null;
			mSEService = null;
		}
	}

	private class SEObject
	{
		Session session = null;
		Channel channel = null;

		public SEObject() {
			session = null;
			channel = null;
		}
	}

	private class OpenChannel extends Thread
	{
		private Handler handler;
		private SEService seService;
		private String aid;

		public OpenChannel(Handler handler, SEService service, String aid) {
			this.handler = handler;
			this.seService = service;
			this.aid = aid;
		}

		public void run() {
			// Starts as the failure message and is replaced only when a channel opens, so no
			// readers, or no reader that succeeds, both post NO_SUPPORT.
			Message msg = Message.obtain(handler, SESERVICE_NO_SUPPORT);
			Reader[] readers = null;
			SEObject object;
			try {
				readers = seService.getReaders();
			} catch (NullPointerException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (IllegalArgumentException e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			} catch (Exception e) {
				SmartCardUtils.printStackElement(e.getStackTrace());
			}
			// Closes any sessions already open on every reader before new ones are opened.
			internalClose(readers);
			
			if (readers != null && readers.length > 0) {
				object = new SEObject();
				// Readers are tried in order, and the first non-null logical channel ends the
				// loop. The one SEObject is reused, so a later reader overwrites the session of an
				// earlier one.
				for (Reader reader : readers) {	
					String readerStr = reader.getName();
					try {
						SmartCardUtils.printLog(reader.getName()
								+ " open session");
						object.session = reader.openSession();

						if (object.session != null) {
							SmartCardUtils.printLog(readerStr
									+ " open logic channel");

							SmartCardUtils.printLog("ATR="
									+ SmartCardUtils.ByteArrayToHexString(object.session.getATR()));

							// The AID hex string is turned into bytes and used to select the
							// applet on the new channel.
							object.channel = object.session
									.openLogicalChannel(SmartCardUtils
											.HexStringToByteArray(aid));

							if (object.channel != null) {
								SmartCardUtils.printLog(readerStr
										+ " open logic channel success");
								msg = Message.obtain(handler, SESERVICE_CONNECTED, object);
								break;
							} else if (object.channel.isClosed()) {
								SmartCardUtils.printLog(readerStr
										+ " logic channel closed!!");
								object.channel = null;
							}

						}
					} catch (Exception e) {
						SmartCardUtils.printLog(readerStr + " open fail");
						// Closes a channel left open by a step that threw, before the next reader
						// is tried.
						if (object.channel != null) {
							object.channel.close();
							object.channel = null;
						}
						SmartCardUtils.printStackElement(e.getStackTrace());
					}
				}
			}
			msg.sendToTarget();

		}
	}

	private void internalClose(Reader[] readers) {
		if (readers != null) {
			SmartCardUtils.printLog("OMA close Session");
			for (Reader reader : readers) {

				try {
					reader.closeSessions();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Returns the response without its last two bytes when getSWByte gives "9000", and null
	 * otherwise or for null input. For example, a 6-byte response yields 4 bytes.
	 */
	public byte[] procIsSlimduetSim(byte[] response) {
		
		byte[] r = null;

		if (response == null)
			return null;

		SmartCardUtils.printLog( "Slimduet:"
				+ SmartCardUtils.ByteArrayToHexString(response));

		if (SmartCardUtils.getSWByte(response).equals("9000")) {
			r = new byte[response.length - 2];
			System.arraycopy(response, 0, r, 0, r.length);
		}

		return r;

	}

	private boolean isSlimduetSim() {

		if (!checkCardFound)
			return true;

		// Each command in ISSLIMDUETS is sent in turn. The first whose data passes cardTypeVersion
		// gives true; if none does, the result is false.
		for (int i = 0; i < SmartCardUtils.ISSLIMDUETS.length; i++) {

			byte[] response = procIsSlimduetSim(SendAPDU(SmartCardUtils.ISSLIMDUETS[i]));
			if (response != null && SmartCardUtils.cardTypeVersion(response)) {
				return true;
			}
		}

		return false;

	}
	
	/**
	 * Returns null when no channel is open or when transmit throws, and callers read null as no
	 * answer.
	 */
	public byte[] SendAPDU(byte[] cmd)
	{
		try
		{
			if (mSEObject != null && mSEObject.channel != null)
			{	
					SmartCardUtils.printLog("send APDU:" + SmartCardUtils.ByteArrayToHexString(cmd));
					byte[] rt = mSEObject.channel.transmit(cmd);
					SmartCardUtils.printLog("response:" + SmartCardUtils.ByteArrayToHexString(rt));
					return rt;				
			}
		}
		catch (IOException e)
		{
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		catch (IllegalArgumentException e)
		{
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		catch (Exception e)
		{
			SmartCardUtils.printStackElement(e.getStackTrace());
		}
		return null;
	}
}
