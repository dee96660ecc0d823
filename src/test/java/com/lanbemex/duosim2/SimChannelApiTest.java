/*
 * Drives SimChannelApi under Robolectric against a shadowed telephony manager and the SIM message
 * store in IccSms. Each test starts with a ready SIM, no stored messages and the card probe turned
 * on. It then builds the api and waits for its readiness callback. Card replies are placed as
 * stored SMS, so each command's answer is whatever message the store holds when it is sent.
 */
package com.lanbemex.duosim2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.lanbemex.cloudsim.AppTestBase.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimChannelApiTest {
    private Application app;
    private ShadowTelephonyManager phone;
    /**
     * Every readiness value, in arrival order; tests compare the whole list, so an extra callback
     * fails them.
     */
    private final List<Boolean> ready = new ArrayList<Boolean>();
    /**
     * Kept in a field so tearDown can close it.
     */
    private SimChannelApi api;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        // The store is static and outlives a test, so earlier replies must not be read here.
        IccSms.stored.clear();
        // IccSms.answer turns this static flag off, so it is reset both before and after each
        // test.
        SMSHelper.setCheckCardFound(true);
    }

    @After
    public void tearDown() {
        // Tests that close the api themselves null it first, so it is never closed twice.
        if (api != null) api.close();
        SMSHelper.setCheckCardFound(true);
    }

    private void check() throws Exception {
        // The result comes only through the callback, so waitFor polls until one value is
        // recorded.
        api = new SimChannelApi(app, isReady -> ready.add(isReady));
        waitFor(() -> !ready.isEmpty());
    }

    private void smsCard(byte[] reply) throws Exception {
        IccSms.answer(app, phone, reply);
        check();
        // Exactly one readiness report, and it is true.
        assertEquals(Arrays.asList(true), ready);
    }

    @Test
    public void checkDuoSimReportsUnsupportedWithoutTheCard() throws Exception {
        // The service package and permissions are present, but no card reply is stored and
        // SEService offers no readers, so the check fails and sendAPDU yields null.
        shadowOf(app.getPackageManager()).installPackage(seService());
        shadowOf(app).grantPermissions("android.permission.READ_SMS", "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS");
        check();
        assertEquals(Arrays.asList(false), ready);
        assertFalse(api.isSupported());
        assertNull(api.sendAPDU(new byte[]{0x00}));
    }

    private PackageInfo seService() {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.simalliance.openmobileapi.service";
        return info;
    }

    @Test
    public void noReadySimMeansNoProbe() throws Exception {
        // With no SIM the callback reports false without any reply being needed.
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        check();
        assertEquals(Arrays.asList(false), ready);
    }

    @Test
    public void iccIdIsTheSimSerialKeptByTheCheck() throws Exception {
        phone.setSimSerialNumber("8986001234567890");
        check();
        // getIccId returns the serial read during the check.
        assertEquals("8986001234567890", api.getIccId());
    }

    @Test
    public void smsProbeSendsTheProbeCommandToTheOwnNumber() throws Exception {
        IccSms.answer(app, phone, "CARD-T1-2.0".getBytes());
        // answer turned the probe off; turning it back on makes the check send the probe as a data
        // SMS to the number answer set.
        SMSHelper.setCheckCardFound(true);
        check();
        assertEquals(Arrays.asList(true), ready);
        ShadowSmsManager.DataMessageParams sent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentDataMessageParams();
        assertEquals("13800000000", sent.getDestinationAddress());
        assertArrayEquals(SmartCardUtils.ISSLIMDUET, sent.getData());
    }

    private int position() throws Exception {
        // -2 marks that no position has arrived yet; the array lets the lambda write it.
        final int[] pos = {-2};
        api.getSimPosition(p -> pos[0] = p);
        waitFor(() -> pos[0] != -2);
        return pos[0];
    }

    @Test
    public void simPositionRepliesQueenKingAndBadStatus() throws Exception {
        // FF after the first byte, with status 90 00, means QUEENSIM.
        smsCard(new byte[]{0x00, (byte) 0xff, (byte) 0x90, 0x00});
        assertEquals(SimChannelApi.QUEENSIM, position());
        // Slot 0 is the only stored message, so replacing it changes what the next command reads:
        // 12 gives KINGSIM.
        IccSms.stored.set(0, IccSms.message(new byte[]{0x00, 0x12, (byte) 0x90, 0x00}, 2));
        assertEquals(SimChannelApi.KINGSIM, position());
        // Status 6A 82 gives UNKNOWSIM.
        IccSms.stored.set(0, IccSms.message(new byte[]{0x00, 0x12, 0x6a, (byte) 0x82}, 3));
        assertEquals(SimChannelApi.UNKNOWSIM, position());
    }

    @Test
    public void cardInfoReplyIsParsed() throws Exception {
        // Bytes map as 01 activated, 02 usedSlot, 03 totalSlot, FF queen, 05 preloadStatus, then
        // status 90 00.
        smsCard(new byte[]{0x01, 0x02, 0x03, (byte) 0xff, 0x05, (byte) 0x90, 0x00});
        final CardInfo[] info = {null};
        api.getCardInfo(i -> info[0] = i);
        waitFor(() -> info[0] != null);
        assertTrue(info[0].activated);
        assertEquals(2, info[0].usedSlot);
        assertEquals(3, info[0].totalSlot);
        assertTrue(info[0].queen);
        assertEquals(5, info[0].preloadStatus);

        // 00 leaves activated false and 01 in the queen byte leaves queen false.
        CardInfo king = api.proCardInfoResponse(new byte[]{0x00, 0x02, 0x03, 0x01, 0x05, (byte) 0x90, 0x00});
        assertFalse(king.activated);
        assertFalse(king.queen);
        // A bad status word gives null, and so does a reply too short to hold the five fields.
        assertNull(api.proCardInfoResponse(new byte[]{0x01, 0x02, 0x03, 0x01, 0x05, 0x6a, (byte) 0x82}));
        assertNull(api.proCardInfoResponse(new byte[]{0x01, 0x02, (byte) 0x90, 0x00}));
    }

    @Test
    public void blankCommandsThatSetAByteThrow() throws Exception {
        check();
        // Both calls must throw ArrayIndexOutOfBoundsException; returning normally reaches fail().
        try {
            api.getKingInfo(k -> { });
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            api.getSlotInfo(1);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    private void simState(String state) {
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state));
        // Runs the receiver for the broadcast, which reads the state from the "ss" extra.
        ShadowLooper.idleMainLooper();
    }

    /**
     * IMSI then LOADED asks for a reconnect a second later; closing first cancels it.
     */
    @Test
    public void closeStopsListeningForSimChangesAndAPendingReconnect() throws Exception {
        check();
        simState("IMSI");
        simState("LOADED");
        api.close();
        // Nulled so tearDown does not close it again.
        api = null;
        simState("LOADED");
        // Two seconds passes the reconnect delay, so a reconnect still pending would add a second
        // readiness value.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, ready.size());
        // The receiver is unregistered by close.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.intent.action.SIM_STATE_CHANGED")));
    }
}
