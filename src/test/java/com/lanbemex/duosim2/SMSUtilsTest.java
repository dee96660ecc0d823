/*
 * Checks how SMSUtils.processMessageList picks a card reply out of SIM-stored messages.
 */
package com.lanbemex.duosim2;

import android.telephony.SmsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SMSUtilsTest {

    @Test
    public void newestMessageEchoingTheApduGivesTheReply() {
        List<SmsMessage> msgs = Arrays.asList(
                IccSms.message(new byte[]{(byte) 0xa0, 0x01, 0x11, (byte) 0x90, 0x00}, 5),
                IccSms.message(new byte[]{(byte) 0xa0, 0x01, 0x22, (byte) 0x90, 0x00}, 9),
                IccSms.message(new byte[]{(byte) 0xb0, 0x01, 0x33, (byte) 0x90, 0x00}, 30));
        // Both A0 01 messages match and the one received at second 9 beats second 5, with its two
        // echoed bytes dropped; the later B0 01 message is passed over.
        assertArrayEquals(new byte[]{0x22, (byte) 0x90, 0x00}, SMSUtils.processMessageList(msgs, "A001"));
        assertNull(SMSUtils.processMessageList(msgs, "C001"));
    }
}
