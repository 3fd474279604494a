package com.dradania.sidepadreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.telverel.decoder.FFMpegDecoder;
import com.telverel.receiverutil.MOPCallback;
import com.telverel.receiverutil.MOPReceiver;
import com.telverel.receiverutil.ReceiverCapability;
import com.telverel.receiverview.MOPPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import jp.co.casio.cassist.R;
import standin.host.ShadowMOPReceiver;
import standin.pcsender.PcSender;

@RunWith(RobolectricTestRunner.class)
public class SidePadReceiverTest {
	private SidePadReceiverAdapter mAdapter;
	private MOPReceiver mReceiver;
	private MOPPanelImpl mPanel;
	private View mView;
	private PcSender mSender;

	/** Joins the receiver, panel and key pad as SidePadReceiverFragment.initReceiver does, and lets a PC play. */
	@Before
	public void pcPlays() throws Exception {
		System.setProperty("standin.sidepad.port", "0");
		Activity activity = Robolectric.setupActivity(Activity.class);
		mView = activity.getLayoutInflater().inflate(R.layout.fragment_sidepad_receiver, null);
		ReceiverCapability.getInstance(activity);
		mAdapter = SidePadReceiverAdapter.getInstance(activity);
		mAdapter.setMOPCallbackListener(new OneSender());
		mAdapter.initReceiver(activity);
		mAdapter.startReceiver();
		mReceiver = mAdapter.getMOPReceiver(activity);
		mReceiver.setJPGDecoder(new FFMpegDecoder());
		mPanel = (MOPPanelImpl) mView.findViewById(R.id.panel);
		mPanel.setCanvasSize(mAdapter.getReceiverAnnounceWidth(), mAdapter.getReceiverAnnounceHeight());
		mPanel.setKeyPad(new SidePadReceiverKeyPad(activity, mView, mReceiver));
		mReceiver.setMOPPanel(mPanel);

		BufferedImage picture = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(0x3366CC));
		g.fillRect(0, 0, 640, 400);
		mSender = new PcSender(ShadowMOPReceiver.getPort(), "pc", picture);
		assertTrue(next().startsWith("login accepted"));
		mSender.play();
		assertTrue(next().startsWith("sent picture"));
	}

	@After
	public void stop() throws Exception {
		mSender.close();
		mAdapter.releaseSidePadReceiverAdapter();
	}

	private String next() throws InterruptedException {
		return mSender.got.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void pictureFromThePcShowsOnThePanel() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		Bitmap shown = mReceiver.getCanvasBitmap();
		while ((shown == null || shown.getPixel(20, 20) == 0) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shown = mReceiver.getCanvasBitmap();
		}
		int pixel = shown.getPixel(20, 20);
		assertEquals(0x33, (pixel >> 16) & 0xff, 8);
		assertEquals(0x66, (pixel >> 8) & 0xff, 8);
		assertEquals(0xCC, pixel & 0xff, 8);
		assertEquals(MOPPanel.STATE_RENDERING, mPanel.getMOPStatus());
	}

	@Test
	public void keysTextAndTouchesGoBackToThePc() throws Exception {
		mView.findViewById(R.id.f1).performClick();
		assertEquals("key down 59", next());
		assertEquals("key up 59", next());
		mPanel.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals("key down 30", next());
		mPanel.onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
		assertEquals("text hello", next());

		mView.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		mView.layout(0, 0, 640, 480);
		long t = SystemClock.uptimeMillis();
		mPanel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mPanel.getWidth() / 2, 0, 0));
		mPanel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mPanel.getWidth() / 2, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("mouse move 32768.0 0.0 left false right false", next());
		assertEquals("left button press", next());
		assertEquals("touch end", next());
	}

	/** Takes one sender at a time, as SidePadReceiverFragment.onLogin does. */
	private static class OneSender implements MOPCallback {
		private int mSenders = 0;
		public boolean onLogin(int inputType, int osType, int appType, int key, int sdk) { return mSenders++ == 0; }
		public void onLoginSuccess(int key) {}
		public void onLogout(int key) {}
		public void onStartPlayImage(int osType, int appType, int inputType, int key) {}
		public void onStopPlayImage(int key) {}
		public void onReceiverReady() {}
		public void onReceiverInitFail() {}
		public int ChangeFrameBuf(int w, int h, int comType, boolean demandScaler) { return 1; }
		public int ChangeFrameBufEx(int w, int h, int comType, int aw, int ah, boolean demandScaler, char rotation) { return 1; }
	}
}
