/*
 * Runs WPSClient against Receiver instances on loopback addresses: discovery of two receivers,
 * login with right and wrong codes, an announce query that leaves a login standing, close reports
 * when the keep-alive or the receiver stops, and a forwarded message handed over without its
 * header. Each receiver the helper makes is started, listed and stopped after the test, saving
 * into its own temporary folder with a 320 by 240 screen.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.receiver.Receiver;

/**
 * Discovery, login and connection loss against receiver stand-ins, through WPSClient, the SDK
 * level behind WPSClientExt's expiry check.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandLayerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Vector<Receiver> receivers = new Vector<>();

    private Receiver receiver(String address, String name, String code) throws Exception
    {
        Receiver r = new Receiver(address, name, code, tmp.newFolder(), 320, 240);
        r.start();
        receivers.add(r);
        return r;
    }

    @After
    public void stopReceivers()
    {
        for (Receiver r : receivers) {
            r.stop();
        }
    }

    /** A client that counts its connection-close reports and keeps the error code of the first. */
    static class Client extends WPSClient
    {
        /**
         * Starting at 1, the latch opens at the first close report, which is what the tests await.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        int closeCode;

        Client() throws WPSException
        {
        }

        @Override
        public synchronized void OnConnectClose()
        {
            // The error code is read before the superclass handles the close, and each report
            // overwrites it.
            closeCode = GetErrorCode();
            closed.countDown();
            super.OnConnectClose();
        }
    }

    private static int login(WPSClient c, String address, String code) throws Exception
    {
        return c.Login(InetAddress.getByName(address), "tester", code, CmdClient.OS_Android, CmdClient.APP_PHOTO,
                CmdClient.POIN_TOUCH, false);
    }

    @Test
    public void discoveryFindsEachReceiverWithNameAndAddress() throws Exception
    {
        receiver("127.0.0.2", "Room A", null);
        receiver("127.0.0.3", "Room B", "1234");
        Vector<DevAnnounceType> found = new Vector<>();
        new WPSClient().DeviceDiscover(found, false, false, (short) 1047, (short) 1050);

        Map<String, String> names = new HashMap<>();
        for (DevAnnounceType d : found) {
            // Device names are byte arrays padded past the text, so they are trimmed; keying by
            // address gives one entry per answering receiver.
            names.put(d.IP_Address.getHostAddress(), new String(d.Custom_Device_Name).trim());
        }
        assertEquals("Room A", names.get("127.0.0.2"));
        assertEquals("Room B", names.get("127.0.0.3"));
        assertEquals(2, names.size());
    }

    @Test
    public void loginWithTheRightCodeSucceedsAndAWrongCodeIsRefused() throws Exception
    {
        receiver("127.0.0.3", "Room B", "1234");
        WPSClient right = new WPSClient();
        assertEquals(0, login(right, "127.0.0.3", "1234"));
        assertEquals(WPSClient.STATUS.STATUS_STOP, right.GetStatus());
        // The height matches the 240 that the receiver helper gives each instance.
        assertEquals(240, right.GetDevResolutionHeight());
        // asking another receiver for its announce keeps this login
        receiver("127.0.0.2", "Room A", null);
        DevAnnounceType other = new DevAnnounceType();
        right.GetDevAnnounceThruIP(InetAddress.getByName("127.0.0.2"), other, 5);
        assertEquals("Room A", new String(other.Custom_Device_Name).trim());
        assertEquals(WPSClient.STATUS.STATUS_STOP, right.GetStatus());

        WPSClient wrong = new WPSClient();
        try {
            login(wrong, "127.0.0.3", "9999");
            fail("a wrong code logged in");
        } catch (WPSException e) {
            // A refused code comes back as a WPSException, not as a return value, and leaves the
            // client disconnected.
            assertEquals(Error.WPS_LOGIN_REJECTED, e.getErrorCode());
        }
        assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, wrong.GetStatus());
    }

    @Test
    public void theClientReportsTheCloseWhenTheKeepAliveStopsOrTheReceiverGoesAway() throws Exception
    {
        Receiver r = receiver("127.0.0.2", "Room A", null);
        Client c = new Client();
        login(c, "127.0.0.2", "");
        // The 2.5-second wait checks that no close is reported while the receiver still answers
        // the keep-alive; once it stops, the close must come within 5 seconds with
        // CMD_ROLL_TIMEOUT.
        c.m_CmdClient.SetRnRTimeout(2);
        TimeUnit.MILLISECONDS.sleep(2500);
        assertEquals(1, c.closed.getCount());
        r.setKeepAlive(false);
        assertTrue(c.closed.await(5, TimeUnit.SECONDS));
        assertEquals(Error.CMD_ROLL_TIMEOUT, c.closeCode);
        assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, c.GetStatus());

        Client d = new Client();
        login(d, "127.0.0.2", "");
        // Stopping the receiver outright must also report a close and leave the client
        // disconnected.
        r.stop();
        assertTrue(d.closed.await(5, TimeUnit.SECONDS));
        assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, d.GetStatus());
    }

    @Test
    public void aForwardedMessageReachesTheClientWithoutTheEventHeader() throws Exception
    {
        final ByteBuffer got = ByteBuffer.allocate(64);
        CmdClient c = new CmdClient() {
            @Override
            public void OnForwardMessage(int nRecipientID, int nSize, byte[] sSendMessage, ByteBuffer strReplyMessage)
            {
                // flip sets the limit to the bytes copied, so the check reads exactly the
                // forwarded text.
                got.put(sSendMessage).flip();
            }
        };
        ByteBuffer event = ByteBuffer.allocate(32 + 5);
        // The event carries 7 and then the length 5 as big-endian ints, then zeros up to byte 32,
        // where the 5 text bytes start.
        event.putInt(7).putInt(5).position(32);
        event.put("hello".getBytes());
        c.OnForwardMessageImpl(event.array());
        assertEquals("hello", new String(got.array(), 0, got.limit()));
    }
}
