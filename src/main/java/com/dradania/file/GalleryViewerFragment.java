/*
 * Shows a list of images or document pages in two linked galleries, a thumbnail strip and a
 * zoomable main gallery, lets the user draw over the page with a shared PaintingView, and sends
 * the visible page to a connected display through the inherited startPlayImageBuffer and
 * startPlayImageFile. Touch release, page changes, eraser use and finished annotations all
 * schedule a send through ActionCountDownTimer. Each restart of that timer pushes the send back a
 * full second, so a burst of events yields one send. When the timer fires it hands a single action
 * to PlayContentOfCurrentPageThread, which builds the pixel buffer under a static lock.
 * onCreateView must bind the views before onActivityCreated wires the listeners, and
 * onGlobalLayout rebuilds the photo list whenever the gallery size changes.
 */
package com.dradania.file;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.telverel.util.ImageUtilJni;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.telverel.zoomgallery.ZoomGallery;
import com.telverel.zoomgallery.ZoomImageView;
import com.dradania.annotation.Annotation;
import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.Global;
import com.dradania.cassist.UIUtils;
import com.dradania.paint.PaintingView;
import com.dradania.preference.PenController;
import com.dradania.preference.SettingsPreference;
import com.dradania.uart.Uart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.casio.cassist.R;

/**
 * Fragment that owns the sender thread, the debounce timer and the zoom-crop geometry. The
 * geometry fields are written by calculatePositionWidthHeight on the sender thread and read later
 * in the same loop iteration, so the two must stay in that order.
 */
@TargetApi(12)
public class GalleryViewerFragment extends ViewerFragment implements View.OnClickListener, ViewerFragment.OnAnnotationDone {

	private static final int SWIPE_MIN_DISTANCE = 50;

	/**
	 * Static, so the sender threads of every instance of this fragment share it and never build or
	 * send a frame at the same time; the worker holds it for a whole loop iteration, including its
	 * idle sleep.
	 */
	private static final ReentrantLock sSendImagelock = new ReentrantLock();

	ImageButton btn_Draw = null;
	Button btn_BackToDocAndPhoto = null;

	/**
	 * Index of the page currently shown and sent; updated by a thumbnail click and by selection in
	 * the main gallery, and used by rotateCurrentImageView.
	 */
	protected int m_nPlayingPhotoIdx = 0;
	/**
	 * Thumbnail sizes are overwritten in onActivityCreated with 80 or 100, depending on the screen
	 * area.
	 */
	protected int smallPageW = 130;
	protected int smallPageH = 130;
	protected int bigPageW = 1280;
	protected int bigPageH = 800;
	protected long timeOut = 5000;

	/**
	 * Crop geometry of the current zoom state, in image pixels for drawableWidth/Height and
	 * sourceImageX/Y and in view pixels for the source rectangle.
	 */
	private int drawableWidth = 0;
	private int drawableHeight = 0;
	private float basicScale = 0;
	private double transX = 0;
	private double transY = 0;
	private float scale = 0;
	private float sourceLeft = 0;
	private float sourceTop = 0;
	private float sourceWidth = 0;
	private float sourceHeight = 0;
	private int currentImageWidth = 0;
	private int currentImageHeight = 0;
	private int sourceImageX = 0;
	private int sourceImageY = 0;

	protected RelativeLayout mThumbGalleryLayout = null;

	protected LinearLayout zoomgalleryLayout = null;
	protected RelativeLayout mViewerBackgroundLayout = null;

	protected DeviceCapType m_DeviceCap = null;

	protected Bundle bundle = null;

	protected Gallery m_thumbPhotoGallery = null;
	protected ZoomGallery m_photoViewerGallery = null;
	protected PhotoAdapter m_thumbPhotoAdapter = null;
	protected PhotoAdapter m_photoViewerAdapter = null;

	/**
	 * Pixel buffer filled by the sender thread; allocated lazily there, grown when a bitmap needs
	 * more bytes, and dropped in releaseViewer.
	 */
	ByteBuffer mImageBuffer = null;

	InitViewerThread m_initViewerThread = null;

	public String m_szCurMediaPath = "";
	public String m_curFileName = "";
	public String m_folderName = "";
	int m_numPage = 0;

	ViewModule viewModule = new ViewModule();

	static final Object object = new Object();

	PlayContentOfCurrentPageThread mPlayContentThread = null;
	/**
	 * One-shot delay before a send; created in onActivityCreated with a single onFinish after 1000
	 * ms.
	 */
	protected ActionCountDownTimer mCountDownGestureSendImageTimer = null;

	protected FrameLayout viewerLayout = null;

	/**
	 * Decode config chosen from mBpp in onActivityCreated.
	 */
	protected BitmapFactory.Options bmOption = new BitmapFactory.Options();

	protected int galleryWidth = 0;
	protected int galleryHeight = 0;

	/**
	 * Its interval is longer than its 500 ms duration, so it only waits half a second and then
	 * refreshes the main gallery once.
	 */
	CountDownTimer m_timerToRefershGallery = null;
	ProgressDialog pd = null;

	float mImageDistortionRate = 1.5f;

	/**
	 * 16 selects RGB_565 decoding and 32 selects ARGB_8888; any other value keeps the decoder's
	 * default config.
	 */
	private int mBpp = 16;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("AWSENDER", "GalleryViewerFragment::onActivityCreated() savedInstanceState = " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);

		// Caps the client adapter's send rate and resolution before any frame can be queued.
		mWPSClientAdapter.setWPSClientAdapterMaxFPS(2);
		mWPSClientAdapter.SetResLimit(1280, 800, 1024, 768);

		// close only clears the run flag, so a previous thread stops after its current iteration
		// rather than at once.
		if (mPlayContentThread != null) {
			mPlayContentThread.close();
		}

		mPlayContentThread = null;
		mPlayContentThread = new PlayContentOfCurrentPageThread("play content thread");
		mPlayContentThread.start();

		// Interval equal to the duration means only onFinish does work, one second after start.
		mCountDownGestureSendImageTimer = new ActionCountDownTimer(1000, 1000);

		if (mBpp == 16) {
			bmOption.inPreferredConfig = Bitmap.Config.RGB_565;
		} else if (mBpp == 32) {
			bmOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}

		// Without a "path" argument the path stays empty and the error branch below closes the
		// screen.
		if (getArguments() != null) {
			bundle = getArguments();
			if (bundle.getString("path") != null) {
				m_szCurMediaPath = bundle.getString("path");
			}
		}

		// Selection callbacks come only after a fling settles, not for every item passed over.
		m_thumbPhotoGallery.setCallbackDuringFling(false);
		m_thumbPhotoGallery.setSpacing(3);
		m_thumbPhotoGallery.setBackgroundResource(R.drawable.gallerybg);
		m_thumbPhotoGallery.setVisibility(View.VISIBLE);

		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics dm = new DisplayMetrics();

		// 画面サイズ取得
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int displayWidth = (int) Math.ceil(dm.widthPixels);
		int displayHeight = (int) Math.ceil(dm.heightPixels);

		// The threshold is a pixel area: 800x480 gives 384000, which is not above 640*600, so 80
		// px thumbnails; 1280x800 gets 100 px.
		if (displayWidth * displayHeight <= 640 * 600) {
			smallPageH = 80;
			smallPageW = 80;
		} else {
			smallPageH = 100;
			smallPageW = 100;
		}

		m_DeviceCap = new DeviceCapType();
		// get device capabilities for initializing the viewer gallery

		if (mWPSClientAdapter != null && mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED) {
			createWPSConnection();
		}

		// For "/a/b/c.jpg" the name becomes "c.jpg" and the folder "/a/b/"; a path whose only
		// slash is at index 0 leaves both empty.
		if (m_szCurMediaPath.length() != 0) {
			if (m_szCurMediaPath.lastIndexOf("/") > 0) {
				m_curFileName = m_szCurMediaPath.substring(m_szCurMediaPath.lastIndexOf("/") + 1);
				m_folderName = m_szCurMediaPath.substring(0, m_szCurMediaPath.lastIndexOf("/") + 1);
			}

			m_initViewerThread = new InitViewerThread();
			// The loading dialog is shown before the init thread starts, so the thread's work can
			// dismiss it.
			m_pd = ProgressDialog.show(getActivity(), "", getString(R.string.STR_IDX_LOADING));
			m_initViewerThread.start();

		} else {
			Log.e("AWSENDER", "ViewerFragment m_szCurMediaPath is null");
			Global.MessageAndFinish(getActivity(), getString(R.string.STR_IDX_ERROR),
					getString(R.string.STR_IDX_WIFIDOC_ERROR_LOADFILE));
		}

		m_timerToRefershGallery = new CountDownTimer(500, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				photoViewerGalleryRefresh(false);
			}
		};

		// Listener to set big photo when selected & close the gallery
		m_thumbPhotoGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				// A click on the page already playing changes nothing.
				if (position != m_nPlayingPhotoIdx) {

					// Clears the drawing so an annotation made on the old page is not carried to
					// the new one.
					PaintingView.getInstance(getActivity()).clearColor();

					// No send while the adapter is stopped; the document viewer sends its
					// prerendered page file, other viewers send the current bitmap with any
					// annotation.
					if (m_nPlayingPhotoIdx != position && mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_STOP) {
						mCountDownGestureSendImageTimer.cancel();

						if (GalleryViewerFragment.this instanceof DocViewerFragment) {
							sendImageFileUsingCountDownTimer(false, false, Global.OfficePlayFolder
									+ formatName("" + position), getSplit());
						} else {
							sendImageBufferUsingCountDownTimer(false, false, getSplit());
						}
					}

					// The index is stored after the selection call so the next click compares
					// against the new page.
					m_photoViewerGallery.setSelection(position);

					m_nPlayingPhotoIdx = position;
				}
			}
		});

		m_thumbPhotoGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				onThumbItemSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Hold the delayed send while touching and restart it on release
		m_photoViewerGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press cancels any pending send so no frame is captured mid-gesture; release or
				// cancel restarts the one-second delay so the frame reflects the final zoom and
				// pan. Returning false leaves the gesture to the gallery.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mCountDownGestureSendImageTimer.cancel();
				}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					sendImageBufferUsingCountDownTimer(false, false, getSplit());
				}
					break;
				}
				return false;
			}
		});

		// The scroll callback adds no handling.
		m_photoViewerGallery.setOnZoomImageViewScaleListener(new ZoomGallery.onZoomImageViewScrollListener() {

			@Override
			public int onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return 0;
			}
		});

		// Every event falls through to the gallery's own handling.
		m_thumbPhotoGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				default:
					return false;
				}
			}
		});

		m_photoViewerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				onPhotoItemSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Taps are not consumed, so the gallery keeps its default handling.
		m_photoViewerGallery.setOnDoubleTapListener(new ZoomGallery.OnDoubleTapListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
		});

		m_photoViewerGallery.setOnSingleTapListener(new ZoomGallery.OnTapListener() {

			@Override
			public boolean onSingleTapConfirm(MotionEvent e) {
				return false;
			}
		});

		// Registers onGlobalLayout; releaseViewer removes the same listener.
		zoomgalleryLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i("AWSENDER", "GalleryViewerFragment onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Inflates the viewer layout into the inherited view field and binds the galleries;
	 * onActivityCreated dereferences these fields, so this must run first.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.viewer, container, false);

		init(view);

		mSelectorFrameDrawTool = (LinearLayout) view.findViewById(R.id.selector_frame_draw_tool);

		zoomgalleryLayout = (LinearLayout) view.findViewById(R.id.zoomgallerylayout);
		viewerLayout = (FrameLayout) view.findViewById(R.id.viewerLayout);
		mThumbGalleryLayout = (RelativeLayout) view.findViewById(R.id.thumbgalleryLayout);
		m_thumbPhotoGallery = (Gallery) view.findViewById(R.id.docgallery);
		m_photoViewerGallery = (ZoomGallery) view.findViewById(R.id.zoom_gallery);
		// Zero duration makes the thumbnail strip jump to a selection instead of animating.
		m_thumbPhotoGallery.setAnimationDuration(0);
		m_photoViewerGallery.setVerticalFadingEdgeEnabled(false);
		m_photoViewerGallery.setHorizontalFadingEdgeEnabled(false);
		m_photoViewerGallery.setSpacing(1);
		m_photoViewerGallery.setAnimationDuration(100);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Hooks up the annotation toolbar and play, pause and stop tabs, then sets the pen colour and
	 * width from the saved preferences.
	 */
	public void init(View view) {

		mAnnotation = new Annotation(view);
		mAnnotation.setOnClickListener(this);
		mAnnotation.setOnImageSaverClickListener(new Annotation.OnImageSaverClickListener() {
			@Override
			public View onClick(View v) {
				return viewerLayout;
			}
		});
		// Confirming exit discards the drawing, and the eraser step schedules a fresh send of the
		// page.
		mAnnotation.setOnExitDialogPositiveListener(new Annotation.OnExitDialogPositiveListener() {
			@Override
			public void onPressExitPositiveDialog(DialogInterface dialog, int which) {
				finishDrawEditProcess();
				Log.d("AWSENDER", "close");
				runEraserProcess();
			}
		});
		mAnnotation.setOnExitDialogNegativeListener(new Annotation.onExitDialogNegativeListener() {
			@Override
			public void onPressExitNegativeDialog(DialogInterface dialog, int which) {
			}
		});

		mTabPlayButton = (ImageButton) view.findViewById(R.id.tab_play);
		mTabPlayButton.setOnClickListener(this);
		mTabPauseButton = (ImageButton) view.findViewById(R.id.tab_pause);
		mTabPauseButton.setOnClickListener(this);
		mTabStopButton = (ImageButton) view.findViewById(R.id.tab_stop);
		mTabStopButton.setOnClickListener(this);
		
		// Set the section colors.
		SettingsPreference pref = SettingsPreference.getInstance(getActivity());
		// The first synced colour is the starting pen colour, matching mColorIndex starting at 0.
		byte colors = UIUtils.getColors(pref);
		mColorsArray = PenController.getInstance(getActivity()).syncColors(colors);
		mAnnotation.changeUiColors(mColorsArray[0]);

		// Set the pen. 
		PaintingView.getInstance(getActivity()).changePenColor(mColorsArray[0]);
		PaintingView.getInstance(getActivity()).pencil();

		mPaintingView = PaintingView.getInstance(getActivity());
		setOnAnnotationDoneListener(this);

		// Set the pen stroke width.
		int sizeIndex = 0;
		String size = UIUtils.getSize(pref); 
		if (size.equalsIgnoreCase("big")) {
			sizeIndex = 3;
		} else if(size.equalsIgnoreCase("medium")) {
			sizeIndex = 2;
		} else if(size.equalsIgnoreCase("small")) {
			sizeIndex = 1;
		}
		PaintingView.getInstance(getActivity()).changeStrokeWidth(sizeIndex);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Stops playback before releasing the galleries and the sender thread.
	 */
	@Override
	public void onDestroy() {
		Log.e("AWSENDER", "GalleryViewer::onDestroy");
		stopPlayImage(false);
		releaseViewer();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.i("AWSENDER", "GalleryViewerFragment::onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Log.i("AWSENDER", "GalleryViewer::onDetach");
		super.onDetach();
	}

	@Override
	public void onResume() {
		// Shows the current file name as the action bar title.
		NavigationBarBase.getInstance().setSystemActionBarTitle(m_curFileName);
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		Log.e("AWSENDER", "ViewerFragment::onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void WPSExceptionProcess(Context context, WPSException e, String loginName, String loginCode) {
		super.WPSExceptionProcess(context, e, loginName, loginCode);
	}

	/**
	 * Both wrappers lock this fragment, like the send methods, so start and stop cannot interleave
	 * with scheduling a send.
	 */
	public synchronized void stopPlayImage(boolean waitingCursor) {
		super.stopPlayImage(waitingCursor);
	}

	public synchronized void startPlayImage(boolean waitingCursor, boolean showBSMessage, byte split) {
		super.startPlayImage(waitingCursor, showBSMessage, split);
	}

	@Override
	public View getPlayingView() {
		return viewerLayout;
	}

	/**
	 * Fields declared in an interface are implicitly public static final, so isEnd and result are
	 * the constants false and 0.
	 */
	interface ViewerInitThread {
		boolean isThreadEnd();

		boolean isEnd = false;
		int result = 0;
	}

	/**
	 * Tab indices passed to the HeaderTab listener by runHeaderTabItemProcess.
	 */
	public static final int HEADER_TAB_PLAY = 0;
	public static final int HEADER_TAB_PAUSE = 1;
	public static final int HEADER_TAB_STOP = 2;
	private HeaderTab mHeaderTabListener;
	interface HeaderTab {
		void onItemSelected(View v, boolean on, int position);
	}

	/**
	 * Only one listener is kept; a new call replaces it and null stops the notifications.
	 */
	public void setOnHeaderTabItemListener(HeaderTab callback) {
		mHeaderTabListener = callback; 
	}

	/**
	 * Holds the parameters of the latest scheduled send; cancel followed by start restarts the
	 * full delay, so only the last request in a burst reaches the sender thread.
	 */
	class ActionCountDownTimer extends CountDownTimer {
		private int mAction = 0;
		private String mFilePath = "";
		private boolean mWaitingCursor = false;
		private boolean mBSMessage = false;
		public ActionCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void setAction(int action, boolean waitingCursor, boolean BSMessage) {
			mAction = action;
			mWaitingCursor = waitingCursor;
			mBSMessage = BSMessage;
		}
		public void setFilePath(String filePath) {
			mFilePath = filePath;
		}

		@Override
		public void onFinish() {
			// If the sender thread is gone, the scheduled action is dropped.
			if (mPlayContentThread != null) {
				// The file path is handed over before the action is queued, since the thread reads
				// it when it polls a file action.
				if (mAction == PlayContentOfCurrentPageThread.SEND_CURRENT_IMAGE_FILE) {
					mPlayContentThread.setFilePath(mFilePath);
					mPlayContentThread.send(mAction, mWaitingCursor, mBSMessage);
				} else {
					mPlayContentThread.send(mAction, mWaitingCursor, mBSMessage);
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}

	/**
	 * Delayed send of a file from disk, used for page changes.
	 */
	public synchronized void sendImageFileUsingCountDownTimer(boolean watingCursor, boolean BSMessage, String filePath, byte split) {
		setSplit(split);

		mCountDownGestureSendImageTimer.cancel();
		mCountDownGestureSendImageTimer.setFilePath(filePath);
		mCountDownGestureSendImageTimer.setAction(PlayContentOfCurrentPageThread.SEND_CURRENT_IMAGE_FILE, watingCursor, BSMessage);
		mCountDownGestureSendImageTimer.start();
	}

	/**
	 * Chooses between the plain and the annotated image when scheduling, by the drawing state at
	 * that moment rather than when the timer fires.
	 */
	public synchronized void sendImageBufferUsingCountDownTimer(boolean watingCursor, boolean BSMessage, byte split) {
		setSplit(split);

		mCountDownGestureSendImageTimer.cancel();
		int action = 0;
		if (mAnnotation.isDrawing() == 1) {
			action = PlayContentOfCurrentPageThread.SEND_ORIGINAL_IMAGE_WITH_ANNOTATION;
		} else {
			action = PlayContentOfCurrentPageThread.SEND_ORIGINAL_IMAGE_ONLY;
		}
		mCountDownGestureSendImageTimer.setAction(action, watingCursor, BSMessage);
		mCountDownGestureSendImageTimer.start();
	}

	/**
	 * Immediate variant: cancels any pending delayed send so the same frame is not sent twice.
	 */
	public synchronized void sendImageBuffer(boolean watingCursor, boolean BSMessage, byte split) {
		setSplit(split);

		mCountDownGestureSendImageTimer.cancel();

		if (mAnnotation.isDrawing() == 1) {
			mPlayContentThread.send(PlayContentOfCurrentPageThread.SEND_ORIGINAL_IMAGE_WITH_ANNOTATION, watingCursor, BSMessage);
		} else {
			mPlayContentThread.send(PlayContentOfCurrentPageThread.SEND_ORIGINAL_IMAGE_ONLY, watingCursor, BSMessage);
		}
	}

	public synchronized void sendImageFile(boolean watingCursor, boolean BSMessage, String filePath, byte split) {
		setSplit(split);

		mCountDownGestureSendImageTimer.cancel();
		mPlayContentThread.setFilePath(filePath);
		mPlayContentThread.send(PlayContentOfCurrentPageThread.SEND_CURRENT_IMAGE_FILE, watingCursor, BSMessage);
	}

	/**
	 * Worker that turns a queued action into pixels and sends them. send clears the queue before
	 * adding, so a new request replaces one not yet taken and the newest request wins.
	 */
	class PlayContentOfCurrentPageThread extends Thread {
		public  static final int SEND_ORIGINAL_IMAGE_ONLY = 0;
		public  static final int SEND_ORIGINAL_IMAGE_WITH_ANNOTATION = 1;
		public  static final int SEND_CURRENT_IMAGE_FILE = 2;
		private Queue<Integer> mQueueSendContent = new ConcurrentLinkedQueue<Integer>();
		/**
		 * Volatile so close, called from the UI thread, is seen by the loop.
		 */
		private volatile boolean run = false;
		/**
		 * Cursor and message flags of the most recent send apply to whatever action runs next.
		 */
		private boolean mWaitingCursor = false;
		private boolean mBSMessage = false;
		private String mFilePath = "";

		PlayContentOfCurrentPageThread(String threadName ) {
			setName(threadName);
			mQueueSendContent.clear();
			run = true;
		}

		public void send(int action, boolean waitingCursor, boolean BSMessage) {
			mQueueSendContent.clear();
			mQueueSendContent.add(action);
			mWaitingCursor = waitingCursor;
			mBSMessage = BSMessage;
		}

		public void clearAction() {
			mQueueSendContent.clear();
		}

		public void setFilePath(String filePath) {
			mFilePath = filePath;
		}

		public void close() {
			run = false;
		}

		public void run() {
			while (run) {
				try {
					// Every path out of the try, including continue and return, passes through the
					// finally that unlocks.
					sSendImagelock.lock();

					// Nothing queued: poll again shortly
					if (mQueueSendContent.isEmpty() == true) {
						TimeUnit.MILLISECONDS.sleep(100);
						continue;
					}

					// Fixed first capacity; for example a 1280x800 bitmap at 4 bytes per pixel
					// needs 4,096,000 bytes and fits.
					if (mImageBuffer == null) {
						mImageBuffer = ByteBuffer.allocate(8000000);
					}

					Integer polled = mQueueSendContent.poll();
					// The queue can be emptied by send or clearAction between the isEmpty check
					// and poll.
					if (polled == null) {
						continue;
					}
					int action = polled;
					// File action: the document viewer passes the path on; other viewers decode
					// the file into mImageBuffer and send the raw pixels.
					if (action == SEND_CURRENT_IMAGE_FILE) {
						Log.i("AWSENDER", "PlayContentOfCurrentPageThread::SEND_CURRENT_IMAGE_FILE file path = " + mFilePath );
						File file = new File(mFilePath);
						if (file.exists() == true) {

							if (GalleryViewerFragment.this instanceof DocViewerFragment) {
								startPlayImageFile(file.getAbsolutePath(), mWaitingCursor, mBSMessage, getSplit());
							} else {
								Bitmap bitmap = getBitmapFile(mFilePath, mImageBuffer);
								// Bits per pixel from the row size: width 1000 with 4000 row bytes
								// gives 4000*h*8/(1000*h) = 32; RGB_565 with 2000 row bytes gives
								// 16.
								int bitmapBpp = bitmap.getRowBytes() * bitmap.getHeight() * 8  / (bitmap.getWidth() * bitmap.getHeight());
								if (bitmapBpp == 32) {
									// Only 32-bit pixels have their channel order swapped before
									// sending.
									ImageUtilJni.BGRAtoRGBA(mImageBuffer.array(), bitmap.getWidth(), bitmap.getHeight());
								}
								startPlayImageBuffer(mImageBuffer, bitmap.getWidth(), bitmap.getHeight(), bitmapBpp, mWaitingCursor, mBSMessage, getSplit());
							}
						} else {
							Log.w("AWSENDER", "PlayContentOfCurrentPageThread::SEND_CURRENT_IMAGE_FILE " + mFilePath + " doesn't exist!!" );
						}
						// Skips the view-based path below.
						continue;
					} else {
						ZoomImageView curImageView = (ZoomImageView) m_photoViewerGallery.getSelectedView();

						// Delay until a bitmap image is loaded.
						long start = System.currentTimeMillis();
						Log.d("AWSENDER", "PlayContentOfCurrentPageThread::curImageView = " + curImageView + " bitmap = " + curImageView.getBitmap() );
						// Waits in 50 ms steps for up to about 5 s for the image to load; if it is
						// still null, the bitmap calls below throw, and the catch logs it and
						// moves on to the next iteration.
						while (curImageView.getBitmap() == null) {
							Log.w("AWSENDER", "PlayContentOfCurrentPageThread::bitmap = " + curImageView.getBitmap() );
							TimeUnit.MILLISECONDS.sleep(50);

							// Time out
							if ((System.currentTimeMillis() - start) > 5000) {
								break;
							}
						}

						// Captures the zoom state now, so the crop matches the image being copied.
						calculatePositionWidthHeight(curImageView);

						int bitmapBpp = curImageView.getBitmap().getRowBytes() * curImageView.getBitmap().getHeight() * 8 / (curImageView.getBitmap().getWidth() * curImageView.getBitmap().getHeight());
						int num_byts = curImageView.getBitmap().getRowBytes() * curImageView.getBitmap().getHeight();
						Log.i("AWSENDER", "PlayContentOfCurrentPageThread::" + " mImageBuffer capacity = " + mImageBuffer.capacity() + " number of curImageView.getBitmap() = " + num_byts + " bpp = " + bitmapBpp);

						// Grows the buffer to the exact bitmap size when needed; it never shrinks.
						if (mImageBuffer.capacity() < num_byts) {
							mImageBuffer.clear();
							mImageBuffer = null;
							System.gc();
							mImageBuffer = ByteBuffer.allocate(num_byts);
						}

						// A close during the preparation abandons the frame; the finally still
						// unlocks.
						if (run == false) {
							return;
						}

						// clear resets the position to zero so copyPixelsToBuffer writes from the
						// start.
						mImageBuffer.clear();
						mImageBuffer.rewind();

						// Copy the current image.
						if (action == SEND_ORIGINAL_IMAGE_ONLY) {
							Log.i("AWSENDER", "PlayContentOfCurrentPageThread::SEND_ORIGINAL_IMAGE_ONLY byte count = " + curImageView.getBitmap().getByteCount() + " Density = " + curImageView.getBitmap().getDensity() + " height = " + curImageView.getBitmap().getHeight());
							curImageView.getBitmap().copyPixelsToBuffer(mImageBuffer);

							// Add annotation data on the current image.
						} else if (action == SEND_ORIGINAL_IMAGE_WITH_ANNOTATION) {
							Log.i("AWSENDER", "PlayContentOfCurrentPageThread::SEND_ORIGINAL_IMAGE_WITH_ANNOTATION");

							// A positive translation means the image is inset in the view, so the
							// drawing is cropped to the image area.
							boolean isCrop = false;
							if (transX > 0 || transY > 0) {
								isCrop = true;
							}
							// Renders the painting view over the visible source rectangle,
							// overlays it at the crop offset and copies the result; both temporary
							// bitmaps are recycled once their pixels are in the buffer.
							Bitmap cachDrawingBitmap = viewModule.loadBitmapFromView(mPaintingView, drawableWidth, drawableHeight, (int) sourceLeft, (int) sourceTop, (int) sourceWidth, (int) sourceHeight, isCrop);
							Bitmap bitmap = viewModule.overlay(curImageView.getBitmap(), cachDrawingBitmap, sourceImageX, sourceImageY);
							bitmap.copyPixelsToBuffer(mImageBuffer);
							bitmap.recycle();
							cachDrawingBitmap.recycle();
						}

						// When zoomed, move the visible block to the start of the buffer
						if (basicScale != scale) {
							ImageUtilJni.moveImageBlockToStartingPoint(mImageBuffer.array(), curImageView.getBitmap().getWidth(), curImageView.getBitmap().getHeight(), sourceImageY, sourceImageX, sourceImageY + drawableHeight - 1, sourceImageX + drawableWidth - 1, bitmapBpp);
						} else {
							// swap bytes
							if (bitmapBpp == 32 ) {
								ImageUtilJni.BGRAtoRGBA(mImageBuffer.array(), drawableWidth, drawableHeight);
							}
						}

						if (run == false) {
							return;
						}

						// Sends the cropped size, not the full bitmap size.
						startPlayImageBuffer(mImageBuffer, drawableWidth, drawableHeight, bitmapBpp, mWaitingCursor, mBSMessage, getSplit());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					sSendImagelock.unlock();
				}
			}

		}
	};

	/**
	 * Tab buttons send display commands over Uart; draw buttons drive annotation. Every click then
	 * goes to runHeaderTabItemProcess, which ignores ids other than the three tabs.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_play:
			Uart.getInstance().sendHideOffCommand();
			Uart.getInstance().receiveCommand(0);
			Uart.getInstance().sendFreezeOffCommand();
			break;
		case R.id.tab_pause:
			Uart.getInstance().sendFreezeOnCommand();
			break;
		case R.id.tab_stop:
			Uart.getInstance().sendHideOnCommand();
			break;
		case R.id.btn_draw_edit:
			runDrawEditProcess((ImageButton) v);
			break;
		case R.id.btn_draw_color:
			runChangeColorsProcess();
			break;
		case R.id.btn_draw_eraser:
			runEraserProcess();
			break;
		// Closing drops the drawing and erases it, which also schedules a resend of the page.
		case R.id.btn_draw_close:
			finishDrawEditProcess();
			runEraserProcess();
			break;
		}

		runHeaderTabItemProcess((ImageButton) v);
	}

	private PaintingView mPaintingView;
	private int mColorIndex;
	private int[] mColorsArray;
	LinearLayout mSelectorFrameDrawTool;
	private Annotation mAnnotation; 
	protected ImageButton mDrawEditButton;
	protected ImageButton mTabPlayButton;
	protected ImageButton mTabPauseButton;
	protected ImageButton mTabStopButton;
	protected ViewFlipper mViewDrawAnnotation;

	/**
	 * Toggles the edit button and attaches the shared painting view to DrawingLayout with a fresh
	 * ARGB_4444 bitmap the size of the main gallery.
	 */
	private void runDrawEditProcess(ImageButton v) {
		v.setSelected(!(v.isSelected()));

		PaintingView mPaintView = PaintingView.getInstance(getActivity());
		Bitmap mBitmap = Bitmap.createBitmap(m_photoViewerGallery.getWidth(), m_photoViewerGallery.getHeight(), Bitmap.Config.ARGB_4444);
		mPaintView.setBitmap(mBitmap);
		DrawingLayout.addView(mPaintView);

		mSelectorFrameDrawTool.setSelected(true);
	} 

	/**
	 * Frees the drawing bitmap and detaches every view from DrawingLayout.
	 */
	private void finishDrawEditProcess() {
		PaintingView.getInstance(getActivity()).recycleBitmap();

		mSelectorFrameDrawTool.setSelected(false);
		DrawingLayout.removeAllViews();
	}

	/**
	 * Erases all strokes and schedules a resend so the display drops the annotation.
	 */
	private void runEraserProcess() {
		PaintingView.getInstance(getActivity()).eraserAll();
		sendImageBufferUsingCountDownTimer(false, false, getSplit());
	}

	/**
	 * Cycles through the synced colours and wraps at the end: with three colours the index goes 0,
	 * 1, 2, 0.
	 */
	private void runChangeColorsProcess() {
		mColorIndex++;
		if(mColorIndex == mColorsArray.length ) {
			mColorIndex = 0;
		}
		mAnnotation.changeUiColors(mColorsArray[mColorIndex]);
		PaintingView.getInstance(getActivity()).changePenColor(mColorsArray[mColorIndex]);
		PaintingView.getInstance(getActivity()).pencil();
	}

	/**
	 * Maps a tab id to its index, or -1 for any other id; a tab toggles its selected state and
	 * reports the new state with its index.
	 */
	private void runHeaderTabItemProcess(ImageButton btn) {
		int number = -1;
		switch(btn.getId()) {
		case R.id.tab_play:
			number = HEADER_TAB_PLAY;
			break;
		case R.id.tab_pause:
			number = HEADER_TAB_PAUSE;
			break;
		case R.id.tab_stop:
			number = HEADER_TAB_STOP;
			break;
		}
		if (number > -1) {	
			btn.setSelected(!(btn.isSelected()));
			if (mHeaderTabListener != null) {
				mHeaderTabListener.onItemSelected(btn, btn.isSelected(), number);
			}
		}
	}

	/**
	 * Queries device capabilities off the UI thread into m_DeviceCap, recording a 24-bit display
	 * as 32-bit. On failure it posts a dialog to the UI thread, but only while the fragment still
	 * has an activity.
	 */
	private void createWPSConnection() {
		new Thread() {
			public void run() {
				try {
					mWPSClientAdapter.m_CmdClient.GetDeviceCap(m_DeviceCap);

					if (m_DeviceCap.CUR_DISP_ACTUAL_BPP == 24) {
						m_DeviceCap.CUR_DISP_ACTUAL_BPP = 32;
					}
				} catch (WPSException e) {
					Log.e("AWSENDER", "ViewerFragment::onCreate GetDeviceCap" + e.toString());

					final Activity activity = getActivity();
					if (activity == null) {
						return;
					}
					// Dialogs have to be shown on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(activity).setMessage(R.string.STR_IDX_DEV_DISCONNECTED)
							.setPositiveButton(getString(R.string.MSG_ID002), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						}
					});
				}
			};
		}.start();
	}

	/**
	 * Runs initThreadFunction, which does nothing in this class.
	 */
	class InitViewerThread extends Thread {

		public void InitViewerThread() {
		}

		public void run() {
			initThreadFunction();
		}
	}

	public void initThreadFunction() {

	}

	/**
	 * Pads the page number to four digits: "7" gives "page-0007.jpg", "123" gives "page-0123.jpg",
	 * and "12345" or "" gets no padding, giving "page-12345.jpg" or "page-.jpg".
	 */
	protected String formatName(String str) {
		String result = null;

		int num = str.length();

		if (num == 1) {
			result = "page-000" + str + ".jpg";
		} else if (num == 2) {
			result = "page-00" + str + ".jpg";
		} else if (num == 3) {
			result = "page-0" + str + ".jpg";
		} else {
			result = "page-" + str + ".jpg";
		}
		return result;
	}

	/**
	 * Posts the reload to the UI thread; without an activity the NullPointerException is caught
	 * and logged as a warning.
	 */
	protected void thumbGalleryRefresh() {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_thumbPhotoAdapter != null) {
						Log.i("AWSENDER", "thumbGalleryRefresh");
						m_thumbPhotoAdapter.startToLoadImage();
						m_thumbPhotoAdapter.notifyDataSetChanged();
					}
				}

			});
		} catch (NullPointerException e) {
			Log.w("AWSENDER", "ViewerFragment::thumbGalleryRefresh " + e);
		} catch (Exception e) {
			Log.e("AWSENDER", "ViewerFragment::thumbGalleryRefresh " + e);
		}
	}

	/**
	 * Gives the adapter the current gallery size before loading; reset first clears the cached
	 * images so they reload at that size.
	 */
	public void photoViewerGalleryRefresh(boolean reset) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_photoViewerAdapter != null) {

						m_photoViewerAdapter.setGalleryWidthAndHeight(m_photoViewerGallery.getWidth(), m_photoViewerGallery.getHeight());

						if (reset == true) {
							m_photoViewerAdapter.imageLoader.clearCache();
						}

						m_photoViewerAdapter.startToLoadImage();
						m_photoViewerAdapter.notifyDataSetChanged();
					}

				}
			});
		} catch (NullPointerException e) {
			Log.w("AWSENDER", "ViewerFragment::photoViewerGalleryRefresh " + e);
		} catch (Exception e) {
			Log.e("AWSENDER", "ViewerFragment::photoViewerGalleryRefresh " + e);
		}
	}

	/**
	 * Releases both adapters and their loaders, detaches views and the layout listener, stops the
	 * sender thread and drops the pixel buffer; any exception is logged and the parent release
	 * still runs.
	 */
	protected void releaseViewer() {
		try {
			m_thumbPhotoAdapter.release();
			m_photoViewerAdapter.release();
			releaseAllPhoto();

			if (mThumbGalleryLayout != null) {
				mThumbGalleryLayout.removeAllViews();
			}

			if (zoomgalleryLayout != null) {
				zoomgalleryLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}

			if (viewerLayout != null) {
				viewerLayout.removeAllViews();
			}

			if (mPlayContentThread != null) {
				mPlayContentThread.close();
			}

			if (mImageBuffer != null) {
				mImageBuffer.clear();
			}
			mImageBuffer = null;

			System.gc();

		} catch (Exception e) {
			Log.e("AWSENDER", "GalleryViewer " + e);
		}

		super.releaseViewer();
	}

	/**
	 * For each adapter, loading is stopped before its cache is cleared and its loader released.
	 */
	public void releaseAllPhoto() {
		if (m_photoViewerAdapter != null) {
			m_photoViewerAdapter.stopToLoadImage();
			m_photoViewerAdapter.imageLoader.clearCache();
			m_photoViewerAdapter.imageLoader.release();
		}

		if (m_thumbPhotoAdapter != null) {
			m_thumbPhotoAdapter.stopToLoadImage();
			m_thumbPhotoAdapter.imageLoader.clearCache();
			m_thumbPhotoAdapter.imageLoader.release();
		}

		System.gc();

	}

	protected void hideThumbnailLayout() {
		mThumbGalleryLayout.setVisibility(View.GONE);
	}

	protected void showThumbnailLayout() {
		mThumbGalleryLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the gallery's photo list; returns false here and is called from onGlobalLayout
	 * whenever the size changes.
	 */
	protected boolean CreatePhotoList() throws Exception {
		return false;
	}

	public void onThumbItemSelected(int position) {
		// Do nothing.
	}

	/**
	 * Keeps the thumbnail strip and adapter in step with the main gallery and schedules a file
	 * send. The document viewer picks the page file by position; other viewers send the same file
	 * whatever the position.
	 */
	public void onPhotoItemSelected(int position) {
		Log.d("AWSENDER", "GalleryViewerFgrament::onPhotoItemSelected()");
		if (m_photoViewerAdapter != null) {
			m_photoViewerAdapter.setCurrentSelectedItem(position);
		}

		if (m_thumbPhotoGallery != null) {
			m_thumbPhotoGallery.setSelection(position);
		}

		if (mPlayContentThread != null) {
			mCountDownGestureSendImageTimer.cancel();

			String filePath = "";
			if (this instanceof DocViewerFragment) {
				filePath = Global.OfficePlayFolder + formatName("" + position);
			} else {
				filePath = m_folderName + m_curFileName;
			}
			sendImageFileUsingCountDownTimer(false, false, filePath, getSplit());
		}

		m_nPlayingPhotoIdx = position;
	}

	/**
	 * Rotates the current page, then clears the cache so the rotated image is decoded again.
	 */
	public void rotateCurrentImageView(int degree) {
		if (m_photoViewerAdapter != null) {
			m_photoViewerAdapter.setImageRotate(m_nPlayingPhotoIdx, degree);
			m_photoViewerAdapter.imageLoader.clearCache();
			m_photoViewerAdapter.startToLoadImage();
			m_photoViewerAdapter.notifyDataSetChanged();
		}
	}

	public PhotoAdapter getPhotoAdapter() {
		return m_photoViewerAdapter;
	}

	/**
	 * Logs and rethrows when the file cannot be opened; the stream is closed in every case, and
	 * the result is null if BitmapFactory cannot decode the data.
	 */
	protected Bitmap decodeJpgStream(String filenm, BitmapFactory.Options opts) throws FileNotFoundException {
		File srcFile = new File(filenm);
		Bitmap bmp = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(srcFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("AWSENDER", "the file doesn't exists file = " + srcFile.getPath());
			throw e;
		}
		try {
			bmp = BitmapFactory.decodeStream(fis, null, opts);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bmp;
	}

	@Override
	public void onGlobalLayout() {
		FragmentManager fragmentManager = getFragmentManager();
		// Without a FragmentManager the fragment is detached, so no resize or reload is done.
		if (fragmentManager != null) {
			// Check to see if the layout width and height changed since last time.
			// If that occurs, the gallery height and width have to be resized.
			if (m_photoViewerGallery.getGalleryWidth() != zoomgalleryLayout.getWidth() ||
					m_photoViewerGallery.getGalleryHeight() != zoomgalleryLayout.getHeight()) {
				// Resizes to 16:10 first, records the new size, rebuilds the list and refreshes
				// the main gallery 500 ms later.
				KeepZoomImageGalleryRatio1610();
				galleryWidth =  zoomgalleryLayout.getWidth();
				galleryHeight = zoomgalleryLayout.getHeight();
				try {
					CreatePhotoList();
					m_timerToRefershGallery.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onGlobalLayout();
	}

	/**
	 * Keeps the width and sets the height to width/1.6: a 1280x720 layout has ratio 1.78, so its
	 * height becomes 800; 1280x800 divides to exactly 1.6f and is left alone.
	 */
	private void KeepZoomImageGalleryRatio1610() {
		Log.i("AWSENDER", "GalleryViewerFragment::KeepZoomImageGalleryRatio1610 width = " + zoomgalleryLayout.getWidth() + " height = " + zoomgalleryLayout.getHeight());
		float galleryRatio = zoomgalleryLayout.getWidth() / (float) zoomgalleryLayout.getHeight();
		float correctRatio = 1.6f;
		if (galleryRatio != correctRatio) {
			int width = zoomgalleryLayout.getWidth();
			int height = (int) (width / correctRatio);
			changeViewSize(zoomgalleryLayout, width, height);
		}

	}

	/**
	 * A zero width or height leaves the layout untouched.
	 */
	private void changeViewSize(View v, int width, int height) {
		if (width * height != 0) {
			ViewGroup.LayoutParams lparams = v.getLayoutParams();
			lparams.width = width;
			lparams.height = height;
			v.setLayoutParams(lparams);
		}
	}

	/**
	 * Converts the view's zoom state into a crop rectangle in image pixels. Example: a 1000x625
	 * image at scale 2 is 2000x1250; if the visible source is 1280x800 and the translation is
	 * (-500, -200), drawableWidth = 1000*1280/2000 = 640, sourceImageX = 500/2000*1000 = 250,
	 * drawableHeight = 640/1.6 = 400 and sourceImageY = 200/1250*625 = 100.
	 */
	private synchronized void calculatePositionWidthHeight(ZoomImageView curImageView) {
		Log.i("AWSENDER", "GalleryViewerFragment::calculatePositionWidthHeight");
		basicScale = curImageView.getBasedScaleRate();
		transX = curImageView.getTranslateX();
		transY = curImageView.getTranslateY();
		scale = curImageView.getScale();
		sourceLeft = curImageView.getStartDrawableWithRespectToImageViewX();
		sourceTop = curImageView.getStartDrawableWithToRespectToImageViewY();
		sourceWidth = curImageView.getDrawableToPixelWidth();
		sourceHeight = curImageView.getDrawableToPixelHeight();
		currentImageWidth = (int) (curImageView.getImageWidth() * scale);
		currentImageHeight = (int) (curImageView.getImageHeight() * scale);

		float tempWidthRatio = sourceWidth / currentImageWidth;

		// No negative shift and a scaled width that fits the view means the whole image width is
		// visible, starting at column 0.
		if (!(transX < 0) && currentImageWidth <= curImageView.getWidth()) {
			drawableWidth = curImageView.getImageWidth();
			sourceImageX = 0;
		} else {
			drawableWidth = (int) (curImageView.getImageWidth() * tempWidthRatio);
			sourceImageX = (int) (((float) Math.abs(transX) / (float) currentImageWidth) * ((float) curImageView.getImageWidth()));
		}

		// The height is derived from the width and the aspect ratio of the visible rectangle, so
		// the crop keeps that aspect.
		float tempHeightRatio = sourceWidth / sourceHeight;
		if (!(transY < 0) && currentImageHeight <= curImageView.getHeight()) {
			drawableHeight = curImageView.getImageHeight();
			sourceImageY = 0;
		} else {
			drawableHeight = (int) (drawableWidth / tempHeightRatio);
			sourceImageY = (int) (((float) Math.abs(transY) / (float) currentImageHeight) * ((float) curImageView.getImageHeight()));
		}
	}

	/**
	 * Each finished stroke schedules a delayed resend, so the display gets the annotated page.
	 */
	@Override
	public void onAnnotationDone() {
		sendImageBufferUsingCountDownTimer(false, false, getSplit());
	}
}
