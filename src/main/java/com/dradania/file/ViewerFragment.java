/*
 * Drives image playback on a remote display device through a WPS client adapter, and reports when
 * on-screen annotation ends. onActivityCreated fetches the adapter, resets its resolution limits,
 * stops any playback already running and builds a 500 ms annotation timer. onCreateView hooks the
 * painting view's touch events to the annotation callback. Each play or stop method first checks
 * that the adapter is connected, may show a progress dialog on the UI thread, and then does the
 * adapter work on a new thread; startPlayImage and stopPlayImage serialize that work on one static
 * lock. WPS failures from those threads go to WPSExceptionProcess, which shows a short alert
 * through a Handler.
 */
package com.dradania.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telverel.wifidocutil.PaletteConfig;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;
import com.dradania.cassist.Global;
import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.UIUtils;
import com.dradania.cassist.WPSClientAdapter;
import com.dradania.paint.IPaintingView;
import com.dradania.paint.PaintingView;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.casio.cassist.R;

/**
 * Acts as a global layout listener that keeps curViewerLayoutWidth and curViewerLayoutHeight in
 * step with the playing view; releaseViewer detaches it. Many fields are static and so are shared
 * by every instance in the process.
 */
public class ViewerFragment extends Fragment implements
		ViewTreeObserver.OnGlobalLayoutListener {	

	ImageButton btn_palette_black = null;
	ImageButton btn_palette_blue = null;
	ImageButton btn_palette_clear = null;
	ImageButton btn_palette_eraser = null;
	ImageButton btn_palette_exit = null;
	ImageButton btn_palette_green = null;
	ImageButton btn_palette_indigo = null;
	ImageButton btn_palette_purple = null;
	
	ImageButton btn_palette_pencil = null;
	ImageButton btn_palette_pencil_1 = null;
	ImageButton btn_palette_highlighter = null;
	ImageButton btn_palette_highlighter_1 = null;	
	ImageButton btn_palette_red = null;
	ImageButton btn_palette_save = null;
	ImageButton btn_palette_size = null;
	ImageButton btn_palette_size_1 = null;
	ImageButton btn_palette_size_2 = null;
	ImageButton btn_palette_size_3 = null;
	ImageButton btn_palette_white = null;
	ImageButton btn_palette_yellow = null;
	ImageButton btn_palette_hide = null;
	
	ViewFlipper mViewFlipper;
	
	/**
	 * Dismissed in releaseViewer's finally block, so it closes even if detaching the views throws.
	 */
	public ProgressDialog m_pd = null; // for show load image

    /**
     * Static drawing state is shared by every ViewerFragment instance and outlives any single one.
     */
    public static PaintingView myPaintingView = null; 
    public static int penOrEraserOrHighlighter = PaletteConfig.PEN; // default draw pen
    public static int strokeSize = 1;
    
    /**
     * Reassigned from m_Settings in each onActivityCreated; because it is static, the editor of
     * the most recently created fragment wins.
     */
    public static SharedPreferences.Editor editor = null;
    
	/**
	 * Default bits per pixel; startPlayImageBuffer takes its own bpp argument and does not read
	 * this.
	 */
	public int m_BitmapBpp = 16; 
	
	/**
	 * Last size seen by onGlobalLayout; onActivityCreated resets both to 0, so the next layout
	 * pass counts as a change.
	 */
	public int curViewerLayoutWidth = 0;  	 // viewer width
	public int curViewerLayoutHeight = 0; 	 // viewer height
	
	/**
	 * Shared by startPlayImage and stopPlayImage; each assigns it on the UI thread and dismisses
	 * it from its worker thread.
	 */
	public ProgressDialog pd = null;
	
	 /**
	  * Buffer and file playback keep separate dialogs, so the worker of one does not dismiss the
	  * other's dialog.
	  */
	 private ProgressDialog mPlayImageBufferPD = null;  
	 private ProgressDialog mPlayImageFilePD = null;
	 
	 protected ImageButton maxPaletteButton =null;

	 /**
	  * Static lock that serializes the adapter calls of startPlayImage and stopPlayImage across
	  * all instances. It stays held while those workers run, including the one-second wait in
	  * WPSExceptionProcess.
	  */
	 private final static ReentrantLock lock = new ReentrantLock();
	 /**
	  * Bound to lock, so by the Condition contract any thread that awaits or signals it must hold
	  * lock first.
	  */
	 public static Condition mDrawCond = lock.newCondition();	 
	 
	 protected int color =  PaletteConfig.COLOR_RED_NUM;

	 protected View view  = null;
	 protected View paletteView;
	 
	 /**
	  * Current split setting, static so it survives fragment recreation; onActivityCreated
	  * replaces 0 with 0x80, and the play methods overwrite it with their split argument.
	  */
	 protected static byte sPucSplit = (byte)0x80;
	 
	 protected int m_preOrientation = -1;
	 
	 public static LinearLayout DrawingLayout = null;
	 
	 /**
	  * WPSExceptionProcess prepares mBuilder on the calling thread; MyHandler turns it into
	  * mAlertDialog on the handler's thread.
	  */
	 private AlertDialog.Builder mBuilder = null;
	 private AlertDialog mAlertDialog = null;

	 /**
	  * Creates and shows the dialog from mBuilder whatever the message holds; does nothing while
	  * no builder has been prepared.
	  */
	 class MyHandler extends Handler  {
		  @Override
		  public void handleMessage(Message msg) {
			  if(mBuilder!=null) {
				  mAlertDialog = mBuilder.create();
				  mAlertDialog.show();
			  }
		  }
	}
	 
	/**
	 * Created during instance construction, so it handles messages on the looper of the thread
	 * that built the fragment.
	 */
	private MyHandler mHandler = new MyHandler();
	
	public interface OnDeatailFragmentCallback{
		boolean onViewerClick();	
	}
	
	/**
	 * Invoked when a stroke ends on touch up and when the annotation timer finishes.
	 */
	public interface OnAnnotationDone {
		void onAnnotationDone();
	}
	 
	 public OnDeatailFragmentCallback mDeatailFragmentCallback = null;
	 
	 public SharedPreferences m_Settings = null;
	 
	 protected WPSClientAdapter mWPSClientAdapter ;

	/**
	 * Last browser-slide state requested by openORCloseBS; the toast Runnable reads it later on
	 * the UI thread.
	 */
	private boolean mIsBSStatus = false;
	protected boolean mAutoPlayAfterLogin = false;
	private OnAnnotationDone mOnAnnotationDone = null;

	CountDownTimer mAnnotationCountDownTimer = null;
	 
	private BitmapUtil mBitmapUtil=null;
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		
		// Fetches the adapter only when none is set, so one assigned earlier is kept.
		if(mWPSClientAdapter==null)
			mWPSClientAdapter= MOWPSClient.getInstance(getActivity()); ;
				
		curViewerLayoutWidth = 0;  
		curViewerLayoutHeight = 0; 
		
		if (mWPSClientAdapter != null){
			mWPSClientAdapter.SetResLimit(0, 0, 0, 0);
		}

		m_Settings = getActivity().getSharedPreferences("WiFiDoc-Pref", Activity.MODE_PRIVATE);
		
		editor = m_Settings.edit();
				
		if(sPucSplit ==0 )
			sPucSplit = (byte)0x80;
		
		// A fragment created while the device is already playing stops that playback first,
		// without a progress dialog.
		if (mWPSClientAdapter != null && mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED)
		{
			if ((mWPSClientAdapter.GetStatus() == WPSClient.STATUS.STATUS_PLAY_IMAGE))
			{
				stopPlayImage(false);
			}
		}		
		
		// One-shot 500 ms timer; the interval equals the duration, so onTick has no work. onFinish
		// reports annotation done when a listener is set.
		mAnnotationCountDownTimer = new CountDownTimer(500, 500) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				//nothing
			}
			
			@Override
			public void onFinish() {
				if (mOnAnnotationDone != null) {
					mOnAnnotationDone.onAnnotationDone();
				}				
			}
		};			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("AWSENDER","ViewerFragment::onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Log.i("AWSENDER","ViewerFragment::onHiddenChanged hidden = "+hidden );
		super.onHiddenChanged(hidden);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Looks up DrawingLayout inside the existing view field, which this method also returns;
		// no layout is inflated here.
		DrawingLayout = (LinearLayout) view
				.findViewById(R.id.DrawingLayout); // drawing layout & other
													// appstage layout
		
		PaintingView paintView =  PaintingView.getInstance(getActivity());
		// Touch up reports annotation done at once, and touch down cancels the 500 ms timer so it
		// cannot report in the middle of a stroke. Both handlers return false.
		paintView.setOnTouchDownUpListener(new IPaintingView.OnTouchDownOrUpListener() {
			
			@Override
			public boolean onTouchUp() {
				if (mOnAnnotationDone != null) {
					mOnAnnotationDone.onAnnotationDone();
				}
				return false;
			}
			
			@Override
			public boolean onTouchDown() {
				mAnnotationCountDownTimer.cancel();
				return false;
			}
		});	
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onAttach(Activity activity) {	
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {		
		// Saves the current split under "split"; the static field itself already persists for the
		// life of the process.
		outState.putByte("split", sPucSplit);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected void releaseViewer() {
		try {
			// DrawingLayout is static, so clearing and nulling it here affects every instance.
			if(DrawingLayout != null)
				DrawingLayout.removeAllViews();
			DrawingLayout = null;

			if(getPlayingView()!=null) 
				getPlayingView().getViewTreeObserver().removeGlobalOnLayoutListener(this);			
		}catch (Exception e) {
			e.printStackTrace();
			Log.w("AWSENDER", "ViewerFragment::releaseViewer() " + e);
		}finally {
			if (m_pd != null) {
				m_pd.dismiss();
			}
		}				
	}
	
	public void setOnAnnotationDoneListener(OnAnnotationDone listener) {
		mOnAnnotationDone = listener;
	}

	/**
	 * bShow sets mIsBSStatus, which picks the message sent, and decides whether a toast is shown.
	 * Returns false only on WPSException; any other exception reaches the caller.
	 */
	private boolean openORCloseBS(final boolean bShow){  //success, return true
		
		// 128-byte buffer that receives the adapter's reply; its content is not read here.
		ByteBuffer bbMessageBuf = ByteBuffer.allocate(128);
		mIsBSStatus = bShow;
		try {
			String strSendMessage;
			if (mIsBSStatus){
				strSendMessage = "BS_ENABLE";
			}else{
				strSendMessage = "BS_DISABLE";
			}

			byte[] SendBuf = strSendMessage.getBytes();
			// Sends the message text as bytes with command code 16777217; a WPSException skips the
			// toast and makes the method return false.
			mWPSClientAdapter.ForwardMessage(16777217, SendBuf.length, SendBuf, bbMessageBuf);
			// bShow true means mIsBSStatus was set true above, so the OFF branch runs only if
			// another call changes the field before the Runnable runs. The toast is posted because
			// this method is also called from worker threads.
			if (bShow) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getString(R.string.app_name);
						if(mIsBSStatus ==true){
							Toast.makeText(getActivity(),
									getString(R.string.STR_IDX_BROWSERSLIDE_ON), Toast.LENGTH_LONG)
									.show();
						}else{							
							Toast.makeText(getActivity(),
									getString(R.string.STR_IDX_BROWSERSLIDE_OFF), Toast.LENGTH_LONG)
									.show();
						}						
					}
				});
			}
			
			return true;
			
		} catch (WPSException e) {
			Log.e("AWSENDER","ControlBS "+e);
		}
		
		return false;
	}	
	
	/**
	 * Returns true when playback may start: no adapter, a disconnected adapter, device status byte
	 * 0, or the conference-control flag set while the adapter is not itself under conference
	 * control. Any other status, or a WPSException while reading it, gives false.
	 */
	public boolean checkPlayState() {
		boolean rc =false;		
		if(mWPSClientAdapter!=null  && mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED) {
			// Only the first of the two status bytes is checked.
			byte[] DEV_STATUS = new byte[2];
			try {
				mWPSClientAdapter.GetDeviceStatus(DEV_STATUS);
		        Log.e("PERFORMANCE","onCreate Device Status = "+ DEV_STATUS[0] );		        								        
				if (DEV_STATUS[0] == 0)
				{
					rc =true;
				}
				else if (!mWPSClientAdapter.IsConferenceControl() && Global.isCalledByConferenceControl)
				{
					rc =true;
					
				}
				else
				{
					rc =false;
				}
			} catch (WPSException e) {
				e.printStackTrace();
				Log.e("AWSENDER","DocViewer::onCreate GetDeviceStatus Error "+e.toString());
			}
		}else {
			
			rc =true;
		}
		
		return rc;
	}
	
	/**
	 * The synchronized monitor covers only the checks and the thread start; the stop itself runs
	 * later on a worker that holds lock. Nothing happens with no adapter, a disconnected adapter
	 * or one already stopped.
	 */
	public synchronized void stopPlayImage(final boolean bShow){ //right away
		
		if(mWPSClientAdapter!=null && 
				mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED &&
				mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_STOP) {
						
			if (bShow) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd = ProgressDialog.show(getActivity(),
								null, getActivity().getString(
										R.string.STR_IDX_LOADING));
					}
				});
			}

			new Thread() {
				public void run() {
					lock.lock();
					try {		
						mWPSClientAdapter.StopPlayImage();
						// After stopping, NCC is ignored only when conference control invoked the
						// app; otherwise the flag is cleared.
						if (Global.isCalledByConferenceControl)
						{
							if (mWPSClientAdapter != null)
								mWPSClientAdapter.SetIgnoreNCC(true);
						}else{
							mWPSClientAdapter.SetIgnoreNCC(false);
						}
					} catch (WPSException e) {
						// Error handling runs before the finally block, so lock stays held and the
						// dialog stays up through the one-second wait in WPSExceptionProcess.
						WPSExceptionProcess(getActivity(),e,null,null);						
					} finally {
						lock.unlock();
						if (pd != null) {
							pd.dismiss();
						}
					}// End of try
				}// End of run
			}.start();
		}
		return;
	}
	
	/**
	 * Unlike the buffer variant, the caller waits up to 2 s through join; because the method is
	 * synchronized, other synchronized play and stop calls on this fragment wait as well.
	 */
	public synchronized void startPlayImageFile(final String filePath, final boolean bShow,final boolean openBS,final byte splittype){		
		if(mWPSClientAdapter!=null && 
				mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED  ) {
			
			if (bShow) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						mPlayImageFilePD = ProgressDialog.show(getActivity(),
								null, getActivity().getString(
										R.string.STR_IDX_LOADING));
					}
				});
			}
			
			Thread localThread = new Thread();

			Thread startPlayImageThread = new Thread() {
				@Override
				public void run() {
					// The split is stored before sending, so getSplit returns the requested value
					// even if playback then fails.
					sPucSplit = splittype;
					try {
						// The browser-slide message goes out first; its false return is ignored
						// and playback is still attempted.
						openORCloseBS(openBS);
						mWPSClientAdapter.PlayImageFile(filePath,splittype);
						
					} catch (WPSException e) {						
						e.printStackTrace(); 
						WPSExceptionProcess(getActivity(),e,null,null);					
					} catch (Exception e) {						
						e.printStackTrace();
						Log.e("AWSENDER", "startPlayImageFile " + e);
					}
					// Reached after either catch, so the dialog closes both on success and on any
					// Exception.
					if (mPlayImageFilePD != null) {
						mPlayImageFilePD.dismiss();
					}
				}
			};

			startPlayImageThread.start();

			try {
				// If playback takes longer than 2 s, the caller returns while the worker goes on;
				// an interrupt is only logged.
				startPlayImageThread.join(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Returns as soon as the worker starts; buffer, w, h, bpp and split go to the adapter
	 * unchanged.
	 */
	public synchronized void startPlayImageBuffer(final ByteBuffer buffer,final int w,final int h,final int bpp,final  boolean bShow,final boolean openBS,final byte split) {
		if(mWPSClientAdapter!=null && 
				mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED  ){
			Log.i("AWSENDER","ViewerFragment::startPlayImageBuffer split = "+ split+" bpp = "+ bpp);
			if (bShow) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						mPlayImageBufferPD = ProgressDialog.show(getActivity(),
								null, getActivity().getString(
										R.string.STR_IDX_LOADING));
					}
				});
			}
			
			new Thread() {
				@Override
				public void run() {
					try {
						sPucSplit = split;
						openORCloseBS(openBS);
						mWPSClientAdapter.PlayImageBuffer(buffer, w, h, bpp,split);
						
					} catch (WPSException e) {						
						e.printStackTrace(); 
						WPSExceptionProcess(getActivity(),e,null,null);
					} catch (Exception e) {						
						e.printStackTrace();
					} finally {
						if (mPlayImageBufferPD != null) {
							mPlayImageBufferPD.dismiss();
						}
					}
				}
			}.start();
		
		}
	}
		
	// pass Paintview to control begin stroke and drawing 
	public synchronized void startPlayImage(final boolean bShow,final boolean openBS,final  byte split) { // Handle image display 
		Log.i("AWSENDER","ViewerFragment::startPlayImage() split = "+split );
		
		if(mWPSClientAdapter!=null && 
				mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED  ){						
			// Unlike the file and buffer variants, this one sets split and sends the browser-slide
			// message on the calling thread, so a non-WPS exception from openORCloseBS reaches the
			// caller.
			sPucSplit = split;
			openORCloseBS(openBS);
			
			if (bShow) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						pd = ProgressDialog.show(getActivity(),
								null, getActivity().getString(
										R.string.STR_IDX_LOADING));
					}
				});
			}
			
			new Thread() {
				@Override
				public void run() {
					    Log.d("AWSENDER", "ViewerFragment startPlayImage lock");
						// Holds lock for the whole wait and start, so a stopPlayImage issued
						// meanwhile reaches the adapter only afterwards.
						lock.lock();
						try {		
							// wait up to 2 seconds for the playing view to become available
							long curTime = System.currentTimeMillis();
							// Polls every 100 ms and gives up once more than 2000 ms have passed,
							// about 2.1 s at most. getPlayingView returns null in this class, so
							// without an override the loop always runs to its timeout.
							while (getPlayingView() == null)
							{
								TimeUnit.MILLISECONDS.sleep(100);
								if (System.currentTimeMillis()-curTime > 2000)
									break;
							}
							
							if (getPlayingView() != null){
								// Sends the static sPucSplit rather than the split argument, so a
								// setSplit made after the call but before this point changes the
								// value sent.
								mWPSClientAdapter.mopStartPlayImage(getPlayingView(),1, 0,sPucSplit);						
								UIUtils.getScreenLayoutSize(getActivity());
							}else{
								Log.w("AWSENDER", "ViewerFragment::StartPlayImage() viewer is null");
								// stopPlayImage starts its own worker, which blocks on lock until
								// this thread's finally block releases it.
								stopPlayImage(false);
							}
						
						} catch (WPSException e) {
							WPSExceptionProcess(getActivity(),e,null,null);
						} 
						catch (Exception e) {														
							e.printStackTrace();
							Log.w("AWSENDER", "ViewerFragment startPlayImage " + e);
						}finally {
							lock.unlock();
							if (pd != null) {
								pd.dismiss();
							}
						}
				}// End of run

			}.start();
		
		}
	}// End of startPlayImage
		
	/**
	 * Neither this nor pausePlayImage is synchronized or takes lock, and neither shows a dialog;
	 * each only forwards to the adapter on a new thread.
	 */
	public void resumePlayImage() {
		Log.i("AWSENDER","ViewerFragment::resumePlayImage()");		
		if(mWPSClientAdapter!=null && 
				mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED  ){
			new Thread() {
				public void run() {
					try {
						mWPSClientAdapter.ResumePlayImage();						
					} catch (WPSException e) {						
						WPSExceptionProcess(getActivity(),e,null,null);
					} catch (Exception e) {						
						e.printStackTrace();
						Log.e("AWSENDER", "ViewerFragment::resumePlayImage()"+e);
					}
				}// End of run

			}.start();
		}
	}

	public void pausePlayImage(){
		Log.i("AWSENDER","ViewerFragment::pausePlayImage()");
		if(mWPSClientAdapter!=null && 
				mWPSClientAdapter.GetStatus() != WPSClient.STATUS.STATUS_DISCONNECTED  ){
			new Thread() {
				public void run() {
					try {		
						mWPSClientAdapter.PausePlayImage();					
					} catch (WPSException e) {						
						WPSExceptionProcess(getActivity(),e,null,null);
					} catch (Exception e) {						
						e.printStackTrace();
						Log.e("AWSENDER", "ViewerFragment::pausePlayImage()"+e);
					}
				}// End of run

			}.start();
		}
	}
	
	 
	public Bitmap getBitmapFile(String filepath , ByteBuffer mPixelArray) {

		if (mBitmapUtil == null) {
			mBitmapUtil = BitmapUtil.getInstance();
		}
		// Decodes the file through BitmapUtil with the arguments 1280, 720, 0 and null.
		Bitmap btm = mBitmapUtil.bitmapGen(filepath, 1280, 720, 0, null);
				
		// Bytes needed for all pixel rows. For example, a 1280-pixel-wide bitmap at 4 bytes per
		// pixel has 5120 row bytes, and 720 rows give 3,686,400.
		final int num_bytes = btm.getRowBytes() * btm.getHeight();

		// Reuses the given buffer when it can hold every pixel, since copyPixelsToBuffer throws
		// when space runs short.
		if (mPixelArray == null || mPixelArray.capacity() < num_bytes) {
			mPixelArray = ByteBuffer.allocate(num_bytes);
		}
		// clear sets position to 0 and limit to capacity, so the copy starts at the front; rewind
		// resets the position again.
		mPixelArray.clear();
		mPixelArray.rewind();

		btm.copyPixelsToBuffer(mPixelArray);
			
		return btm;
	}
	
	/**
	 * Called from worker threads. Builds the alert on the caller's thread and has mHandler create
	 * and show it. It then sleeps the calling thread for 1 s before dismissing, so the message
	 * shows for about a second and the caller waits that long. Any exception inside is logged and
	 * not rethrown.
	 */
	public void WPSExceptionProcess(final Context context, final WPSException e,final String loginName,final String loginCode) {	
		try {
			Log.e("AWSENDER", "WPSExceptionProcess errorcode = "+e.getErrorCode());
			e.printStackTrace(); 		
			
			if (e.getErrorCode() == -6528316) {
				context.getString(R.string.STR_IDX_CONFERENCE_MODE);
			} else {
				context.getString(R.string.STR_IDX_WIFIDOC_ERROR_PLAYIAMGE);
			}
		    	 
			// mBuilder has to be set before the message is sent, because MyHandler reads it when
			// it handles the message.
			mBuilder = new AlertDialog.Builder(getActivity());
			mBuilder.setMessage(R.string.MSG_ID072).setCancelable(false);
			mHandler.sendEmptyMessage(0);	
			 
			Thread.sleep(1000);
			 
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}	    	
		} catch (Exception e2) {
			Log.w("AWSENDER", "WPSExceptionProcess "+e2);
		}
	}
	
	public void setAutoPlayAfterLogin(boolean v) {
		mAutoPlayAfterLogin = v;
	}
	
	/**
	 * Reads and writes the static value, so the result is shared by every instance.
	 */
	public byte getSplit() {
		return sPucSplit;
	}
	
	public void setSplit(byte nSplit) {
		sPucSplit = nSplit;
	}
	
	/**
	 * Returns null here; releaseViewer and startPlayImage treat null as no view available.
	 */
	public View getPlayingView() {
		return null;
	}

	@Override
	public void onGlobalLayout() {
		// Copies the size only when width or height differs from the stored values; for example, a
		// change from 1280x720 to 720x1280 updates both.
		if(getPlayingView().getWidth() != curViewerLayoutWidth ||curViewerLayoutHeight != getPlayingView().getHeight())
		 {
			curViewerLayoutWidth = getPlayingView().getWidth();  // viewer
			curViewerLayoutHeight = getPlayingView().getHeight();  // viewer
		 }
	}
}
