package com.lanbemex.duosim2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmartCardUtilsTest {

    @Test
    public void hexConversions() {
        assertEquals("00AB7F", SmartCardUtils.ByteArrayToHexString(new byte[]{0x00, (byte) 0xab, 0x7f}));
        assertEquals("", SmartCardUtils.ByteArrayToHexString(null));
        assertArrayEquals(new byte[]{0x12, (byte) 0xfe}, SmartCardUtils.HexStringToByteArray("12fe"));
        assertEquals("\u0001\u00ff", SmartCardUtils.ByteArrayToByteString(new byte[]{0x01, (byte) 0xff}));
    }

    @Test
    public void statusWordRules() {
        assertEquals("6A82", SmartCardUtils.getSWByte(new byte[]{0x01, 0x6a, (byte) 0x82}));
        assertTrue(SmartCardUtils.isOKSW(new byte[]{0x01, (byte) 0x90, 0x00}));
        assertFalse(SmartCardUtils.isOKSW(new byte[]{0x00}));
        assertTrue(SmartCardUtils.checkErrorSW(new byte[]{0x6f, 0x00}));
        assertTrue(SmartCardUtils.checkErrorSW(new byte[]{0x64, 0x00}));
        assertTrue(SmartCardUtils.checkErrorSW(new byte[]{0x00}));
        assertFalse(SmartCardUtils.checkErrorSW(new byte[]{(byte) 0x90, 0x00}));
        assertFalse(SmartCardUtils.checkErrorSW(new byte[]{0x61, 0x10}));
    }

    @Test
    public void fillerAndBcdRules() {
        assertEquals("46000123456789", SmartCardUtils.filterFF("46000123456789FFFF"));
        assertEquals("13800138000", SmartCardUtils.filterF("13800138000F"));
        assertArrayEquals(new byte[]{0x31, (byte) 0x8f}, SmartCardUtils.reBytes(new byte[]{0x13, (byte) 0xf8}));
    }

    @Test
    public void cardVersionNeedsThreeParts() {
        assertTrue(SmartCardUtils.cardTypeVersion("CARD-T1-2.0-x-y".getBytes()));
        assertEquals("x-y", new CardVersionInfo("CARD-T1-2.0-x-y").getOtherInfo());
        assertFalse(SmartCardUtils.cardTypeVersion("CARD-T1".getBytes()));
    }

    @Test
    public void tarGoesBeforeTheApdu() {
        assertArrayEquals(new byte[]{(byte) 0xb0, 0x00, 0x01, 0x02}, SmartCardUtils.procTAR("B000", new byte[]{0x01, 0x02}));
        byte[] apdu = {0x01};
        assertEquals(apdu, SmartCardUtils.procTAR(null, apdu));
    }

    @Test
    public void imsiKinds() {
        assertEquals(0, SmartCardUtils.checkImsi(null));
        assertEquals(2, SmartCardUtils.checkImsi("460051234567890"));
        assertEquals(1, SmartCardUtils.checkImsi("460001234567890"));
    }
}
