package com.dradania.uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.receiver.ProjectorLink;

/** The projector control link, called as the login, settings and tab code call it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UartTest {
    private static final String IP = "127.58.3.1";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Uart uart = Uart.getInstance();
    private ProjectorLink link;

    @Before
    public void logIn() throws Exception {
        // Inputs are given as id=name; the list keeps this order, so index 1 is the one with id
        // 17.
        link = ProjectorLink.start(InetAddress.getByName(IP), 2583, "6=hdmi", "17=network", "8=Doc camera");
        uart.establish(IP, 2583);
        uart.inputSourceProcess(context);
    }

    @After
    public void logOut() {
        uart.disconnect();
        link.close();
    }

    @Test
    public void loginReadsTheInputList() {
        assertEquals(3, uart.getProjectorCount());
        // The name hdmi is expected back as HDMI, while Doc camera keeps its case.
        assertEquals("HDMI", uart.getProjectors().get(0).mProjectorName);
        assertEquals("Doc camera", uart.getProjectors().get(2).mProjectorName);
        assertEquals(17, uart.getProjectors().get(1).mProjectorID);
    }

    @Test
    public void aTapSwitchesTheInput() {
        // The empty command's answer reports the input the link starts on, 6.
        uart.sendEmptyCommand();
        uart.receiveCommand(1);
        assertEquals(6, uart.getInputSource());
        uart.sendInputSourceCommand(new byte[] {uart.getProjectors().get(1).mProjectorID});
        uart.receiveCommand(1);
        assertEquals(17, uart.getInputSource());
        assertEquals(17, link.input());
    }

    @Test
    public void hideIsSentAndItsAnswerRead() {
        uart.sendHideOnCommand();
        assertTrue(uart.receiveCommand(0) > 0);
        assertTrue(link.hidden());
    }

    @Test
    public void theVolumeIsSet() {
        ByteBuffer value = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian, the three bytes are 03 19 00: a leading 3, then 25 in two bytes, low byte
        // first.
        value.put((byte) 3).putShort((short) 25);
        uart.sendVolumeCommand(value.array());
        uart.receiveCommand(1);
        assertEquals(25, uart.getVolume(null));
        assertEquals(25, link.volume());
    }

    @Test
    public void aRefusedLinkGivesNoInputs() {
        // No link listens at this address, so the connection fails, reading gives 0 and the input
        // list stays empty.
        uart.establish("127.58.3.2", 2583);
        uart.inputSourceProcess(context);
        assertEquals(0, uart.receiveCommand(1));
        assertEquals(0, uart.getProjectorCount());
    }

    @Test
    public void aCommandCarriesItsIdAndLengthAfterTheProtocolNameAndTag() {
        byte[] packet = uart.sendCommand(new byte[0], new byte[0], Uart.UART_COMMAND_ID.MOBILE_AND_PAD, (short) 0x24,
                Uart.MESSAGE.MOBILE_AND_PAD, (short) 0, Uart.ACCESS_TYPE.GET_OR_QUERY,
                Uart.COMMAND_CODE.QUERY_INPUT_SOURCE, Uart.VALUE_TYPE.NONE, (short) 0, null);
        assertEquals(Uart.UART_COMMAND_ID.MOBILE_AND_PAD, packet[8]);
        // The length sits at bytes 9 and 10, low byte first; a 30-byte packet would hold 0x1E and
        // 0x00 there.
        assertEquals(packet.length, (packet[9] & 0xff) | (packet[10] & 0xff) << 8);
    }

    @Test
    public void aReadAfterDisconnectAnswersNothingAndThrowsNothing() {
        uart.disconnect();
        Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads land in this handler instead of ending the run; the
        // finally block puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e); // on a device, a crash
        try {
            assertNull(uart.receiveCommand(context));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        assertNull(thrown[0]);
    }

    @Test
    public void aClosedLinkAnswersNothing() {
        link.close();
        uart.sendHideOnCommand();
        assertEquals(0, uart.receiveCommand(0));
        assertNull(uart.receiveCommand(context));
    }
}
