/*
 * Wraps a DuoSIM channel to the card and reports through callbacks whether the card supports it,
 * retrying after a failed check with a doubling delay. A SIM_STATE_CHANGED receiver, registered by
 * the first check, compares each new state with the one kept in default shared preferences and
 * with an "onSwitch" flag that switch requests set before closing the channel; a LOADED state then
 * starts a reconnect. The check's ServiceSupported callback posts SC_SUPPORTED or SC_NO_SUPPORT to
 * the handler, which gives the result to a pending SwitchSimCallback first and otherwise to
 * SimReady. Card queries send APDUs, blocking or with an ApduResponse, and parse replies ending in
 * a status word into KingInfo, CardInfo or a slot constant.
 */
package com.lanbemex.duosim2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class SimChannelApi {
	private Context mContext;

	public static final int QUEENSIM = 0;
	public static final int KINGSIM = 1;
	public static final int UNKNOWSIM = -1;

	public static final int SC_SUPPORTED = 0;
	public static final int SC_NO_SUPPORT = SC_SUPPORTED + 1;
	public static final int TOQUEEN = 0;
	public static final int TOKING = TOQUEEN + 1;

	private DuoSIM mDuoSIM = null;
	private String mAid = null;
	private String mTAR = null;
	private boolean isSupported = false;
	private boolean isConnecting = false;
	private boolean isReconnecting = false;
	/**
	 * OTI type handed to every new DuoSIM; it is replaced by the type the card reports only when
	 * the static backup flag is on.
	 */
	private int mOTIType = DuoSIM.OTI_NOTHING;
	private int mCurrentOtiType = DuoSIM.OTI_NOTHING;
	private boolean isRegister = false;
	/**
	 * Set by the switch timeout; the next SIM state broadcast clears it and skips its reconnect,
	 * since the timeout already ran a check.
	 */
	private boolean isSwitchTimeout = false;
	/**
	 * Start time in milliseconds of the latest switch; 0 turns the elapsed-time log lines off.
	 */
	private long mInterval = 0l;
	/**
	 * Static, so one call changes the behaviour of every instance.
	 */
	private static boolean mUsedBackupOtiType = false;

	public static void setUseBackupOtiType(boolean useBackupOtiType) {
		mUsedBackupOtiType = useBackupOtiType;
	}

	/**
	 * These setters write static flags on DuoSIM, so they reach every DuoSIM, not only this
	 * instance's.
	 */
	public static void setOpenMobileUsed(boolean isOpenMobileUsed) {
		DuoSIM.OpenMobileUsed = isOpenMobileUsed;
	}

	public static void setCarrierSerivceUsed(boolean isCServiceUsed) {
		DuoSIM.CarrierServiceUsed = isCServiceUsed;
	}

	public static void setSmsUsed(boolean isSmsUsed) {
		DuoSIM.SmsUsed = isSmsUsed;
	}

	public static void setAdnUsed(boolean isAdnUsed) {
		DuoSIM.AdnUsed = isAdnUsed;
	}

	private final String TAG = "SCApi";

	public interface SimReady {
		public void simReady(boolean isReady);
	}

	private SimReady mSimReady;

	public interface SwitchSimCallback {
		public void OnSwitchSimCallback(boolean success);
	}

	private SwitchSimCallback mSwitchSimCallback;

	public void setOnSimReady(SimReady simReady) {
		mSimReady = simReady;
	}

	private void registerSimChange() {
		final IntentFilter filter = new IntentFilter(
				"android.intent.action.SIM_STATE_CHANGED");
		// isRegister keeps the receiver from being registered twice and lets unRegisterSimChange
		// skip a receiver that was never registered, which Android would reject with
		// IllegalArgumentException.
		mContext.registerReceiver(simStateChange, filter);
		isRegister = true;
	}

	private void unRegisterSimChange() {
		if (isRegister) {
			mContext.unregisterReceiver(simStateChange);
			isRegister = false;
		}
	}

	private BroadcastReceiver simStateChange = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
				final String tstate = intent.getExtras().getString("ss");
				SmartCardUtils.printLog("sim state=" + tstate);
				boolean requiredReconnecting = false;
				// LOADED while the persisted switch flag is set means the card came back after a
				// switch; the timer restarts so the bind-success log measures from the reload.
				if (tstate.equals("LOADED") && getSwitch()) {
					if (mInterval > 0) {
						SmartCardUtils.printLog("SIM ready time="
								+ (System.currentTimeMillis() - mInterval));
						mInterval = System.currentTimeMillis();
					}
					SmartCardUtils.printLog("reconnecting");
					requiredReconnecting = true;
					setSwitch(false);
				} else if (getSimState().equals("IMSI") && tstate.equals("LOADED")) {
					requiredReconnecting = true;
				} else {
					requiredReconnecting = false;
				}

				if (isSwitchTimeout) {
					isSwitchTimeout = false;
					requiredReconnecting = false;
				}

				setSimState(tstate);

				if (requiredReconnecting) {
					doReConnect();
				}
			}
		}
	};

	/**
	 * isReconnecting stops a second call from starting a parallel retry chain until the chain
	 * succeeds or gives up in checkSim.
	 */
	public void doReConnect() {
		if (!isReconnecting) {
			SmartCardUtils.printLog("reConnecting.....");
			isReconnecting = true;
			reconnectingTimer = 1000L;
			handler.postDelayed(reConnectingRunnable, reconnectingTimer);
		}
	}

	/**
	 * commit writes synchronously, and the value persists in default shared preferences across
	 * restarts of the process.
	 */
	private void setSimState(String state) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("simState", state).commit();
	}

	public String getSimState() {
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString("simState", "");
	}

	private void setSwitch(Boolean onSwitch) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putBoolean("onSwitch", onSwitch).commit();
	}

	public boolean getSwitch() {
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean("onSwitch", false);
	}

	// Constructor
	public SimChannelApi(Context context, SimReady simReady) {
		// Starts a check at once; with the one-argument constructor, sends are dropped until
		// checkDuoSim is called and succeeds.
		this(context);
		setOnSimReady(simReady);
		checkDuoSim();
	}

	public SimChannelApi(Context context) {
		mContext = context;
		mSimReady = null;
		mSwitchSimCallback = null;
		mOTIType = DuoSIM.OTI_NOTHING;
		mTAR = null;
		mCurrentOtiType = DuoSIM.OTI_NOTHING;
		isRegister = false;
		isSwitchTimeout = false;
		mInterval = 0L;
		// Clears a switch flag that may have persisted from an earlier run, so the first LOADED
		// broadcast does not count as a switch.
		setSwitch(false);
		mSwitchSimCallback = null;
	}

	public void checkDuoSim() {
		// The AID is read again on every check, including each retry.
		mAid = SmartCardUtils.ByteArrayToHexString(SmartCardUtils
				.getSEAID());
		isSupported = false;
		ADNHelper2.setTagMaxLen(14);
		checkSim();
	}

	/**
	 * Unlike close, leaves the SIM state receiver registered, so the broadcast that follows a
	 * switch can still trigger the reconnect.
	 */
	private void internalClose() {
		if (mDuoSIM != null) {
			mDuoSIM.close();
			mDuoSIM = null;
		}
		isSupported = false;
	}

	public void close() {
		// A pending reconnect or switch timeout would check the card again after the close.
		handler.removeCallbacks(reConnectingRunnable);
		handler.removeCallbacks(switchTimeOutRunnable);
		internalClose();
		if (isRegister) {
			unRegisterSimChange();
		}
	}

	/**
	 * The old channel is closed but only replaced below; until the callback fires, isSupported is
	 * false and every send is dropped.
	 */
	private void checkSim() {
		if (mDuoSIM != null) {
			mDuoSIM.close();
		}
		if (!isRegister) {
			registerSimChange();
		}
		isSupported = false;
		isConnecting = true;
		mDuoSIM = new DuoSIM(mContext, mOTIType, mAid, mTAR, new DuoSIM.ServiceSupported() {
			@Override
			public void isSupported(boolean supported, int otiType) {
				SmartCardUtils.printLog("duosim supported=" + supported);
				isConnecting = false;
				if (supported) {
					// A zero timer ends any retry chain, and clearing the switch flag keeps a
					// later LOADED broadcast from reconnecting again.
					reconnectingTimer = 0L;
					isSupported = supported;
					isReconnecting = false;
					setSwitch(false);
					if (mUsedBackupOtiType) {
						mOTIType = otiType;
					}
					mCurrentOtiType = otiType;

					if (mInterval > 0) {
						SmartCardUtils.printLog("Bind Channel Success time="
								+ (System.currentTimeMillis() - mInterval));
					}
					Message.obtain(handler, SC_SUPPORTED).sendToTarget();
				} else {
					// A zero timer means no retry chain is running, as on a first check, so
					// control falls to the SC_NO_SUPPORT report below.
					if (reconnectingTimer > 0) {
						SmartCardUtils.printLog("reConnecting Timer="
								+ reconnectingTimer);
						// Trace: doReConnect sets 1000 and the runnable doubles it before each
						// check, so failed checks wait 2000, 4000, 8000, 16000 and 32000 ms; the
						// sixth failure sees 64000, which resets the timer to 0 and reports
						// failure.
						if (reconnectingTimer < 60000L) {
							SmartCardUtils.printLog("post reconnecting");
							handler.postDelayed(reConnectingRunnable,
									reconnectingTimer);
						} else
							reconnectingTimer = 0L;
					}
				}
				if (!supported && reconnectingTimer == 0) {
					isReconnecting = false;
					Message.obtain(handler, SC_NO_SUPPORT).sendToTarget();
				}
			}
		});
	}

	public boolean isReConnecting() {
		return isReconnecting;
	}

	public boolean isSupported() {
		return isSupported;
	}

	public boolean isConnecting() {
		return isConnecting;
	}

	public int getOtiType() {
		return mDuoSIM.getOTIType();
	}

	/**
	 * Returns null while the channel is not supported, the same as a failed exchange would appear
	 * to the caller.
	 */
	public byte[] sendAPDU(byte[] demandData) {
		byte[] serverData = null;
		if (isSupported()) {
			serverData = mDuoSIM.sendAPDU(demandData);
		}
		return serverData;
	}

	public void sendAPDUOnly(byte[] demandData) {
		if (isSupported) {
			mDuoSIM.sendAPDUOnly(demandData);
		}
	}

	/**
	 * The callback still runs with null when unsupported, so a caller always gets exactly one
	 * reply.
	 */
	public void sendAPDU(byte[] demandData, ApduResponse ar) {
		if (isSupported) {
			mDuoSIM.sendAPDU(demandData, ar);
		} else {
			ar.apduResponse(null);
		}
	}

	public interface KingInfoResponse {
		public void kingInfoResponse(KingInfo kInfo);
	}

	public interface IntegerResponse {
		public void integerResponse(int response);
	}

	public interface CardInfoResponse {
		public void cardInfoResponse(CardInfo cInfo);
	}

	/**
	 * After the two status-word bytes are stripped, at least 21 bytes must remain: byte 0 is the
	 * in-use flag, bytes 1 to 8 the IMSI, byte 9 the MSISDN length, byte 10 the TON/NPI byte, then
	 * the number bytes.
	 */
	private KingInfo procSlotInfoResponse(byte[] response) {
		if (response == null)
			return null;
		SmartCardUtils.logv("KingInfo:"
				+ SmartCardUtils.ByteArrayToHexString(response));

		KingInfo kingInfo = null;
		if (SmartCardUtils.isOKSW(response)
				&& response.length - 2 >= 21) {
			// strip the two status word bytes
			byte[] data = new byte[response.length - 2];
			System.arraycopy(response, 0, data, 0, data.length);
			response = data;
			kingInfo = new KingInfo();

			if (response[0] == 0x01) {
				kingInfo.setInUsed(true);
			}

			byte[] imsi = new byte[8];
			System.arraycopy(response, 1, imsi, 0, imsi.length);

			// Both branches drop the first hex digit, so the 8 IMSI bytes give 15 of their 16 hex
			// characters; only when the last two bytes are 0xFF is the filler filtered out.
			if ((imsi[7] & 0x0ff) == 0xff && (imsi[6] & 0x0ff) == 0xff) {
				String imsiStr = SmartCardUtils.ByteArrayToHexString(imsi);
				imsiStr = imsiStr.substring(1);
				imsiStr = SmartCardUtils.filterFF(imsiStr);
				kingInfo.setIMSI(imsiStr);
			} else {
				String imsiStr = SmartCardUtils.ByteArrayToHexString(imsi);
				imsiStr = imsiStr.substring(1);
				kingInfo.setIMSI(imsiStr);
			}

			// The length byte is signed, so values of 0x80 and above read as negative and give an
			// empty MSISDN; a length of 7 copies 6 number bytes from index 11.
			int msisdnLen = response[9];
			if (msisdnLen > 0) {
				byte ton_npi = response[10];
				byte[] msisdn = new byte[msisdnLen - 1];
				System.arraycopy(response, 11, msisdn, 0,
						msisdn.length);
				byte[] lMSISDN = SmartCardUtils.reBytes(msisdn);
				kingInfo.setMSISDN(SmartCardUtils.filterF(SmartCardUtils
						.ByteArrayToHexString(lMSISDN)));

			} else {
				kingInfo.setMSISDN("");
			}

			return kingInfo;
		}
		return null;
	}

	/**
	 * Only byte 1 is read: 0xFF gives QUEENSIM, 0x12 gives KINGSIM, and any other value, a bad
	 * status word or a short reply gives UNKNOWSIM.
	 */
	private int procSimPositionResponse(byte[] response) {
		if (response == null)
			return UNKNOWSIM;
		SmartCardUtils.logv("Sim Pos:"
				+ SmartCardUtils.ByteArrayToHexString(response));

		if (SmartCardUtils.isOKSW(response)
				&& response.length - 2 >= 2) {
			switch (response[1] & 0x0ff) {
				case 0xff:
					return QUEENSIM;
				case 0x12:
					return KINGSIM;
			}
		}
		return UNKNOWSIM;
	}

	/**
	 * Layout after the status word: activation flag, used slot, total slots, current slot and
	 * preload status, one byte each, so a reply shorter than seven bytes yields null.
	 */
	public CardInfo proCardInfoResponse(byte[] response) {
		if (response == null)
			return null;
		SmartCardUtils.printLog("Card Info:"
				+ SmartCardUtils.ByteArrayToHexString(response));

		CardInfo cInfo = null;
		if (SmartCardUtils.isOKSW(response)
				&& response.length - 2 >= 5) {

			cInfo = new CardInfo();
			// strip the two status word bytes
			byte[] data = new byte[response.length - 2];
			System.arraycopy(response, 0, data, 0, data.length);
			response = data;

			if (response[0] == 0x01) {
				cInfo.setActivated(true);
			}

			cInfo.setUsedSlot(response[1]);
			cInfo.setTotalSlot(response[2]);
			cInfo.setCurrentUsedSlot(response[3]);

			// The slot byte is signed, so a current slot byte of 0xFF stored as given reads back
			// as -1 and marks the queen SIM.
			if (cInfo.getCurrentUsedSlot() == -1) {
				cInfo.setQueen(true);
			}

			cInfo.setPreloadStatus(response[4]);
		}

		return cInfo;
	}

	/**
	 * These asynchronous queries go to mDuoSIM directly, without the isSupported check used by
	 * sendAPDU.
	 */
	public void getKingInfo(final KingInfoResponse kingInfoResponse) {
		byte[] demandData = new byte[]{};
		demandData[2] = 0x12;

		mDuoSIM.sendAPDU(demandData, new ApduResponse() {
			@Override
			public void apduResponse(byte[] response) {
				KingInfo kingInfo = procSlotInfoResponse(response);
				kingInfoResponse.kingInfoResponse(kingInfo);
			}
		});
	}

	public void getSimPosition(final IntegerResponse integerResponse) {
		byte[] demandData = new byte[]{};
		mDuoSIM.sendAPDU(demandData, new ApduResponse() {
			@Override
			public void apduResponse(byte[] response) {
				integerResponse.integerResponse(procSimPositionResponse(response));
			}
		});
	}

	public void getCardInfo(final CardInfoResponse cardInfoResponse) {
		byte[] demandData = new byte[]{};

		mDuoSIM.sendAPDU(demandData, new ApduResponse() {
            @Override
            public void apduResponse(byte[] response) {
                CardInfo cardInfo = proCardInfoResponse(response);
                cardInfoResponse.cardInfoResponse(cardInfo);
            }
        });
    }

	private void doReset() {
		// The flag is set before the channel closes, so the LOADED broadcast that follows is taken
		// as the end of a switch and reconnects.
		setSwitch(true);
		byte[] requireData = new byte[]{};
		mDuoSIM.sendAPDUOnly(requireData);
		internalClose();
	}

	public CardInfo getCardInfo() {
		byte[] demandData = new byte[]{};
		byte[] response = sendAPDU(demandData);
		return proCardInfoResponse(response);
	}

	/**
	 * Values other than QUEENSIM and KINGSIM send nothing and leave the flag and channel
	 * untouched.
	 */
	public void switchSim(int sim) {
		byte[] requireData = new byte[]{};
		switch (sim) {
			case QUEENSIM:
				requireData[2] = 0x01;
				break;
			case KINGSIM:
				requireData[2] = 0x02;
				break;
		}
		if (sim == QUEENSIM || sim == KINGSIM) {
			sendAPDUOnly(requireData);
			setSwitch(true);
			doReset();
		}
	}

	public void switchSim(int sim, String callForwardingNumber) {
		// Recorded so the broadcast receiver and the bind callback can log how long the reload and
		// rebind took.
		mInterval = System.currentTimeMillis();
		if (TextUtils.isEmpty(callForwardingNumber)) {
			switchSim(sim);
		} else {
			switchSimWithCFNumber(sim, callForwardingNumber);
		}
	}

	/**
	 * The switch runs on a new thread so the blocking send stays off the caller's thread; the
	 * result reaches the stored callback later through the handler.
	 */
	public void switchSim(final int toSim, final String CFNumber,
						  SwitchSimCallback switchSimCallback) {
		mSwitchSimCallback = switchSimCallback;

		new Thread(new Runnable() {
			@Override
			public void run() {
				switchSim(toSim, CFNumber);
			}
		}).start();
	}

	public void switchSim(final int toSim, final String CFNumber, long switchTimeOut,
						  SwitchSimCallback switchSimCallback) {
		isSwitchTimeout = false;
		// A timeout of zero or less posts nothing; if SC_SUPPORTED arrives first, the handler
		// removes the pending timeout.
		if (switchTimeOut > 0) {
			handler.postDelayed(switchTimeOutRunnable, switchTimeOut);
		}
		switchSim(toSim, CFNumber, switchSimCallback);
	}

	public void switchSimWithCFNumber(int sim, String callForwardingNumber) {
		byte[] demandData = new byte[]{};
		switch (sim) {
			case QUEENSIM:
				demandData[2] = 0x03;
				break;
			case KINGSIM:
				demandData[2] = 0x04;
				break;
		}

		if (callForwardingNumber != null) {
			// Dashes and spaces are stripped first; an empty result sends nothing and posts no
			// result message.
			callForwardingNumber = callForwardingNumber.replace("-", "");
			callForwardingNumber = callForwardingNumber.replace(" ", "");
			int iLen = callForwardingNumber.length();

			if (iLen > 0) {
				try {
					// throws if the number is not numeric
					@SuppressWarnings("unused")
                    long parsed = Long.valueOf(callForwardingNumber);
					if (iLen % 2 == 1) {
						callForwardingNumber += "";
					}
					byte[] numData = SmartCardUtils
							.HexStringToByteArray(callForwardingNumber);

					// The command bytes are followed by a length byte of 2 plus the number length,
					// a zero byte and the number length; for a 5-byte number, bytes 4 and 6 hold 7
					// and 5 and the digits start at index 7.
					byte[] mData = new byte[demandData.length + 2
							+ numData.length];
					System.arraycopy(demandData, 0, mData, 0, demandData.length);
					mData[4] = (byte) (2 + numData.length);
					mData[5] = 0x00;
					mData[6] = (byte) numData.length;
					System.arraycopy(numData, 0, mData, 7, numData.length);

					SmartCardUtils.printLog(SmartCardUtils.ByteArrayToHexString(mData));
					sendAPDUOnly(mData);
					setSwitch(true);
					// This path closes the channel directly and sends no reset command, unlike
					// switchSim(int).
					internalClose();
				} catch (Exception e) {
					e.printStackTrace();
					// The switch did not start, so the caller is told it failed.
					Message.obtain(handler, SC_NO_SUPPORT).sendToTarget();
				}
			}
		}
	}

	public KingInfo getSlotInfo(int slotNumber) {
		byte[] demandData = new byte[]{};
		// The slot number is cast to a byte, so values outside -128 to 127 wrap.
		demandData[2] = (byte) slotNumber;
		byte[] response = sendAPDU(demandData);
		return procSlotInfoResponse(response);
	}

	public int getSimPosition() {
		byte[] demandData = new byte[]{};
		byte[] response = sendAPDU(demandData);
		return procSimPositionResponse(response);
	}

	public String getIccId() {
		// Returns the value held by SmartCardUtils; no command is sent to the card here.
		return SmartCardUtils.mICCID;
	}

	/**
	 * Zero means no retry chain is running; otherwise it is the delay for the next retry.
	 */
	private long reconnectingTimer = 0;
	/**
	 * Created with no looper argument, so it binds to the looper of the thread that builds this
	 * object, and the callbacks run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SC_SUPPORTED:
					// The card is back, so a switch timeout still pending is no longer needed.
					removeCallbacks(switchTimeOutRunnable);
					if (mSwitchSimCallback != null) {
						SmartCardUtils.logv(mCurrentOtiType + "");
						mSwitchSimCallback.OnSwitchSimCallback(true);
						// A switch callback is used once and then cleared, so later results go to
						// SimReady.
						mSwitchSimCallback = null;
					} else if (mSimReady != null) {
						SmartCardUtils.logv(mCurrentOtiType + "");
						mSimReady.simReady(true);
					} else {
						SmartCardUtils.printLog("simReady callback is null");
					}
					break;
				case SC_NO_SUPPORT:
					// Unlike SC_SUPPORTED, this branch leaves any pending switch timeout posted.
					if (mSwitchSimCallback != null) {
						mSwitchSimCallback.OnSwitchSimCallback(false);
						mSwitchSimCallback = null;
					} else if (mSimReady != null) {
						mSimReady.simReady(false);
					} else {
						SmartCardUtils.printLog("simReady callback is null");
					}
					break;
			}
		}
	};

	private Runnable reConnectingRunnable = new Runnable() {
		@Override
		public void run() {
			reconnectingTimer = reconnectingTimer * 2;
			SmartCardUtils.printLog("Reconning Timer=" + reconnectingTimer);
			checkDuoSim();
		}
	};

	/**
	 * The timeout clears the switch flag and marks the next broadcast to skip its reconnect, then
	 * runs one check whose result reaches the pending switch callback.
	 */
	private Runnable switchTimeOutRunnable = new Runnable() {

		@Override
		public void run() {
			SmartCardUtils.printLog("<<<<<<<<>>>>>>>>>>>>>>>>> switch Time Out!!!!!!");
			isSwitchTimeout = true;
			setSwitch(false);
			checkDuoSim();
		}
	};
}
