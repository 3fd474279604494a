/*
 * Drives the PC side pad end to end: the app is launched, its drawer entry opens the side pad
 * fragment, and a PcSender connects to the receiver's port and streams a solid-coloured picture.
 * The test reads the drawn bitmap through the MOPReceiver and checks the panel's state. It then
 * clicks key pad buttons, sends a hardware key, commits text and makes touches, checking each line
 * the sender reports. Since receives drops every line it passes over, expected lines must be asked
 * for in the order the sender reports them.
 */
package com.dradania.sidepadreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.dradania.cassist.MainActivity;
import com.telverel.receiverutil.MOPReceiver;
import com.telverel.receiverview.MOPPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import jp.co.casio.cassist.R;
import standin.host.ShadowMOPReceiver;
import standin.host.Start;
import standin.pcsender.PcSender;

/** J17: a PC's screen shows on the side pad's panel; keys, text and touches go back to the PC. */
@RunWith(RobolectricTestRunner.class)
public class SidePadReceiverTest {

	/** Waits for the PC sender to report the line, passing over the others. */
	private static boolean receives(PcSender sender, String line) throws InterruptedException {
		// Each poll waits up to 5 seconds for one more line, so the search ends only after 5 quiet
		// seconds, not 5 seconds in total; lines that don't match are consumed and lost.
		for (String got; (got = sender.got.poll(5, TimeUnit.SECONDS)) != null; ) {
			if (got.equals(line))
				return true;
		}
		return false;
	}

	@Test
	public void pcScreenShowsOnThePanelAndInputGoesBack() throws Exception {
		// Port 0 lets a free port be chosen; the sender later reads the port in use from
		// ShadowMOPReceiver.getPort().
		System.setProperty("standin.sidepad.port", "0");
		MainActivity activity = (MainActivity) Start.launch();
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, MainActivity.PC_SIDE_PAD_INDEX, 0);
		// Runs the fragment change posted by the drawer click, so the content frame holds the side
		// pad view looked up next.
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getFragmentManager().findFragmentById(R.id.content_frame).getView();
		MOPPanelImpl panel = (MOPPanelImpl) view.findViewById(R.id.panel);
		MOPReceiver receiver = SidePadReceiverAdapter.getInstance(activity).getMOPReceiver(activity);

		BufferedImage picture = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(0x3366CC));
		g.fillRect(0, 0, 640, 400);
		try (PcSender sender = new PcSender(ShadowMOPReceiver.getPort(), "pc", picture)) {
			assertTrue(receives(sender, "login accepted, key 1"));
			sender.play();
			Bitmap shown = null;
			// Polls every 20 ms for up to 5 seconds until a frame has been drawn: a null bitmap or
			// a zero pixel at (20, 20) means nothing has arrived yet.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				shown = receiver.getCanvasBitmap();
				if (shown != null && shown.getPixel(20, 20) != 0)
					break;
			}
			int pixel = shown.getPixel(20, 20);
			// The fill 0x3366CC splits into red 0x33, green 0x66 and blue 0xCC by shifting 16, 8
			// and 0 bits; each channel may be off by up to 8.
			assertEquals(0x33, (pixel >> 16) & 0xff, 8);
			assertEquals(0x66, (pixel >> 8) & 0xff, 8);
			assertEquals(0xCC, pixel & 0xff, 8);
			assertEquals(MOPPanel.STATE_RENDERING, panel.getMOPStatus());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, view.findViewById(R.id.keyboardButton).getVisibility());

			view.findViewById(R.id.keyboardButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			view.findViewById(R.id.f112).performClick();
			view.findViewById(R.id.f1).performClick();
			// The f1 button's click is expected as a key down and then a key up of 59.
			assertTrue(receives(sender, "key down 59"));
			assertTrue(receives(sender, "key up 59"));
			panel.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
			assertTrue(receives(sender, "key down 30"));
			panel.onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
			assertTrue(receives(sender, "text hello"));

			long t = SystemClock.uptimeMillis();
			panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, panel.getWidth() / 2, 0, 0));
			panel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, panel.getWidth() / 2, 0, 0));
			shadowOf(Looper.getMainLooper()).idle();
			// A tap halfway across the panel's top edge is expected as a move to 32768.0, 0.0 with
			// no buttons held, then a left press, then the end of the touch.
			assertTrue(receives(sender, "mouse move 32768.0 0.0 left false right false"));
			assertTrue(receives(sender, "left button press"));
			assertTrue(receives(sender, "touch end"));

			// a drag moves the PC's pointer; a cancelled touch releases its button
			long t2 = t + 1000;
			panel.onTouchEvent(MotionEvent.obtain(t2, t2, MotionEvent.ACTION_DOWN, 0, 0, 0));
			panel.onTouchEvent(MotionEvent.obtain(t2, t2 + 20, MotionEvent.ACTION_MOVE, panel.getWidth() / 2, 0, 0));
			panel.onTouchEvent(MotionEvent.obtain(t2, t2 + 40, MotionEvent.ACTION_CANCEL, panel.getWidth() / 2, 0, 0));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(receives(sender, "mouse move 32768.0 0.0 left false right false"));
			assertTrue(receives(sender, "touch end"));
		}
		// the PC has gone: the panel is back on standby
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& panel.getMOPStatus() != MOPPanel.STATE_STANDBY; Thread.sleep(20)) {
			// Idling the main looper lets the posted status change reach the panel while the loop
			// waits up to 5 seconds.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(MOPPanel.STATE_STANDBY, panel.getMOPStatus());
	}
}
