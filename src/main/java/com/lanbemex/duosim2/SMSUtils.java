package com.lanbemex.duosim2;

import android.telephony.SmsMessage;

import java.util.List;

/**
 * Finds the card's reply among the messages stored on the SIM.
 */
public class SMSUtils {

	/**
	 * The reply bytes of the newest message whose user data begins with the sent APDU: the rest of
	 * its user data. Null when no message matches.
	 */
	public static byte[] processMessageList(List<SmsMessage> msgs, String sentApduHex) {
		SmsMessage newest = null;
		for (SmsMessage msg : msgs) {
			if (msg == null || msg.getUserData() == null)
				continue;
			String data = SmartCardUtils.ByteArrayToHexString(msg.getUserData());
			if (data.startsWith(sentApduHex.toUpperCase())
					&& (newest == null || msg.getTimestampMillis() > newest.getTimestampMillis())) {
				newest = msg;
			}
		}
		if (newest == null)
			return null;
		byte[] userData = newest.getUserData();
		int start = sentApduHex.length() / 2;
		byte[] reply = new byte[userData.length - start];
		System.arraycopy(userData, start, reply, 0, reply.length);
		return reply;
	}
}
