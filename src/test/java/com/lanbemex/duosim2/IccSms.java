package com.lanbemex.duosim2;

import android.app.Application;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;

/**
 * Robolectric's SmsManager shadow plus the messages stored on the SIM, which the card's replies
 * are read from. Set for every test in robolectric.properties.
 */
@Implements(SmsManager.class)
public class IccSms extends ShadowSmsManager {
    public static ArrayList<SmsMessage> stored = new ArrayList<SmsMessage>();

    @Implementation
    protected ArrayList<SmsMessage> getAllMessagesFromIcc() {
        return new ArrayList<SmsMessage>(stored);
    }

    /**
     * Makes the phone's card answer over SMS with the given reply: the phone knows its own number,
     * the app holds the SMS permissions, and the probe is skipped.
     */
    public static void answer(Application app, ShadowTelephonyManager phone, byte[] reply) {
        phone.setLine1Number("13800000000");
        Shadows.shadowOf(app).grantPermissions("android.permission.READ_SMS",
                "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS");
        SMSHelper.setCheckCardFound(false);
        stored.add(message(reply, 1));
    }

    /**
     * A stored SMS-DELIVER with 8-bit user data, received at the given second of a minute.
     */
    public static SmsMessage message(byte[] userData, int second) {
        byte[] head = {0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x04,
                0x62, 0x21, 0x61, 0x21, 0x00, (byte) (((second % 10) << 4) | (second / 10)), 0x00,
                (byte) userData.length};
        byte[] pdu = new byte[head.length + userData.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(userData, 0, pdu, head.length, userData.length);
        return SmsMessage.createFromPdu(pdu, "3gpp");
    }
}
