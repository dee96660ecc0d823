package com.lanbemex.duosim2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Static helpers shared by the transports: logging, hex conversion, status words and the card's
 * probe commands.
 */
public class SmartCardUtils {
	private static final String TAG = "DuoSIM";

	/**
	 * The card's probe commands and applet AID are hidden in this product and stay blank.
	 */
	public static final byte[][] ISSLIMDUETS = new byte[][]{};
	public static final byte[] ISSLIMDUET = new byte[]{};
	private static final byte[] SEAID = new byte[]{};

	private static final String SE_PACKAGE = "org.simalliance.openmobileapi.service";

	/**
	 * Command session shared by all transports; DuoSIM resets it on every probe.
	 */
	public static int mCmdSession = 0;
	/**
	 * The SIM's serial number, kept by getSimState.
	 */
	public static String mICCID = null;

	public static byte[] getSEAID() {
		return SEAID;
	}

	public static void printLog(String msg) {
		Log.d(TAG, msg);
	}

	public static void logv(String msg) {
		Log.v(TAG, msg);
	}

	public static void printStackElement(StackTraceElement[] elements) {
		for (StackTraceElement element : elements) {
			Log.e(TAG, element.toString());
		}
	}

	public static String ByteArrayToHexString(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] HexStringToByteArray(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/**
	 * One char per byte, so a tag can carry raw bytes.
	 */
	public static String ByteArrayToByteString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append((char) (b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The status word (the last two bytes) as four hex digits, "" when there is none.
	 */
	public static String getSWByte(byte[] response) {
		if (response == null || response.length < 2)
			return "";
		return ByteArrayToHexString(new byte[]{response[response.length - 2], response[response.length - 1]});
	}

	public static boolean isOKSW(byte[] response) {
		return getSWByte(response).equals("9000");
	}

	/**
	 * True for an ISO 7816-4 error status (SW1 0x64 to 0x6F) or a reply too short to hold one.
	 */
	public static boolean checkErrorSW(byte[] response) {
		if (response == null || response.length < 2)
			return true;
		int sw1 = response[response.length - 2] & 0xff;
		return sw1 >= 0x64 && sw1 <= 0x6F;
	}

	/**
	 * True when the reply parses as a card version with its card, type and version parts.
	 */
	public static boolean cardTypeVersion(byte[] data) {
		CardVersionInfo info = new CardVersionInfo(data);
		printLog(info.toString());
		return info.getCardIdentify() != null && info.getTypeIdentify() != null && info.getVerString() != null;
	}

	/**
	 * Drops the trailing FF filler of an IMSI.
	 */
	public static String filterFF(String imsi) {
		while (imsi.toUpperCase().endsWith("FF")) {
			imsi = imsi.substring(0, imsi.length() - 2);
		}
		return imsi;
	}

	/**
	 * Drops the F filler digits of an MSISDN.
	 */
	public static String filterF(String msisdn) {
		return msisdn.replace("F", "").replace("f", "");
	}

	/**
	 * Swaps the two BCD digits of each byte, into a new array.
	 */
	public static byte[] reBytes(byte[] data) {
		byte[] swapped = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			swapped[i] = (byte) (((data[i] & 0x0f) << 4) | ((data[i] & 0xf0) >> 4));
		}
		return swapped;
	}

	/**
	 * The TAR's bytes before the APDU when a TAR is given, else the APDU as it is.
	 */
	public static byte[] procTAR(String tar, byte[] apdu) {
		if (tar == null || tar.length() == 0)
			return apdu;
		byte[] tarBytes = HexStringToByteArray(tar);
		byte[] data = new byte[tarBytes.length + apdu.length];
		System.arraycopy(tarBytes, 0, data, 0, tarBytes.length);
		System.arraycopy(apdu, 0, data, tarBytes.length, apdu.length);
		return data;
	}

	/**
	 * 0 for no IMSI, 2 for a CDMA one, 1 for any other.
	 */
	public static int checkImsi(String imsi) {
		if (imsi == null || imsi.length() == 0)
			return 0;
		if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011"))
			return 2;
		return 1;
	}

	/**
	 * Above 0 when the phone's SIM is ready; then the SIM's serial number is kept in mICCID.
	 */
	@SuppressLint("MissingPermission")
	public static int getSimState(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)
			return 0;
		try {
			mICCID = telephonyManager.getSimSerialNumber();
		} catch (SecurityException e) {
			printStackElement(e.getStackTrace());
		}
		return 1;
	}

	public static boolean hasSEPackage(Context context) {
		try {
			context.getPackageManager().getPackageInfo(SE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
