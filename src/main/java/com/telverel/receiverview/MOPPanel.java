/*
 * Turns input on a zoomable surface into remote keyboard, mouse and touch events sent through an
 * RHID listener, and draws either the rendered surface or a standby screen according to mMOPState.
 * Touch, mouse and gesture callbacks wrap each action in a TouchRunnable for mouse emulation, or a
 * TouchInjectionRunnable when RHID.multiTouch is set, and post it to a handler, so actions run
 * later in the order they were posted. Those runnables call sendMouseEvent or sendTouchEvent,
 * which map the point through calcuDestinationXY into the shared desX and desY fields before
 * calling the listener. The superclass's mode and scale decide how a gesture is read. sOSType and
 * sCurPoinType are static, so every instance shares them.
 */
package com.telverel.receiverview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.telverel.receiverutil.Define;
import com.telverel.rhid.RHID;

import java.util.concurrent.TimeUnit;

public class MOPPanel extends PinchSurfaceView
{

	private static final int SHOW_PRESS = 1;
	private static final int LONG_PRESS = 2;
	private static final int TAP = 3;

	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the view. Mouse-emulation runnables queued here run one after another in post order.
	 */
	Handler mMouseMoveHandler = new Handler();
	/**
	 * Bound to the same looper as mMouseMoveHandler, but carries only TouchInjectionRunnable
	 * instances.
	 */
	Handler mMultiTouchHandler = new Handler();

	public static final int STATE_STANDBY = 0;
	public static final int STATE_RENDERING = 2;
	/**
	 * Read by doDraw: only STATE_RENDERING draws the remote surface, and any other value shows the
	 * standby screen.
	 */
	public int mMOPState = STATE_STANDBY;

	Context mContext = null;

	/**
	 * Last position on the panned canvas computed by calcuDestinationXY, before it is scaled to
	 * the 0..65536 range.
	 */
	float curX = 0.0f, curY = 0.0f;
	Bitmap bmBack = null;
	Bitmap MOPLogo = null;
	Paint mop_paint = null;

	private RHID.RHIDListener mRHIDListener = null;

	private OnCommiteTextListener mOnCommiteTextListener = null;
	/**
	 * Added to the view coordinate in calcuDestinationXY before that coordinate is scaled to the
	 * canvas.
	 */
	private float mTopOffset = 0.0f;
	private float mLeftOffset = 0.0f;
	/**
	 * Zero means calcuDestinationXY uses the view's own width or height when it scales a point.
	 */
	private float mAlternativeWidth = 0;
	private float mAlternativeHeight = 0;
	/**
	 * Runs the delayed SHOW_PRESS check queued on ACTION_DOWN. Other message codes are ignored or
	 * rejected.
	 */
	Handler mGestureHandler = new GestureHandler();

	/**
	 * Kept as a copy because the framework reuses the MotionEvent it passes in. Only its down time
	 * is read, to time the SHOW_PRESS message.
	 */
	MotionEvent mCurrentDownEvent = null;
	/**
	 * Holds the button state latched at the first press and is reset to 0 on release.
	 * onGenericMotionEvent compares it with the current state to detect a release and tell which
	 * button it was.
	 */
	int mOldButtonStatus = 0;

	/**
	 * Static, so a value set through setCurrentOSType or setInuptType applies to every MOPPanel at
	 * once.
	 */
	private static int sOSType = 0;
	private static int sCurPoinType = 0;

	/**
	 * Sets up the text paint and starts with no alternative size and no offsets, so coordinates
	 * map from the view's own size until the setters are called.
	 */
	public MOPPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;

		mop_paint = new Paint();
		mop_paint.setAntiAlias(true);
		mop_paint.setColor(Color.WHITE);
		mop_paint.setTextSize(20);

		mAlternativeWidth = 0;
		mAlternativeHeight = 0;

		mTopOffset = 0;
		mLeftOffset = 0;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Log.d(Define.szLog, keyCode + "MOPPanel::onKeyUp");

		// Each key code goes to the listener before the superclass handles it, so the key is
		// forwarded whether or not the superclass consumes it.
		if (mRHIDListener != null)
			mRHIDListener.onKeyboardUp(keyCode);

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d(Define.szLog, keyCode + "MOPPanel:: onKeyDown");

		if (mRHIDListener != null)
			mRHIDListener.onKeyboardDown(keyCode);

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void doDraw(Canvas canvas)
	{
		// dispatchDraw runs only with a real canvas, but the rendering or standby branch below is
		// reached even when canvas is null.
		if (canvas != null)
			dispatchDraw(canvas);

		if (getMOPStatus() == STATE_RENDERING)
		{
			super.doDraw(canvas);

		} else
		{
			displayServiceStandbyScreen(canvas);

		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		super.surfaceDestroyed(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int ViewWidth, int ViewHeight)
	{
		super.surfaceChanged(holder, format, ViewWidth, ViewHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean returnValue = true;
		int rawAction = event.getAction();
		int action = rawAction & MotionEvent.ACTION_MASK;

		// From a mouse source, only ACTION_MOVE is forwarded, as cursor motion. Every other mouse
		// action is consumed here with true and never reaches the superclass, and button clicks
		// arrive through onGenericMotionEvent instead.
		if (isMouseInputSource(event))
		{
			if (action == MotionEvent.ACTION_MOVE)
			{
				Log.i(Define.szLog, "MOPPanel::onTouchEvent ACTION_MOVE ");
				mouseAction(event);
				returnValue = true;
			}
		}
		else
		{
			switch (action)
			{
			case MotionEvent.ACTION_POINTER_DOWN:
				// ACTION_POINTER_DOWN marks a second or later finger. It matters only in
				// multi-touch mode, where each finger is injected on its own.
				if (RHID.multiTouch)
				{
					multiTouchAction(event, TouchInjectionRunnable.TOUCH_DDOWN);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (RHID.multiTouch)
				{
					multiTouchAction(event, TouchInjectionRunnable.TOUCH_UP);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (RHID.multiTouch)
				{
					multiTouchAction(event, TouchInjectionRunnable.TOUCH_MOVE);
				}
				break;
			case MotionEvent.ACTION_DOWN:
				if (RHID.multiTouch)
				{
					multiTouchAction(event, TouchInjectionRunnable.TOUCH_DDOWN);
				}

				// schedule the press-and-hold check 180 ms after the down event
				mCurrentDownEvent = MotionEvent.obtain(event);
				// The coordinates travel in a Bundle because the handler runs later and cannot
				// rely on the event object.
				Bundle bundle = new Bundle();
				bundle.putInt("x", (int) event.getX());
				bundle.putInt("y", (int) event.getY());
				Message msg = mGestureHandler.obtainMessage(SHOW_PRESS);
				msg.setData(bundle);
				mGestureHandler.sendMessageAtTime(msg, mCurrentDownEvent.getDownTime() + 180);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// In multi-touch mode the lifted finger is injected as TOUCH_UP. Otherwise a
				// TOUCH_END releases whatever button mouse emulation is holding. ACTION_CANCEL is
				// treated the same as a lift.
				if (RHID.multiTouch)
				{
					multiTouchAction(event, TouchInjectionRunnable.TOUCH_UP);
				}
				else
				{
					TouchRunnable touchRunnable = new TouchRunnable(new Point((int) event.getX(), (int) event.getY()),
							TouchRunnable.TOUCH_END);
					mMouseMoveHandler.post(touchRunnable);
				}

				// Cancels a pending SHOW_PRESS, so a touch shorter than 180 ms never turns into
				// press-and-hold.
				mGestureHandler.removeMessages(SHOW_PRESS);
				break;
			default:
				break;
			}

			// Every non-mouse event still reaches the superclass after the remote actions are
			// queued, and the superclass's result becomes the return value.
			returnValue = super.onTouchEvent(event);
		}

		return returnValue;
	}

	/**
	 * Handles the delayed messages posted from onTouchEvent, on the looper of the thread that
	 * created it or on the given handler's looper.
	 */
	private class GestureHandler extends Handler
	{

		GestureHandler()
		{
		}

		GestureHandler(Handler handler)
		{
			super(handler.getLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SHOW_PRESS:
				Bundle bundle = msg.getData();
				int x = bundle.getInt("x");
				int y = bundle.getInt("y");

				Log.d(Define.szLog, String.format("MOPPanel::GestureHandler: START (%d, %d)", x, y) + " mode = " + mode
						+ " sCurPoinType = " + sCurPoinType);
				// Press-and-hold is emulated here only when the view is zoomed in and not in
				// multi-touch mode. When unzoomed, onDown has already queued the press. Switching
				// mode to MOUSEMOVE makes later onScroll calls move the remote cursor instead of
				// panning.
				if (scale > 1.f && !RHID.multiTouch)
				{
					mode = MOUSEMOVE;
					TouchRunnable touchRunnable = new TouchRunnable(new Point(x, y), TouchRunnable.TOUCH_PRESS_HOLD);
					mMouseMoveHandler.post(touchRunnable);
				}

				break;
			case LONG_PRESS:
			case TAP:
				break;
			default:
				// This class only ever posts SHOW_PRESS, so any other code reaching here throws.
				throw new RuntimeException("Unknown message " + msg);
			}
		}
	}

	@SuppressLint({ "NewApi", "Override" })
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		boolean returnValue = false;
		// Button state and ACTION_SCROLL need API 14, so older releases fall straight through to
		// the superclass.
		if (Build.VERSION.SDK_INT >= 14)
		{
			int source = event.getSource();
			int eventAction = event.getAction();
			int buttonState = event.getButtonState();

			Log.i(Define.szLog, "MOPPanel::onGenericMotionEvent action = " + eventAction + " button = " + buttonState);

			// Latches the first non-zero button state until every button is released. The release
			// is then recognised by buttonState returning to 0.
			if (mOldButtonStatus == 0 && buttonState != 0)
			{
				mOldButtonStatus = buttonState;
			}

			if ((source & InputDevice.SOURCE_CLASS_POINTER) != 0)
			{
				boolean isMouseInputSource = isMouseInputSource(event);

				if (isMouseInputSource)
				{
					// Release path, traced for the primary button: a press gives buttonState 1,
					// which is latched in mOldButtonStatus. On release buttonState is 0 while the
					// latch is 1, so TOUCH_END is posted and the latch cleared. A latched
					// secondary button becomes a right click on release. A latched combination
					// such as 3 posts nothing but is still cleared.
					if (buttonState == 0 && mOldButtonStatus != 0)
					{
						if (mOldButtonStatus == MotionEvent.BUTTON_SECONDARY)
						{
							TouchRunnable touchRunnable = new TouchRunnable(
									new Point((int) event.getX(), (int) event.getY()),
									TouchRunnable.TOUCH_RIGHT_CLICK);
							mMouseMoveHandler.post(touchRunnable);
						}
						else if (mOldButtonStatus == MotionEvent.BUTTON_PRIMARY)
						{
							TouchRunnable touchRunnable = new TouchRunnable(
									new Point((int) event.getX(), (int) event.getY()), TouchRunnable.TOUCH_END);
							mMouseMoveHandler.post(touchRunnable);
						}

						mOldButtonStatus = 0;
					}
					else if (buttonState == MotionEvent.BUTTON_SECONDARY)
					{
						// While the secondary button is held the event is only consumed; the right
						// click is sent on release.
						Log.i(Define.szLog, "MOPPanel::onGenericMotionEvent BUTTON_SECONDARY ");
						returnValue = true;
					}
					else if (buttonState == MotionEvent.BUTTON_PRIMARY)
					{
						// While the primary button is held, each event queues another
						// TOUCH_PRESS_HOLD, which moves the remote cursor and presses the left
						// button again, so a drag carries the cursor with the button down.
						Log.i(Define.szLog, "MOPPanel::onGenericMotionEvent BUTTON_PRIMARY");
						TouchRunnable touchRunnable = new TouchRunnable(new Point((int) event.getX(),
								(int) event.getY()), TouchRunnable.TOUCH_PRESS_HOLD);
						mMouseMoveHandler.post(touchRunnable);
						returnValue = true;
					}
					else
					{
						// Scrolling with no button held first queues a move to the pointer, then
						// passes the vertical wheel amount straight to the listener. The move is
						// only queued, so the listener receives the wheel value before that move.
						if (eventAction == MotionEvent.ACTION_SCROLL)
						{
							Log.i(Define.szLog,
									"MOPPanel::onGenericMotionEvent ACTION_SCROLL "
											+ event.getAxisValue(MotionEvent.AXIS_VSCROLL));
							TouchRunnable touchRunnable = new TouchRunnable(new Point((int) event.getX(),
									(int) event.getY()), TouchRunnable.TOUCH_MOVE);
							mMouseMoveHandler.post(touchRunnable);

							if (mRHIDListener != null)
							{
								mRHIDListener.onMouseWheel(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
							}
						}
					}
				}

			}
		}
		else
		{
			Log.w(Define.szLog, "MOPPanel::onGenericMotionEvent your Android API is less than 14.");
		}

		// Anything this method did not consume, including hover moves with no button held, is
		// offered to the superclass.
		if (!returnValue)
		{
			returnValue = super.onGenericMotionEvent(event);
		}
		return returnValue;
	}

	/**
	 * Also called from onScroll with the latest event of a drag in MOUSEMOVE mode.
	 */
	private void mouseAction(MotionEvent event)
	{
		// Mouse Move
		int chNo = 0;// 1pointer:0,2pointer:0,1,3pointer:0,1
		// Historical samples are forwarded first, then the event's current position.
		int ISize = event.getHistorySize();
		int PCount = event.getPointerCount();

		// Each batched sample becomes its own TOUCH_MOVE, so the remote cursor follows the whole
		// path. For example, an event with 3 historical samples posts 4 moves.
		if (ISize > 0)
		{
			for (int index = 0; index < ISize; index++)
			{
				Point point = new Point((int) event.getHistoricalX(chNo, index), (int) event.getHistoricalY(chNo, index));
				TouchRunnable touchRunnable = new TouchRunnable(point, TouchRunnable.TOUCH_MOVE);

				mMouseMoveHandler.post(touchRunnable);
			}
		}
		mMouseMoveHandler.post(new TouchRunnable(new Point((int) event.getX(chNo), (int) event.getY(chNo)),
				TouchRunnable.TOUCH_MOVE));
	}

	private void multiTouchAction(MotionEvent event, int op)
	{
		// A move reports every pointer, while a down or up reports only the pointer that changed.
		if (op == TouchInjectionRunnable.TOUCH_MOVE)
		{
			// Multi-Touch Move
			int ISize = event.getHistorySize();
			int PCount = event.getPointerCount();
			if (ISize > 0)
			{
				// Samples are posted time-major: all pointers at history index 0, then all
				// pointers at index 1, and so on. When history exists only those samples are
				// posted, and the else branch posts current positions.
				for (int index = 0; index < ISize; index++)
				{
					for (int chNo = 0; chNo < PCount; chNo++)
					{
						Point point = new Point((int) event.getHistoricalX(chNo, index),
								(int) event.getHistoricalY(chNo, index));
						// The pointer id, not the index, is sent, so the remote side can follow
						// one finger even when indices shift as other fingers lift.
						TouchInjectionRunnable touchRunnable = new TouchInjectionRunnable(point,
								event.getPointerId(chNo), TouchInjectionRunnable.TOUCH_MOVE);

						mMultiTouchHandler.post(touchRunnable);
					}
				}
			}
			else
			{
				// ch_No : 1pointer:0,2pointer:0,1,3pointer:0,1
				for (int chNo = 0; chNo < PCount; chNo++)
				{
					Point point = new Point((int) event.getX(chNo), (int) event.getY(chNo));
					TouchInjectionRunnable touchRunnable = new TouchInjectionRunnable(point, event.getPointerId(chNo),
							TouchInjectionRunnable.TOUCH_MOVE);
					mMultiTouchHandler.post(touchRunnable);
				}
			}

		}
		else
		{
			// Extracts the pointer index from the action. For example, ACTION_POINTER_DOWN for the
			// second pointer is 0x0105, which shifts to index 1. Plain ACTION_DOWN, ACTION_UP and
			// ACTION_CANCEL give 0.
			int chNo = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			Point point = new Point((int) event.getX(chNo), (int) event.getY(chNo));
			TouchInjectionRunnable touchRunnable;
			switch (op)
			{
			case TouchInjectionRunnable.TOUCH_DDOWN:
				touchRunnable = new TouchInjectionRunnable(point, event.getPointerId(chNo),
						TouchInjectionRunnable.TOUCH_DDOWN);
				mMultiTouchHandler.post(touchRunnable);
				break;
			case TouchInjectionRunnable.TOUCH_UP:
				touchRunnable = new TouchInjectionRunnable(point, event.getPointerId(chNo),
						TouchInjectionRunnable.TOUCH_UP);
				mMultiTouchHandler.post(touchRunnable);
				break;
			default:
				break;
			}

		}

	}

	private boolean isMouseInputSource(MotionEvent e)
	{
		// & binds tighter than ^, so this is (source & SOURCE_MOUSE) ^ SOURCE_MOUSE, which is zero
		// only when every bit of SOURCE_MOUSE (0x2002) is set in the source.
		return (e.getSource() & InputDevice.SOURCE_MOUSE ^ InputDevice.SOURCE_MOUSE) == 0;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		Log.i(Define.szLog, "MOPPanel::onDoubleTap ");
		// A double tap is sent only in mouse-emulation mode and not while zooming or dragging. The
		// tap is always reported as handled.
		if (!RHID.multiTouch && mRHIDListener != null)
		{
			if (mode != ZOOM && mode != DRAG)
			{
				TouchRunnable touchRunnable = new TouchRunnable(new Point((int) e.getX(), (int) e.getY()),
						TouchRunnable.TOUCH_DOUBLE_CLICK);
				mMouseMoveHandler.post(touchRunnable);
			}
		}

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		Log.i(Define.szLog, "MOPPanel::onDown START (" + e.getX() + "," + e.getY() + ")" + "mode = " + mode + " scale = "
				+ scale + " tap_timeout = " + ViewConfiguration.getTapTimeout());

		// A gesture's mode is chosen only on the first down: a zoomed view starts in DRAG, which
		// pans, and an unzoomed one in MOUSEMOVE.
		if (mode == NONE)
		{
			if (scale > 1.f)
				mode = DRAG;
			else
				mode = MOUSEMOVE;

			// When unzoomed, the left button is pressed at once at the touch point, and the
			// ACTION_UP in onTouchEvent queues the matching release.
			if (scale <= 1.f && !RHID.multiTouch)
			{
				TouchRunnable touchRunnable = new TouchRunnable(new Point((int) e.getX(), (int) e.getY()),
						TouchRunnable.TOUCH_PRESS_HOLD);
				mMouseMoveHandler.post(touchRunnable);
			}

		}
		// The thread delivering the event sleeps 100 ms before the superclass sees the down. An
		// interrupt is printed and the method carries on.
		try
		{
			TimeUnit.MILLISECONDS.sleep(100);
		} catch (InterruptedException interruptedexception)
		{
			interruptedexception.printStackTrace();
		}

		return super.onDown(e);
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		String s = String.format("MOPPanel::onLongPress: (%f, %f)", e.getX(), e.getY()) + " sCurPoinType = "
				+ sCurPoinType;

		Log.d(Define.szLog, s);

		// Turns a long press into a right click only in mouse-emulation mode, when not zooming or
		// wheeling, when the input type is not RHID.POIN_TOUCH and when the remote OS type is not
		// Android. mode is reset to NONE so the next down chooses a new mode.
		if (isEnableRemoteControl && !RHID.multiTouch && mRHIDListener != null)
		{
			if (mode != ZOOM && mode != WHEEL
						&& sCurPoinType != RHID.POIN_TOUCH
						&& sOSType != Define.OsType.OS_Android)
			{
				mode = NONE;
				TouchRunnable touchRunnable = new TouchRunnable(new Point((int) e.getX(), (int) e.getY()),
						TouchRunnable.TOUCH_RIGHT_CLICK);
				mMouseMoveHandler.post(touchRunnable);
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		boolean bReturnValue = true;
		Log.i(Define.szLog, "MOPPanel::onScroll mode = " + mode);
		if (mRHIDListener == null)
		{
			Log.e(Define.szLog, "MOPPanel::onScroll receiver is null");
		}
		else
		{
			// In MOUSEMOVE the scroll moves the remote cursor along e2's samples and the
			// superclass never sees it, so the view does not pan.
			if (mode == MOUSEMOVE)
			{
				mouseAction(e2);
			}
			else
			{
				// Compares squared lengths to avoid a square root. With a touch slop of 8 the
				// limit is 64, and a drag of (6, 6) gives 72, which exceeds it and cancels the
				// pending press-and-hold.
				double slopSquare = ViewConfiguration.getTouchSlop() * ViewConfiguration.getTouchSlop();
				double distance = (e2.getX() - e1.getX()) * (e2.getX() - e1.getX()) + (e2.getY() - e1.getY())
						* (e2.getY() - e1.getY());

				if (distance > slopSquare)
				{
					// scrolling distance > tolerance => it's not a long press
					mGestureHandler.removeMessages(SHOW_PRESS);
				}

				bReturnValue = super.onScroll(e1, e2, distanceX, distanceY);
			}
		}
		return bReturnValue;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		Log.w(Define.szLog, String.format("MOPPanel::onDoubleTapEvent: (%f, %f)", e.getX(), e.getY()));
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		Log.w(Define.szLog, String.format("MOPPanel::onSingleTapConfirmed: (%f, %f)", e.getX(), e.getY()));
		// A confirmed single tap ends the gesture mode. A full click is queued only when zoomed,
		// because when unzoomed the press from onDown and the release from ACTION_UP already form
		// the click.
		mode = NONE;
		if (isEnableRemoteControl)
		{
			if (scale > 1.f)
			{
				TouchRunnable touchRunnable = new TouchRunnable(new Point((int) e.getX(), (int) e.getY()),
						TouchRunnable.TOUCH_ONE_CLICK);
				mMouseMoveHandler.post(touchRunnable);
			}
		}

		return true;
	}

	@Override
	public void setCanvasSize(int _width, int _height)
	{
		super.setCanvasSize(_width, _height);
	}

	/*
	 * get canvas width
	 */
	public int getCanvasWidth()
	{
		int x = 0;
		// A canvasW of 0 means no canvas size has been set, so the view's width stands in.
		// getCanvasHeight does the same with the height.
		if (canvasW == 0)
		{
			x = getWidth();
		}
		else
		{
			x = canvasW;
		}
		return x;
	}

	/*
	 * get canvas height
	 */
	public int getCanvasHeight()
	{
		int y = 0;
		if (canvasH == 0)
		{
			y = getHeight();
		}
		else
		{
			y = canvasH;
		}
		return y;
	}

	public int getMOPStatus()
	{
		return mMOPState;
	}

	public int getInputType()
	{	
		return sCurPoinType;
	}

	public void setOnCommiteTextListener(OnCommiteTextListener onCommiteTextListener)
	{
		mOnCommiteTextListener = onCommiteTextListener;
	}

	/**
	 * Receives text that the soft keyboard commits through MyInputConnection. Its return value
	 * becomes the result of commitText.
	 */
	public static interface OnCommiteTextListener
	{
		boolean commitText(CharSequence text, int newCursorPosition);
	}

	/**
	 * A value of 0 on either axis makes calcuDestinationXY use the view's size on that axis.
	 */
	public void setAlternativeSize(float alternativeWidth, float alternativeHeight)
	{
		mAlternativeWidth = alternativeWidth;
		mAlternativeHeight = alternativeHeight;
	}

	public void setRHIDListener(RHID.RHIDListener l)
	{
		mRHIDListener = l;
	}

	/**
	 * Writes the static pointer type, which onLongPress and getInputType read, for every instance.
	 */
	public void setInuptType(int inputType)
	{
		sCurPoinType = inputType;
	}
	
	public void setCurrentOSType(int osType)
	{
		sOSType = osType;
	}

	public void setMOPStatus(int status)
	{
		mMOPState = status;
	}

	/**
	 * These offsets are added to view coordinates in calcuDestinationXY before scaling to the
	 * canvas.
	 */
	public void setRemoteControlOffset(float topOffset, float leftOffset)
	{
		Log.i(Define.szLog, "MOPPanel::setRemoteControlOffset top = " + topOffset + " left = " + leftOffset);
		mTopOffset = topOffset;
		mLeftOffset = leftOffset;
	}

	public void sendMouseEvent(float x, float y, boolean leftButton, boolean rightButton)
	{
		Log.d(Define.szLog, "MOPPanel::sendMouseEvent x = " + x + " y = " + y);

		// Mouse events are dropped unless remote control is on, multi-touch is off and a listener
		// is set. desX and desY are rewritten by each call and read straight after.
		if (isEnableRemoteControl && !RHID.multiTouch && mRHIDListener != null)
		{
			calcuDestinationXY(x, y, mTopOffset, mLeftOffset);

			mRHIDListener.onMouseMove(desX, desY, leftButton, rightButton);
		}
	}

	/**
	 * Synchronized on the panel, because desX and desY are written by calcuDestinationXY and then
	 * read for the listener. Forwarded only in multi-touch mode.
	 */
	public synchronized void sendTouchEvent(float x, float y, float pointerID, byte action)
	{
		if (isEnableRemoteControl && RHID.multiTouch && mRHIDListener != null)
		{
			calcuDestinationXY(x, y, mTopOffset, mLeftOffset);
			mRHIDListener.onTouchMove((char) pointerID, (short) desX, (short) desY, (char) action);
		}
	}

	@Override
	public void displayServiceStandbyScreen(Canvas canvas)
	{

		try
		{
			// Each standby frame is preceded by a 50 ms sleep on the drawing thread. An interrupt
			// is printed and the frame is still drawn.
			TimeUnit.MILLISECONDS.sleep(50);
		} catch (InterruptedException interruptedexception)
		{
			interruptedexception.printStackTrace();
		}
		super.displayServiceStandbyScreen(canvas);
	}

	public void moveBitmap(float switchRate, float positionX, float positionY)
	{
		Log.w(Define.szLog, "moveBitmap " + " switchRate = " + switchRate + " positionX = " + positionX + " positionY = "
				+ positionY);

		// A NaN position would poison the zoom matrix, so such a call leaves the matrix unchanged.
		if (Float.isNaN(positionX) || Float.isNaN(positionY))
		{
			return;
		}

		float f[] = new float[9];

		getZoomingMatrix().getValues(f);
		// Positions are fractions of the view size, so positionX -0.5 on a 1080-pixel-wide view
		// gives a translation of -540. Scale is set the same on both axes, and the other matrix
		// entries are kept.
		f[Matrix.MTRANS_X] = positionX * getWidth();
		f[Matrix.MTRANS_Y] = positionY * getHeight();
		f[Matrix.MSCALE_X] = switchRate;
		f[Matrix.MSCALE_Y] = switchRate;
		getZoomingMatrix().setValues(f);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		Log.i(Define.szLog, "onCreateInputConnection::return this");

		// The text input class asks for a text keyboard. No extract UI keeps the panel visible
		// instead of a full-screen editor. Selection bounds of -1 report that no selection is
		// known.
		outAttrs.inputType |= InputType.TYPE_CLASS_TEXT;
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.actionLabel = null;
		outAttrs.hintText = "Insert the test text";
		outAttrs.initialCapsMode = 0;
		outAttrs.initialSelStart = -1;
		outAttrs.initialSelEnd = -1;
		outAttrs.label = "Test text";

		// A new connection, and so a fresh editable, is returned each time the input method
		// connects.
		return new MyInputConnection(MOPPanel.this, true);
	}

	private void calcuDestinationXY(float x, float y, float topOffset, float leftOffset)
	{
		Log.i(Define.szLog, "MOPPanel::calcuDestinationXY x = " + x + " y = " + y + " topOffset = " + topOffset
				+ " topOffset = " + topOffset);

		float f[] = new float[9];
		getZoomingMatrix().getValues(f);

		// clamp to the view bounds
		if (x > getWidth())
		{
			x = getWidth();
		}
		if (y > getHeight())
		{
			y = getHeight();
		}

		// A zero canvas size means none has been set, so the view size is used and the mapping
		// becomes one to one.
		int canvasWidth = (canvasW == 0) ? getWidth() : canvasW;
		int canvasHeight = (canvasH == 0) ? getHeight() : canvasH;
		float surfaceViewWidth = (mAlternativeWidth == 0) ? getWidth() : mAlternativeWidth;
		float surfaceViewHeight = (mAlternativeHeight == 0) ? getHeight() : mAlternativeHeight;

		// For example, a 1080-pixel-wide view with no alternative width, a 1920-wide canvas, no
		// left offset and x 540 gives realX 960. With a translation of -200 and scale 1.5, curX is
		// 1160, the zoomed width is 2880 and desX is about 26396.
		float realX = (x + leftOffset) / surfaceViewWidth * canvasWidth;
		float realY = (y + topOffset) / surfaceViewHeight * canvasHeight;

		// f[MTRANS_X] and f[MTRANS_Y] are the X and Y translation and f[MSCALE_X] is the X scale.
		// Panning makes the translation negative, so its absolute value is how far the view has
		// scrolled into the canvas.
		curX = Math.abs(f[Matrix.MTRANS_X]) + realX;
		curY = Math.abs(f[Matrix.MTRANS_Y]) + realY;

		// map into the 0..65536 absolute coordinate range of the zoomed canvas
		float vProScreenW = canvasWidth * f[Matrix.MSCALE_X];
		float vProScreenH = canvasHeight * f[Matrix.MSCALE_X];
		// Maps the panned, zoomed canvas position into a 0..65536 range. For example, canvas width
		// 1280, scale 1.0 and curX 640 give desX 32768. Both axes divide by f[MSCALE_X], the X scale,
		// because the zoom is kept uniform.
		desX = curX / vProScreenW * 65536.0f;
		desY = curY / vProScreenH * 65536.0f;

		Log.i(Define.szLog, "MOPPanel::calcuDestinationXY desX = " + x + " desY = " + y + " topOffset = " + topOffset
				+ " topOffset = " + topOffset);
	}

	class MyInputConnection extends BaseInputConnection
	{
		String inputString = "";
		SpannableStringBuilder mEditable = null;

		public MyInputConnection(View targetView, boolean fullEditor)
		{
			super(targetView, fullEditor);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition)
		{
			boolean returnValue = true;
			Log.i(Define.szLog, "MOPPanelImpl::commitText text = " + text);
			// Text is passed on only when a listener is set. Without a listener it is dropped and
			// success is still reported.
			if (mOnCommiteTextListener != null)
			{
				returnValue = mOnCommiteTextListener.commitText(text, newCursorPosition);
			}

			return returnValue;
		}

		@Override
		public Editable getEditable()
		{
			// Created once per connection and reused afterwards. BaseInputConnection edits this
			// buffer for composing text and deletions.
			if (mEditable == null)
			{
				mEditable = (SpannableStringBuilder) Editable.Factory.getInstance().newEditable("Placeholder");
			}
			return mEditable;
		}

	}

	/**
	 * Runs on mMultiTouchHandler and forwards one finger's down, move or up to sendTouchEvent.
	 */
	public class TouchInjectionRunnable implements Runnable
	{
		public static final int TOUCH_DDOWN = 0;
		public static final int TOUCH_MOVE = 1;
		public static final int TOUCH_UP = 2;

		private Point mPoint = null;
		private int mPointID = 0;
		int mAction = TOUCH_DDOWN;

		public TouchInjectionRunnable(Point point, int pointerID, int action)
		{
			mPoint = point;
			mPointID = pointerID;
			mAction = action;
		}

		public void run()
		{
			if (mPoint != null)
			{
				// The local action codes 0, 1 and 2 go out as 1, 2 and 3 for down, move and up.
				if (mAction == TOUCH_DDOWN)
				{
					sendTouchEvent(mPoint.x, mPoint.y, mPointID, (byte) 1);
				}
				else if (mAction == TOUCH_MOVE)
				{
					sendTouchEvent(mPoint.x, mPoint.y, mPointID, (byte) 2);
				}
				else if (mAction == TOUCH_UP)
				{
					sendTouchEvent(mPoint.x, mPoint.y, mPointID, (byte) 3);
				}
			}
		}

	}

	/**
	 * Runs on mMouseMoveHandler and turns one emulated mouse action into a cursor move followed by
	 * button calls on the listener.
	 */
	public class TouchRunnable implements Runnable
	{

		public static final int TOUCH_MOVE = 0;
		public static final int TOUCH_ONE_CLICK = 1;
		public static final int TOUCH_DOUBLE_CLICK = 2;
		public static final int TOUCH_RIGHT_CLICK = 3;
		public static final int TOUCH_END = 4;
		public static final int TOUCH_PRESS_HOLD = 5;

		private Point mPoint = null;
		int mAction = TOUCH_MOVE;

		public TouchRunnable(Point point, int action)
		{
			mPoint = point;
			mAction = action;
		}

		public void run()
		{
			Log.i(Define.szLog, "MOPPanel::TouchRunnable action = " + mAction);
			if (mPoint != null)
			{
				// Each button action first moves the cursor to the point, so the press lands
				// there. TOUCH_PRESS_HOLD leaves the left button down until a later TOUCH_END. One
				// click is a press then an end, a double click is two such pairs, and a right
				// click is a right press then an end.
				if (mAction == TOUCH_MOVE)
				{
					sendMouseEvent(mPoint.x, mPoint.y, false, false);
				}
				else if (mAction == TOUCH_PRESS_HOLD)
				{
					sendMouseEvent(mPoint.x, mPoint.y, false, false);

					if (mRHIDListener != null)
					{
						mRHIDListener.onLeftButtonPress();
					}
				}
				else if (mAction == TOUCH_ONE_CLICK)
				{
					sendMouseEvent(mPoint.x, mPoint.y, false, false);

					if (mRHIDListener != null)
					{
						mRHIDListener.onLeftButtonPress();
						mRHIDListener.onTouchEnd();
					}
				}
				else if (mAction == TOUCH_DOUBLE_CLICK)
				{
					sendMouseEvent(mPoint.x, mPoint.y, false, false);

					if (mRHIDListener != null)
					{
						mRHIDListener.onLeftButtonPress();
						mRHIDListener.onTouchEnd();
						mRHIDListener.onLeftButtonPress();
						mRHIDListener.onTouchEnd();
					}
				}
				else if (mAction == TOUCH_RIGHT_CLICK)
				{
					sendMouseEvent(mPoint.x, mPoint.y, false, false);

					if (mRHIDListener != null)
					{
						mRHIDListener.onRightButtonPress();
						mRHIDListener.onTouchEnd();
					}
				}
				else if (mAction == TOUCH_END)
				{
					// TOUCH_END sends no move, only the release.
					if (mRHIDListener != null)
						mRHIDListener.onTouchEnd();
				}
			}
			else
			{
				// the TOUCH_END event with null point
				if (mRHIDListener != null)
				{
					mRHIDListener.onTouchEnd();
				}
			}

		}

	}
}
