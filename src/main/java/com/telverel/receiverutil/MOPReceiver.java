/*
 * Connects the native receiver library loaded in the static block to an Android panel, decoders
 * and an AudioTrack through one instance obtained from getInstance. Session events arrive through
 * the MOPCallback methods, update static sender state and pass on to the most recently registered
 * callback. ChangeFrameBuf sizes the virtual screen, then allocates the shared encode_Buffer,
 * colors array and canvas bitmap that the later steps rely on. Each image block is decoded from
 * encode_Buffer into colors under sDrawLock. RenderJpg then copies colors into the shared bitmap
 * under sCopyBitmapLock and queues it on the panel, whose draw listener reads the bitmap under the
 * same lock.
 */
package com.telverel.receiverutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telverel.decoder.AbsDecoder;
import com.telverel.decoder.FFMpegDecoder;
import com.telverel.receiverview.MOPPanel;
import com.telverel.receiverview.PinchSurfaceView;
import com.telverel.rhid.KeyboardKeyCode;
import com.telverel.rhid.RHID;
import com.telverel.util.LicenseTypeTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives MOPCallback events, RHID input from the panel and surface callbacks; the one instance
 * is kept in the static mReceiver field.
 */
public class MOPReceiver implements MOPCallback,RHID.RHIDListener,SurfaceHolder.Callback{
	/**
	 * Number of rendered frames between FPS log lines in RenderJpg when debug is on.
	 */
	public static final int FRAME_NUMBER_TO_CALCULATE =30;
	/**
	 * Callbacks in order of registration. Forwarded events go only to the last entry, except
	 * ChangeFrameBufEx, which walks backwards from it.
	 */
	private ArrayList<MOPCallback> mMopCallbackList = new ArrayList<MOPCallback>();
	/**
	 * When set, DecodeJpg and RenderJpg hand every block to this callback and skip the built-in
	 * decoders and bitmap copy.
	 */
	public MOPDecodeRenderCallback m_MOPDecodeRenderCallback = null;
	public MOPPanel m_Panel = null;
	public Context m_Context;

	private long lastDrawTick = System.currentTimeMillis();
	private long lastDrawTickForDecode = System.currentTimeMillis();
	private int FrameCount = 0;
	private int FrameCountForDecode = 0;
	public native int GetProjectionSize(int[] w, int []h);
	public native int IsAnyonePlayImage();
	private Paint myPaint = new Paint();
	public static ReentrantLock sDrawBitmapLock = new ReentrantLock();
	/**
	 * Guards the shared bitmap. It is held while RenderJpg writes pixels, while
	 * createReceiverMemory replaces the bitmap and while the panel's draw listener draws it.
	 */
	public static ReentrantLock sCopyBitmapLock = new ReentrantLock();
	/**
	 * Taken by both DecodeJpg and RenderJpg, so colors is not refilled by one block while it is
	 * being copied for another.
	 */
	public static ReentrantLock sDrawLock = new ReentrantLock();
	public static Condition sDrawCond = sDrawLock.newCondition();
	public AudioTrack mAudioTrack = null;
	private int mScreenColorDepth = 32;
	/**
	 * Pending panel move from setSwitchBitmapParameter, stored as fractions of the full block
	 * size; -1 means nothing is pending.
	 */
	float mTransferX = -1;
	float mTransferY = -1;
	float mSwitchRate = -1;
	private OnGetFirstIBListener mGetFirstIBListener = null;
	private OnBeforeInitMediaCodecListener mBeforeInitMediaCodecListener = null;
	/**
	 * Codec of the current stream, updated by ChangeFrameBuf.
	 */
	private int mCompType = Define.Codec.CODEC_JPEG;
	BitmapFactory.Options opt = null;
	private String mReceiverName = "";
	private boolean mUsingPhysicalScreenSizeAsResolution = false;
	/**
	 * Set when a frame buffer changes or playback starts. The next block DecodeJpg handles records
	 * its size as the full size, and then the flag is cleared.
	 */
	private boolean mFirstTimeToGetIB = false;
	private boolean mIsAudioPause = false;
	private boolean mDebug = false;
	private boolean mIsSupportMediaCodec = false;
	private boolean mWaitForSurafceView = false;
	ReceiverCapability mReceiverCapability = null;
	/**
	 * Value stored through LicenseTypeTool after a successful registration; isLicense compares the
	 * stored value with it.
	 */
	static private int LICENSED =  8226;
	static private int NOT_LICENSED = 5885;
	public static final int LICENSE_SUCCESS = 0;
	public static final int LICENSE_ERROR_COMMUNICATION = 1;
	public static final int LICENSE_ERROR_NUMBER_REGISTRATION_FULL = 2;
	public static final int LICENSE_ERROR_KEY_FORMAT = 3;
	public static final int LICENSE_ERROR_NETWORK = 4;
	public static final int LICENSE_ERROR_FAIL = 5;
	public static final int LICENSE_NONE = -1;
	private AbsDecoder mDecoder = null; // decoder chosen for the current IB
	private AbsDecoder mJPGDecoder = null; // set JPG / H264 decoder
	private AbsDecoder m264Decoder = null; // set JPG / H264 decoder
	private KeyClient mKeyClient = null;
	private int mLicenseRet = LICENSE_NONE;
	private static final String KEY_CLIENT_PRODUCT_TYPE = "MR";
	private static final String KEY_CLIENT_COMPANY_TYPE = "EM";
	/**
	 * Size of the first block after a frame-buffer change, used to turn switch offsets into
	 * fractions.
	 */
	private int mFullIBWidth = 0;
	private int mFullIBHeight = 0;
	/**
	 * Sender session details stored on login or play start. They are static, so they outlive one
	 * panel and are reapplied to a new panel in setMOPPanel.
	 */
	private static int sCurPoinType = 0;
	private static int sCurSenderKey = 0;
	private static int sCurAppType = 0;
	private static int sCurOsType = 0;;
	/**
	 * Single instance, set by the constructor and not reset anywhere in this class, so
	 * safeFreeReceiver leaves it in place.
	 */
	private static MOPReceiver mReceiver = null;
	/**
	 * Bitmap the panel draws. After createReceiverMemory it is the bitmap of mBitmapHolder1, and
	 * being static it carries over to a panel set later.
	 */
	private static Bitmap canvasBitmap = null;
	/**
	 * Direct buffer that holds one compressed block; its reference is passed to native code by
	 * InitJpgDirectBuffer and it is read by the decoders.
	 */
	public static ByteBuffer encode_Buffer = null;
	/**
	 * Decoded pixels of the current block: 2 bytes per pixel at 16-bit depth, 4 otherwise.
	 */
	public static byte[] colors = null;
	BitmapHolder mBitmapHolder = null;
	/**
	 * Monitor for the wait/notify handshake between register or unRegister and their worker
	 * threads.
	 */
	Object mLock = new Object();
	int mIndex = 0;
	int mCount =0;
	/**
	 * Private, so instances come only from getInstance. It wires the draw listener and RHID input
	 * of the given panel and reuses a canvas bitmap left by an earlier instance. No surface
	 * callback is added here.
	 */
	private MOPReceiver(Context activity_context,MOPPanel _panel){
		m_Context = activity_context;
		m_Panel = _panel;
		mIsAudioPause = false;
		mReceiverCapability = ReceiverCapability.getInstance(activity_context);
		MOPReceiver.mReceiver = this;
		if(m_Panel!=null){
			m_Panel.setOnDrawBitampListener(mOnDrawBitmapListener);
			m_Panel.setRHIDListener(this);
			if(canvasBitmap!=null){
				m_Panel.setCanvasBitmap(canvasBitmap);
			}
		}
		mUsingPhysicalScreenSizeAsResolution =false;
	}
	/**
	 * Starts the native receiver at the actual size from ReceiverCapability, or at the physical
	 * screen size once StopPlayImage has switched that mode on.
	 */
	public void initReceiver(String receiverName,boolean supportMultiTouch,String receiverModelName){
		int width,height;
		if(mUsingPhysicalScreenSizeAsResolution){
			width = mReceiverCapability.getPhysicalScreenWidth();
		}else{
			width= mReceiverCapability.getReceiverActualWidth();
		}
		if(mUsingPhysicalScreenSizeAsResolution){
			height = mReceiverCapability.getPhysicalScreenHeight();
		}else{
			height = mReceiverCapability.getReceiverActualHeight();
		}
		// The same five '0' characters are passed as the license argument on every call.
		char [] license = {'0','0','0','0','0'};
		Init(width,height,receiverName,license,supportMultiTouch,receiverModelName);
	}
	/**
	 * Moves the receiver to a new panel. The old panel's bitmap queue is cleared and its status
	 * copied over, and the stored session input type, OS type and debug flag are applied. The
	 * argument must be non-null, since it is dereferenced.
	 */
	public void setMOPPanel(MOPPanel _panel){
		Log.i(Define.szLog,"MOPReceiver::setMOPPanel");
		if(m_Panel!=null)
		{
			m_Panel.clearBitmapQueue();
			_panel.setMOPStatus(m_Panel.getMOPStatus());
		}
		m_Panel = _panel;
		m_Panel.setOnDrawBitampListener(mOnDrawBitmapListener);
		m_Panel.setRHIDListener(this);
		m_Panel.setInuptType(MOPReceiver.sCurPoinType);
		m_Panel.setCurrentOSType(sCurOsType);
		m_Panel.setDebug(mDebug);
		// Only panels set here get this instance as their surface callback, so surfaceChanged
		// reports sizes for them and not for a panel given only to the constructor.
		m_Panel.getHolder().addCallback(this);
		if(canvasBitmap!=null){
			m_Panel.setCanvasBitmap(canvasBitmap);
		}
	}
	/**
	 * Creates the instance on first call. Later calls ignore both arguments and return the
	 * existing instance.
	 */
	public static MOPReceiver getInstance(Context activity_context,MOPPanel _panel){
		if(mReceiver==null){
			mReceiver = new MOPReceiver(activity_context,_panel);
		}
		return mReceiver;
	}
	/**
	 * Blocks until a worker thread has contacted the key server and registered SN for this device.
	 * It returns one of the LICENSE_ constants, and only LICENSE_SUCCESS stores the license and
	 * sets the native flags. If the wait is interrupted, the current value is returned, possibly
	 * LICENSE_NONE, while the worker keeps running.
	 */
	public synchronized int register(final Context context,final String SN,int deviceID){
		mLicenseRet = LICENSE_NONE;
		LicenseTypeTool.setIdPriority(deviceID);
		final String id =  LicenseTypeTool.getDeviceId(m_Context);
		Thread mThread = new Thread(){
			public void run() {
				synchronized (mLock) {
					try {
						TimeUnit.MILLISECONDS.sleep(100);
						mKeyClient = new KeyClient(KeyClient.getDefaultKeyServerIP() , KeyClient.getDefaultKeyServerPort() ,
								SN ,"" ,id,KeyClient.getDefaultOSType() ,KeyClient.getDefaultRC4Key(),KEY_CLIENT_PRODUCT_TYPE,KEY_CLIENT_COMPANY_TYPE);
						// A nonzero connect result is a communication error, and a failed key
						// check is a key-format error; only after both succeed is Register called.
						if (0 != mKeyClient.startConn()){
							mLicenseRet = LICENSE_ERROR_COMMUNICATION;
						}else{
							if(mKeyClient.verifyKey()){
								int ret = mKeyClient.Register(false);
		
								if (0 == ret){
									LicenseTypeTool.saveResult(context, "SN", SN, "LicenseType", LICENSED);
									mLicenseRet = LICENSE_SUCCESS;
		
									Log.w(Define.szLog, "MOPReceiver::setLicense "
											+ mKeyClient.getMessage());
								}else{
									// 2 maps to a full registration count; 1 and every other
									// nonzero value are a general failure.
									if(ret == 1){
										mLicenseRet = LICENSE_ERROR_FAIL;
									}else if (ret==2) {
										mLicenseRet = LICENSE_ERROR_NUMBER_REGISTRATION_FULL;
									}else {
										mLicenseRet = LICENSE_ERROR_FAIL;
									}
								}
							}else{
								mLicenseRet = LICENSE_ERROR_KEY_FORMAT;
								Log.w(Define.szLog, "MOPReceiver::setLicense Key verify fail.");
							}
		
						}
					} catch (IOException e) {
						// IOException becomes a network error; any other exception becomes a
						// general failure.
						e.printStackTrace();
						mLicenseRet = LICENSE_ERROR_NETWORK;
					} catch (Exception e) {
						e.printStackTrace();
						mLicenseRet = LICENSE_ERROR_FAIL;
					} finally{
						// notify in finally wakes the waiting caller on every outcome, exceptions
						// included.
						mLock.notify();
					}
				}
			}
		};
		// Started while mLock is held, so the worker's notify cannot come before this wait.
		synchronized (mLock) {
			mThread.start();
			try {
				mLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// On success the native flags are set straight away, as isLicense does for a stored
		// license.
		if(mLicenseRet == LICENSE_SUCCESS){
			setSenderFlagBundle(KEY_CLIENT_COMPANY_TYPE);
		}
		return mLicenseRet;
	}
	/**
	 * Mirrors register, but unregisters SN and on success deletes the stored license record. It
	 * does not touch the native flags.
	 */
	public int unRegister(final Context context,final String SN){
		mLicenseRet = LICENSE_NONE;
		final String id =  LicenseTypeTool.getDeviceId(m_Context);
		Thread mThread = new Thread(){
			public void run() {
				synchronized (mLock) {
					try {
						TimeUnit.MILLISECONDS.sleep(100);
						mKeyClient = new KeyClient(KeyClient.getDefaultKeyServerIP() , KeyClient.getDefaultKeyServerPort() ,
								SN ,"" ,id,KeyClient.getDefaultOSType() ,KeyClient.getDefaultRC4Key(),KEY_CLIENT_PRODUCT_TYPE,KEY_CLIENT_COMPANY_TYPE);
						if (0 != mKeyClient.startConn()){
							mLicenseRet = LICENSE_ERROR_COMMUNICATION;
						}else{
							if(mKeyClient.verifyKey()){
								int ret = mKeyClient.unRegister();
								if (0 == ret){
									mLicenseRet = LICENSE_SUCCESS;
									LicenseTypeTool.removeLicenseRecord(context);
									Log.w(Define.szLog, "MOPReceiver::setLicense "
											+ mKeyClient.getMessage());
								}else{
									// Only 1 is mapped here; any other nonzero result leaves
									// LICENSE_NONE as the return value.
									if(ret == 1){
										mLicenseRet = LICENSE_ERROR_FAIL;
									}
								}
							}else{
								mLicenseRet = LICENSE_ERROR_KEY_FORMAT;
								Log.w(Define.szLog, "MOPReceiver::setLicense Key verify fail.");
							}
		
						}
					} catch (IOException e) {
						e.printStackTrace();
						mLicenseRet = LICENSE_ERROR_NETWORK;
					} catch (Exception e) {
						e.printStackTrace();
						mLicenseRet = LICENSE_ERROR_FAIL;
					} finally{
						mLock.notify();
					}
				}
			}
		};
		// Started while mLock is held, so the worker's notify cannot come before this wait.
		synchronized (mLock) {
			mThread.start();
			try {
				mLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return mLicenseRet;
	}
	/**
	 * Reads the stored license type, with 0 when none is stored. A match with LICENSED sets the
	 * native flag bundle; anything else resets it, so the native flags follow what is stored.
	 */
	public boolean isLicense(Context context,int deviceID){
		LicenseTypeTool.setIdPriority(deviceID);
		int  m_LicensedType = LicenseTypeTool.getLicenseType(context,"LicenseType", 0);

		boolean isLicense = false;
		if ( m_LicensedType == LICENSED ) {
			setSenderFlagBundle(KEY_CLIENT_COMPANY_TYPE);
			isLicense = true;
		}else {
			removeAllSenderFlagBundle();
			isLicense = false;
		}
		return isLicense;
	}

	/**
	 * Writes eight '0' flags to the native side.
	 */
	private void removeAllSenderFlagBundle(){
		final char[] defaultFlag = {'0','0','0','0','0','0','0','0'};
			EnLF(defaultFlag);
	}
	/**
	 * Only the KEY_CLIENT_COMPANY_TYPE constant, compared by reference, selects a flag array. Any
	 * other string leaves the native flags unchanged.
	 */
	private void setSenderFlagBundle(String companyType){
		if(companyType == KEY_CLIENT_COMPANY_TYPE){
			final char[] mopflag = {'1','0','0','0','0','1','1','0'}; 
			EnLF(mopflag);
		}

	}
	/**
	 * The mask clears the low four bits, so each side rounds down to a multiple of 16 for values
	 * below 2^24. For example, 1366x768 becomes 1360x768.
	 */
	public void setReceiverActualSize(int width,int height){
		width = width &0xfffff0;
		height = height &0xfffff0;
		SetReceiverActualSize(width,height);
		mReceiverCapability.setActualSize(width,height);
	}
	/**
	 * Sets the virtual screen size on the panel canvas, the native side and ReceiverCapability.
	 * Without demandScaler, the request is first reshaped to the receiver's aspect ratio.
	 */
	public void setReceiverScreenSize(int width,int height,boolean demandScaler){
		Log.i(Define.szLog,"MOPReceiver::setReceiverScreenSize change framebuffer size to width = "+width+" height = "+height);
		int actualWidth,actualHeight;

		if(mUsingPhysicalScreenSizeAsResolution){
			actualWidth = mReceiverCapability.getPhysicalScreenWidth();
		}else{
			actualWidth = mReceiverCapability.getReceiverActualWidth();
		}
		if(mUsingPhysicalScreenSizeAsResolution){
			actualHeight = mReceiverCapability.getPhysicalScreenHeight();
		}else{
			actualHeight = mReceiverCapability.getReceiverActualHeight();
		}
		// With demandScaler true, the requested size is used unchanged, with no masking.
		if(demandScaler==false){
			float screenRate = (float)actualWidth/(float)actualHeight;
			int minActualSize = width*height;
			// Keeps the requested pixel count but reshapes it to the receiver's aspect ratio. For
			// example, actual 1920x1080 (rate 1.778) and a request of 1280x800 (1024000 px) give
			// heightSquared = 576000, height 758, width 1347, and after masking 1344x752.
			int heightSquared = Math.round(minActualSize/screenRate);
			height = (int)Math.sqrt(heightSquared);
			width = (int)(height*screenRate);
			width = width&0xfffff0;
			height = height&0xfffff0;
		}

		// A zero width or height leaves the panel, the native side and the capability untouched.
		if(width*height!=0){
			if(m_Panel!=null){
				m_Panel.setCanvasSize(width,height);
			}
			SetReceiverScreenSize(width,height);
			mReceiverCapability.setCurrentVirtualScreenSize(width,height);
		}
	}
	/**
	 * Stores the JPEG decoder and applies the current debug flag to it; DecodeJpg picks it for
	 * JPEG blocks.
	 */
	public void setJPGDecoder(AbsDecoder decoder){
		Log.i(Define.szLog,"MOPReceiver::setJPGDecoder");
		mJPGDecoder = decoder;
		if(mJPGDecoder!=null){
			mJPGDecoder.setDebug(mDebug);
		}
	}
	public void set264Decoder(AbsDecoder decoder){
		Log.i(Define.szLog,"MOPReceiver::set264Decoder");
		m264Decoder = decoder;
		if(m264Decoder!=null){
			m264Decoder.setDebug(mDebug);
		}
	}
	public void setSupportMediaCodec(boolean isSupported){
		mIsSupportMediaCodec = isSupported;
	}
	/**
	 * Read by initReceiver, setReceiverScreenSize and ChangeFrameBuf to choose the physical screen
	 * size over the actual size. StopPlayImage also turns it on.
	 */
	public void setUsingPhyscialScreenSizeAsActualSize(boolean flag){
		mUsingPhysicalScreenSizeAsResolution =  flag;
	}
	public void setOnGetFirstIBListener(OnGetFirstIBListener listener){
		mGetFirstIBListener = listener;
	}
	public void setOnBeforeInitMediaCodecListener(OnBeforeInitMediaCodecListener listener){
		mBeforeInitMediaCodecListener = listener;
	}
	/**
	 * Removes matching entries, compared by equals, and then appends the callback, so it becomes
	 * the one that receives forwarded events. A null argument is ignored.
	 */
	public void setMOPCallback(MOPCallback _mopCallback){
		Log.i(Define.szLog,"MOPReceiver::setMOPCallback");
		if(_mopCallback!=null)
		{
			for (int i = 0;i<mMopCallbackList.size();i++) {
				if(mMopCallbackList.get(i).equals(_mopCallback)){
					mMopCallbackList.remove(i);
				}
			}
			mMopCallbackList.add(_mopCallback);
		}
	}
	/**
	 * Removes entries equal to the given callback; the next-newest entry then receives forwarded
	 * events.
	 */
	public  void removeMOPCallback(MOPCallback _mopCallback){
		for (int i = 0;i<mMopCallbackList.size();i++) {
			if(mMopCallbackList.get(i).equals(_mopCallback)){
				mMopCallbackList.remove(i);
			}
		}
	}
	public void setDebug(boolean debug){
		mDebug = debug;
		if(mJPGDecoder!=null){
			mJPGDecoder.setDebug(debug);
		}
		if(m264Decoder!=null){
			m264Decoder.setDebug(debug);
		}
		if(m_Panel!=null){
			m_Panel.setDebug(debug);
		}
	}
	/**
	 * Recycles the canvas bitmap, frees the holder's bitmap and drops both pixel buffers. The next
	 * ChangeFrameBuf must reallocate them before any decoding.
	 */
	public void freeFrameBufferMemory(){
		if(canvasBitmap!=null){
			canvasBitmap.recycle();
			canvasBitmap = null;
		}
		if(mBitmapHolder1!=null){
			mBitmapHolder1.freeBitmap();
		}
		if(encode_Buffer!=null){
			encode_Buffer = null;
		}
		if(colors!=null){
			colors = null;
		}
		System.gc();
	}
		/**
		 * Allocates the canvas bitmap, encode_Buffer and colors for the panel's canvas size, and
		 * hands the buffer to native code. It returns false only when allocation runs out of
		 * memory or there is no panel.
		 */
		private boolean createReceiverMemory(){
		boolean ret = false;
		
		if(m_Panel!=null){
			// Detaches the bitmap first, so the panel stops drawing it before it is replaced.
			m_Panel.setCanvasBitmap(null);
			
			Log.i(Define.szLog,"MOPReceiver::createReceiverMemory() ");
			try{
				
				long start = System.currentTimeMillis();
				int timeOut = 3000;
				// Polls every 200 ms while the panel reports drawing status 1, and gives up after
				// 3000 ms and continues anyway.
				while(m_Panel.getDrawingStatus()==1){
					Log.w(Define.szLog,"MOPReceiver::createReceiverMemory() wait for PinchSurfaceView");
					try {
						TimeUnit.MILLISECONDS.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if((System.currentTimeMillis()-start)>=timeOut){
						Log.w(Define.szLog,"MOPReceiver::createReceiverMemory() wait for PinchSurfaceView time out!!!!!");
						break;
					}
				}
				sCopyBitmapLock.lock();
				
				Log.i(Define.szLog,"MOPReceiver::createReceiverMemory() canvas width = "+m_Panel.getCanvasWidth()+" height = "+m_Panel.getCanvasHeight());

				// With a zero canvas side no bitmap is created, and canvasBitmap keeps its old
				// value.
				if(!(m_Panel.getCanvasWidth()==0)&&!(m_Panel.getCanvasHeight()==0)){
					mBitmapHolder1.createBitmap(m_Panel.getCanvasWidth(),
							m_Panel.getCanvasHeight(),
							getColorDepth()==32?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
					canvasBitmap = mBitmapHolder1.getBitmap();
				}
				Log.i(Define.szLog,"MOPReceiver::createReceiverMemory() create bitmap end");

				if(canvasBitmap!=null){
					m_Panel.setCanvasBitmap(canvasBitmap);
				}
				// One third more than the pixel count, in integer arithmetic. For example,
				// 1344x752 is 1010688 pixels, giving 1347584 bytes.
				float encodeBufferSize = m_Panel.getCanvasWidth()*m_Panel.getCanvasHeight()*4/3;
				if(encode_Buffer==null||encodeBufferSize>encode_Buffer.capacity()){
					encode_Buffer = null;
					encode_Buffer = ByteBuffer.allocateDirect((int)encodeBufferSize);	
				}
				int size = m_Panel.getCanvasWidth()*m_Panel.getCanvasHeight();
				float colorSize = size*(getColorDepth()==16?2:4);
				// Buffers only grow: an existing buffer that is big enough is reused. At 32-bit
				// depth, 1344x752 needs 4042752 bytes of colors.
				if(colors==null||colorSize>colors.length){
					colors = null;
					colors = new byte[(int) colorSize];
				}
				InitJpgDirectBuffer(encode_Buffer);
				ret = true;
			}catch(OutOfMemoryError ex){
					Log.e(Define.szLog,ex.toString());
			} finally{
				sCopyBitmapLock.unlock();
			}
		}

		return ret;
	}
	public ReceiverCapability getReceiverCapability(){
		return mReceiverCapability;
	}
	public Bitmap getCanvasBitmap(){
		return canvasBitmap;
	}

	/**
	 * Asks the newest callback to accept the new size. On 0, the size is used as-is with
	 * demandScaler, or else capped by the limited size (or by the actual size when no limit is
	 * set) and reshaped. For example, with no limit, actual 1280x720 and a request of 1920x1080
	 * give 1280x720. Buffers are then reallocated, and 0 is returned whatever the callback says.
	 */
	@Override
	public int ChangeFrameBuf(int width, int height , int comType , boolean demandScaler){
		int ret = -1;
		Log.i(Define.szLog,"MOPReceiver::ChangeFrameBuf width = "+width+" height = "+height+" comType = "+comType+" demandScaler = "+demandScaler);
		mCompType = comType; 
		if(m_Panel!=null){
			m_Panel.clearBitmapQueue();
		}
		int index = mMopCallbackList.size()-1;
		if(index!=-1){
			MOPCallback _mopCallback = mMopCallbackList.get(index);
			ret = _mopCallback.ChangeFrameBuf(width,height,comType,demandScaler);
			if(ret==0){
				int newWidth,newHeight;
				if(demandScaler){
					setReceiverScreenSize(width,height,demandScaler);
				}else{
					if(mReceiverCapability==null){
						mReceiverCapability = ReceiverCapability.getInstance(m_Context);
					}
					// A zero limited area means no limit is configured, so the cap is the actual
					// size, or the physical size when that mode is on.
					if((mReceiverCapability.getReceiverLimitedWidth()*mReceiverCapability.getReceiverLimitedHeight())==0){
						if((width*height)>(mReceiverCapability.getReceiverActualWidth()*mReceiverCapability.getReceiverActualHeight())){
							if(mUsingPhysicalScreenSizeAsResolution){
								newWidth = mReceiverCapability.getPhysicalScreenWidth();
							}else{
								newWidth = mReceiverCapability.getReceiverActualWidth();
							}
							if(mUsingPhysicalScreenSizeAsResolution){
								newHeight = mReceiverCapability.getPhysicalScreenHeight();
							}else{
								newHeight = mReceiverCapability.getReceiverActualHeight();
							}
						}else{
							newWidth = width;
							newHeight = height;
						}
					}else{
						if((width*height)>(mReceiverCapability.getReceiverLimitedWidth()*mReceiverCapability.getReceiverLimitedHeight())){
							newWidth = mReceiverCapability.getReceiverLimitedWidth();
							newHeight = mReceiverCapability.getReceiverLimitedHeight();
						}else{
							newWidth = width;
							newHeight = height;
						}
					}
					setReceiverScreenSize(newWidth,newHeight,demandScaler);
				}
			}else{
				if(m_Panel!=null){
					m_Panel.setCanvasSize(width,height);
				}
			}
		}
		// Runs even when no callback is registered, so the buffers follow the panel's current
		// canvas size.
		createReceiverMemory();
		return 0;
	}
	/**
	 * Marks the next block as the first of a new stream and then offers the change to the
	 * callbacks, newest first. It stops at the first callback that returns nonzero, at a null
	 * entry or at the list's start, and returns 0 in every case.
	 */
	@Override
	public int ChangeFrameBufEx(int width, int height, int comType, int ActualWidth,int ActualHeight, boolean demandScaler,char rotation)
	{
		int ret=-1;
		Log.i(Define.szLog,"MOPReceiver::ChangeFrameBufEx width = "+width+" height = "+height+" ActualWidth = "+ActualWidth+" ActualHeight = "+ActualHeight+" rotation = "+(int)rotation);
		mFirstTimeToGetIB = true;
		int index = mMopCallbackList.size()-1;
		// Walk the callbacks from the newest one while each of them accepts (returns 0).
		for(int i=index;;i--){
			Log.i(Define.szLog,"ChangeFrameBufEx index = "+i);
			if(i==-1||mMopCallbackList.get(i)==null){
				break;
			}
			ret = mMopCallbackList.get(i).ChangeFrameBufEx(width, height, comType, ActualWidth, ActualHeight, demandScaler, rotation);
			if(ret!=0){
				break;
			}
		}
		return 0;
	}
	/**
	 * Stores a panel move to be applied at the next DecodeJpg, with offsets as fractions of the
	 * full block size. For example, relatedX 960 with a full width of 1920 gives 0.5. It is
	 * ignored until a first block has set the full size.
	 */
	public void setSwitchBitmapParameter(float switchRate,float relatedX,float relatedY){
		Log.i(Define.szLog,"MOPReceiver::setSwitchBtmapParameter switchRate = "+switchRate+" relatedX = "+relatedX+" relatedY = "+relatedY+" mFullIBWidth = "+mFullIBWidth+" mFullIBHeight = "+mFullIBHeight);
		if(mFullIBWidth*mFullIBHeight!=0){
			mTransferX = relatedX/mFullIBWidth;
			mTransferY = relatedY/mFullIBHeight;
			mSwitchRate = switchRate;
		}else{
			Log.w(Define.szLog,"MOPReceiver::setSwitchBtmapParameter  mFullIBWidth = "+mFullIBWidth+" mFullIBHeight = "+mFullIBHeight+"!!!!!!");
		}
	}
	/**
	 * Resizes the panel's layout only. The virtual screen, actual size and canvas are left as they
	 * are.
	 */
	public void changePanelSize(int width,int height){
		if((width*height)!=0 && m_Panel!=null){
			ViewGroup.LayoutParams lparams = m_Panel.getLayoutParams();
			lparams.width = width;
			lparams.height = height;
			if(m_Panel!=null){
				m_Panel.setLayoutParams(lparams);
			}
		}
	}
	/**
	 * With a non-zero size it stops playback, resizes the layout and records the new actual size.
	 * Margins and canvas size are applied even when the size is zero.
	 */
	public void changePanelSize(int width,int height,int left,int top){
		if(m_Panel==null)
			return;
		if((width*height)!=0){
			StopPlayImage();
			ViewGroup.LayoutParams lparams = m_Panel.getLayoutParams();
			lparams.width = width;
			lparams.height = height;
			m_Panel.setLayoutParams(lparams);
			setReceiverActualSize(width,height);
		}
		// The cast requires the panel's layout params to be FrameLayout params; any other kind
		// throws ClassCastException.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_Panel.getLayoutParams();  
        params.setMargins(left, top, 0, 0);
        m_Panel.setLayoutParams(params);  
        m_Panel.setCanvasSize(width, height);
	}
	/**
	 * Resets the panel status and queue and switches sizing to the physical screen. It then stops
	 * the session of the current primary key on the native side.
	 */
	public int StopPlayImage()
	{
		if(m_Panel!=null){
			m_Panel.setMOPStatus(0);
			m_Panel.clearBitmapQueue();
		}
		mUsingPhysicalScreenSizeAsResolution = true;
		StopPlayImage(GetCurPrimaryKey());
		return 0;
	}
	/**
	 * mWaitForSurafceView is true while the surface is not ready.
	 */
	public void setSurfaceReady(boolean surfaceReady){
		if(surfaceReady){
			mWaitForSurafceView = false;
		}else{
			mWaitForSurafceView = true;
		}
	}

	/**
	 * 128 (as an unsigned byte) clears the whole bitmap to transparent. 1 to 4 blank one quadrant,
	 * passing half the height and half the width as bounds: top-left, top-right, bottom-left and
	 * bottom-right in that order.
	 */
	private int ClearScreen(byte ucSplit){
		Log.i(Define.szLog, "ReceiverJniWrapper:: ClearScreen()");
		if ((ucSplit & 0xFF) == 128) {
			try{

				if(mBitmapHolder1.getBitmap()!=null){
					Canvas c = new Canvas(mBitmapHolder1.getBitmap()); 
					c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); 
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}

		} else if (ucSplit == 1) {
			CommonUtilityJniWrapper.BlankBitmap(mBitmapHolder1.getBitmap(), 0, 0, mBitmapHolder1.getBitmap().getHeight()/ 2,mBitmapHolder1.getBitmap().getWidth()/ 2 );

		} else if (ucSplit == 2) {
			CommonUtilityJniWrapper.BlankBitmap(mBitmapHolder1.getBitmap(), 0, mBitmapHolder1.getBitmap().getWidth()/ 2, mBitmapHolder1.getBitmap().getHeight()/2, mBitmapHolder1.getBitmap().getWidth());

		} else if (ucSplit == 3) {
			CommonUtilityJniWrapper.BlankBitmap(mBitmapHolder1.getBitmap(), mBitmapHolder1.getBitmap().getHeight()/ 2, 0, mBitmapHolder1.getBitmap().getHeight(),mBitmapHolder1.getBitmap().getWidth()/ 2 );

		} else if (ucSplit == 4) {
			CommonUtilityJniWrapper.BlankBitmap(mBitmapHolder1.getBitmap(), mBitmapHolder1.getBitmap().getHeight()/ 2, mBitmapHolder1.getBitmap().getWidth()/ 2, mBitmapHolder1.getBitmap().getHeight(), mBitmapHolder1.getBitmap().getWidth());
		}

		return 0;
	}
	/**
	 * Decodes one block from encode_Buffer into colors, or lets a direct-render decoder draw it.
	 * The decoder is picked by codec, and the first block after a change records the full size.
	 * The block is skipped when its compressed length or decoded pixels do not fit the buffers,
	 * and decoder errors are logged, not thrown.
	 */
	private int DecodeJpg(int left, int top, int right, int bottom,int ulCompLen, boolean bLastIbOfFrame, int CompType) {
		long decodejpgStartTime = System.currentTimeMillis();
		// A pending switch from setSwitchBitmapParameter is applied once and then reset.
		if(mSwitchRate >0){
			m_Panel.moveBitmap(mSwitchRate,mTransferX,mTransferY);
			mSwitchRate = -1;
			mTransferX = -1;
			mTransferY = -1;
		}
		if(m_Panel!=null){
			m_Panel.setMOPStatus(2);
		}
	
		// The calling thread is raised to urgent display priority the first time it gets here.
		int CurrentThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
		if (CurrentThreadPriority != android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY){
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
			Log.i(Define.szLog, "ReceiverJniWrapper:: DecodeJpg() Set thread priority to THREAD_PRIORITY_URGENT_DISPLAY");
		}
		int ret = 0;
		long decodeTimeStart = System.currentTimeMillis();

		// An external callback replaces the built-in path entirely, including the first-block size
		// bookkeeping below.
		if(m_MOPDecodeRenderCallback!=null){
			ret = m_MOPDecodeRenderCallback.Decode(left, top, right, bottom, ulCompLen, bLastIbOfFrame, CompType, encode_Buffer);
		}else{
			
			if(CompType == Define.Codec.CODEC_H264){
				
				// With MediaCodec support, it polls for up to 5000 ms for set264Decoder to replace
				// a software FFMpegDecoder before decoding H264.
				if(mIsSupportMediaCodec){
					long waitForMediaCodecStartTime = System.currentTimeMillis();
					while(m264Decoder instanceof FFMpegDecoder){
						Log.v(Define.szLog,"MOPReceiver::Decodejpg wait for MediaCodec Decoder mIsSupportMediaCodec = "+mIsSupportMediaCodec);
						try {
							TimeUnit.MICROSECONDS.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(System.currentTimeMillis()-waitForMediaCodecStartTime>5000){
							break;
						}
					}
				}
				// For any other codec, LZO included, mDecoder keeps its previous choice.
				mDecoder = m264Decoder;
			}else if(CompType == Define.Codec.CODEC_JPEG){
				mDecoder = mJPGDecoder;
			}
			
			// Bounds are inclusive: left 0 and right 1919 give a width of 1920.
			int mCurrentIBWidth = right - left + 1;
			int mCurrentIBHeight = bottom - top + 1;
			// The full size goes to ReceiverCapability and to the first-block listener once per
			// stream start or frame-buffer change.
			if(mFirstTimeToGetIB){
				mFullIBWidth = right - left + 1;
				mFullIBHeight = bottom - top + 1;
				if(mReceiverCapability!=null){
					mReceiverCapability.setIBSize(mFullIBWidth, mFullIBHeight);				
				}
				if(mGetFirstIBListener!=null){
					mGetFirstIBListener.onGetFirstIB(mFullIBWidth, mFullIBHeight);
				}
			}
			
			sDrawLock.lock();
			try {
				if(mDecoder!=null && !mDecoder.isInit()){
					mDecoder.init();
				}
				// Decoders read the block from the start of encode_Buffer.
				encode_Buffer.rewind();
				// Direct-render decoders need no room in colors. Others need width*height*bytes
				// per pixel, so 1920x1080 at 32-bit needs 8294400 bytes.
				boolean fitsBuffers = ulCompLen >= 0 && ulCompLen <= encode_Buffer.capacity()
						&& (mDecoder instanceof DecoderAndSurfaceViewRenderInterface || fitsColorBuffer(mCurrentIBWidth, mCurrentIBHeight));
				if (!fitsBuffers) {
					Log.w(Define.szLog, "MOPReceiver::Decodejpg image block exceeds buffer size ulCompLen = "+ulCompLen+" width = "+mCurrentIBWidth+" height = "+mCurrentIBHeight);
				}
				if (mCurrentIBWidth > 0 && mCurrentIBHeight > 0 && fitsBuffers)
				{
					if(CompType == Define.Codec.CODEC_LZO)
					{
						DeodeLzo(encode_Buffer,ulCompLen, right-left + 1, bottom-top + 1, colors,getColorDepth());
					}
					else if(CompType == Define.Codec.CODEC_JPEG)
					{
						if(mDecoder!=null){
							mDecoder.decodeJPG(encode_Buffer, ulCompLen, right-left + 1, bottom-top + 1,colors, getColorDepth()==16?0:1,mFirstTimeToGetIB);
						}else{
							mJPGDecoder.decodeJPG(encode_Buffer, ulCompLen, right-left + 1, bottom-top + 1,colors, getColorDepth()==16?0:1,mFirstTimeToGetIB);
						}
					}else if(CompType == Define.Codec.CODEC_H264){

						if(mDecoder!=null){
							mDecoder.decodeH264(encode_Buffer, ulCompLen, right-left + 1, bottom-top + 1,colors, getColorDepth()==16?0:1,mFirstTimeToGetIB);
						}else{
							m264Decoder.decodeH264(encode_Buffer, ulCompLen, right-left + 1, bottom-top + 1,colors, getColorDepth()==16?0:1,mFirstTimeToGetIB);
						}

					}
				}
			} catch (Exception e) {
				
				e.printStackTrace();
				Log.w(Define.szLog, "MOPReceiver::Decodejpg"+e);
			}
			
			sDrawLock.unlock();
			// Cleared after the first block, so only that block counts as full size.
			mFirstTimeToGetIB = false;

			long decodeTimeEnd = System.currentTimeMillis();
			if (mDebug) Log.d(Define.szLog, "MOPReceiver::Decode JPG"+" Decode Time = "+(decodeTimeEnd-decodeTimeStart)+" total time = "+(System.currentTimeMillis()-decodejpgStartTime));
		}
		return ret;
	}	
	
	/**
	 * Copies the decoded block from colors into the shared bitmap at (left, top) and queues the
	 * bitmap on the panel after the frame's last block. Direct-render decoders need no copy, and
	 * an external callback renders into canvasBitmap itself. It returns 0 unless the callback
	 * returns otherwise.
	 */
	private int RenderJpg(int left, int top, int right, int bottom,int ulCompLen, boolean bLastIbOfFrame, int CompType){
		long renderStartTime = System.currentTimeMillis();
		int ret = 0;
		if(m_MOPDecodeRenderCallback!=null){
			ret = m_MOPDecodeRenderCallback.Render(left, top, right, bottom, ulCompLen, bLastIbOfFrame, CompType,canvasBitmap);
			
		}else if(mDecoder instanceof DecoderAndSurfaceViewRenderInterface)
		{
			ret = 0;
		}else {
			int w = right-left+1;
			int h = bottom - top + 1;
			try{
				sDrawLock.lock();
				if(w>0&&h>0){
					long start = System.currentTimeMillis();
					mBitmapHolder = mBitmapHolder1;
					sCopyBitmapLock.lock();
					mBitmapHolder.setRendering(true);
					Bitmap targetBitmap = mBitmapHolder.getBitmap();
					// Bounds are summed in long so that left plus width cannot wrap. The block
					// must lie inside the bitmap, and colors must hold it.
					if(targetBitmap!=null&&colors!=null
							&&left>=0&&top>=0
							&&(long)left+w<=targetBitmap.getWidth()
							&&(long)top+h<=targetBitmap.getHeight()
							&&fitsColorBuffer(w,h)){
						CommonUtilityJniWrapper.SetPixels(targetBitmap, colors, left, top, w, h);
					}else{
						Log.w(Define.szLog, "MOPReceiver::Render error mBitmapHolder.getBitmap() = "+mBitmapHolder.getBitmap()+" color array = "+colors);
					}
					if (mDebug) Log.d(Define.szLog, "MOPReceiver::Render Set left = "+left +" top =  "+top+" "+w+"*"+h+" pixel to Bitmap time = "+ (System.currentTimeMillis() - start)+" bLastIbOfFrame = "+bLastIbOfFrame);
				}
				
			}catch(Exception e){
				Log.e(Define.szLog,"setBitmapPixels Error"+e);
			}finally{
				// The copy lock is released before queuing, so the panel's draw listener can take
				// it.
				if(sCopyBitmapLock.isHeldByCurrentThread()){
					sCopyBitmapLock.unlock();
				}
				// Only the last block of a frame queues the holder and ends its rendering flag, so
				// partial frames are never queued.
				if(bLastIbOfFrame && mBitmapHolder!=null){
					try {
						if (m_Panel!=null)
							m_Panel.putBitmapQueue(mBitmapHolder);
					} catch (InterruptedException e) {
						e.printStackTrace();	
					}
					mBitmapHolder.setRendering(false);
					if (FrameCountForDecode%FRAME_NUMBER_TO_CALCULATE == 0 && mDebug)
					{
						// For example, 30 frames in 1500 ms gives 20 FPS.
						int FPS= (int) (FRAME_NUMBER_TO_CALCULATE*1000 / (System.currentTimeMillis() - lastDrawTickForDecode));
						lastDrawTickForDecode = System.currentTimeMillis();
						FrameCountForDecode = 0;
						Log.d(Define.szLog,"FPS:" + FPS);
					}
					FrameCountForDecode++;
				}
				sDrawLock.unlock();
			}
			if(mDebug) Log.d(Define.szLog,"MOPReceiver::RenderJpg render total time = "+(System.currentTimeMillis() - renderStartTime));
	
			ret = 0;
		}

		return ret;
	}
	/**
	 * Returns whether colors can hold a width by height block at the current depth. The product is
	 * taken in long, so for example 40000x40000x4 does not wrap. It is false for a null array or a
	 * non-positive side.
	 */
	private boolean fitsColorBuffer(int width, int height){
		if(colors==null||width<=0||height<=0){
			return false;
		}
		long needed = (long)width*height*(getColorDepth()==16?2:4);
		return needed<=colors.length;
	}
	/**
	 * Draws under sCopyBitmapLock, so the panel never reads the bitmap while pixels are written
	 * into it or while it is replaced. A null bitmap is skipped, and true is returned in every
	 * case.
	 */
	PinchSurfaceView.OnDrawBitmapListener mOnDrawBitmapListener = new PinchSurfaceView.OnDrawBitmapListener() {
		@Override
		public boolean onDrawBitmap(Canvas canvas, Bitmap bm, Matrix matrix, Paint paint) {
			
			sCopyBitmapLock.lock();
			try{
				if(bm!=null){
					canvas.drawBitmap(bm, matrix, paint);
				}
			}catch(Exception ex){
				ex.printStackTrace();
				Log.e(Define.szLog,"Receiver::onDrawBitmap "+ex);
			}finally{
				 sCopyBitmapLock.unlock();
			}
		
			return true;
		}
	};
	/**
	 * Shared bitmap holder, written by RenderJpg and resized by createReceiverMemory; static like
	 * canvasBitmap.
	 */
	static BitmapHolder mBitmapHolder1 = new BitmapHolder();

	/**
	 * Copies a region from src to des on a new thread under sCopyBitmapLock and returns at once,
	 * so the caller does not wait for the copy.
	 */
	private void copyBitmapHolder(final Bitmap src,final Bitmap des,final int left,final int top,final int width,final int height){
		Thread mThread = new Thread(){
			public void run() {
				Log.i(Define.szLog,"copyBitmapHolder get lock src = "+String.valueOf(src)+" des = "+String.valueOf(des));
				sCopyBitmapLock.lock();
				long start = System.currentTimeMillis();
				if(mBitmapHolder1.isRendering()){
					CommonUtilityJniWrapper.setPixelFromBitmaptoBitmap(src,des,left,top,width,height);
				}else{
					CommonUtilityJniWrapper.setPixelFromBitmaptoBitmap(src,des,left,top,width,height);
				}
				
				Log.i(Define.szLog,"copyBitmapHolder time = "+(System.currentTimeMillis() - start));
				sCopyBitmapLock.unlock();
			}
		};
		mThread.start();
	}

	/**
	 * Copies the whole of src into des on a new thread under sCopyBitmapLock. Exceptions are
	 * printed, and the lock is released in finally.
	 */
	private void copyBitmapHolder(final Bitmap src,final Bitmap des){
		Thread mThread = new Thread(){
			public void run() {

				try{
					sCopyBitmapLock.lock();
					CommonUtilityJniWrapper.copyBitmapToBitmap(src,des);
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					sCopyBitmapLock.unlock();
				}
			}
		};
		mThread.start();
	}
	
	/**
	 * Resets the panel status, then notifies and clears its bitmap queue.
	 */
	private void DisplayStandbyScreen(){
		Log.i(Define.szLog,"MOPReceiver::DisplayStandbyScreen()");
		if(m_Panel!=null){
			m_Panel.setMOPStatus(0);
			m_Panel.notifyBitmapQueue();
			m_Panel.clearBitmapQueue();

		}
	}
	/**
	 * Opens a streaming music track: mono for one channel and stereo otherwise, 8-bit PCM for 8
	 * bits and 16-bit otherwise, using the minimum buffer size. The new track replaces the
	 * reference held in mAudioTrack.
	 */
	public int InitAudio(int ulSamplesPerSec, int nChannels, int nBitsPerSample)
	{
		Log.d(Define.szLog, String.format("ReceiverJniWrapper:: InitAudio() SamplePerSec:%d, nChannels:%d, nBitsPerSampel:%d",
				ulSamplesPerSec, nChannels, nBitsPerSample));
		int minBufSize = AudioTrack.getMinBufferSize(ulSamplesPerSec,
				nChannels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						nBitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				ulSamplesPerSec, 
				nChannels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						nBitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
								minBufSize,
								AudioTrack.MODE_STREAM);

		// A pause requested earlier is kept: the new track is created but not started.
		if(!mIsAudioPause){
			mAudioTrack.play();
		}
		return 0;
	}
	/**
	 * Writes nOffSet bytes from the start of cAudioData and returns AudioTrack's result, or 0 when
	 * no track exists.
	 */
	public int SendAudioBuf(byte[] cAudioData, int nOffSet){
		int nRet = 0;
		if(mAudioTrack!=null){
			nRet = mAudioTrack.write(cAudioData,0,nOffSet);
		}
		return nRet;
	}
	/**
	 * Stops and releases the track and drops it, so later SendAudioBuf calls write nothing until
	 * InitAudio runs again. IllegalStateException is caught.
	 */
	public int UninitAudio(){
		Log.d(Define.szLog, "ReceiverJniWrapper:: UninitAudio()");
		try{
			if(mAudioTrack!=null){
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Clears the pause flag, so a track created later starts on its own, and resumes the current
	 * track.
	 */
	public int AudioPlay(){
		Log.d("audio", "ReceiverJniWrapper:: AudioPlay()");
		mIsAudioPause = false;
		try{
			if(mAudioTrack!=null){
				mAudioTrack.play();
			}
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Sets the pause flag, which also keeps a track created later by InitAudio from starting.
	 */
	public int AudioPause(){
		mIsAudioPause = true;
		if(mAudioTrack!=null){
			mAudioTrack.pause();
		}
		return 0;
	}

	/**
	 * Called with the full size of the first block after each stream start or frame-buffer change.
	 */
	public interface OnGetFirstIBListener{
		public void onGetFirstIB(int width,int height);
	}
	public interface OnBeforeInitMediaCodecListener{
		public void onBeforeInit(int width,int height);
	}
	/**
	 * Clears the callbacks first, so stop and logout events raised afterwards reach no callback.
	 * It then stops playback, logs out senders and releases the native side. Finally it closes the
	 * panel's render thread, frees the buffers and drops the panel.
	 */
	public void safeFreeReceiver(){
		mMopCallbackList.clear();
		if(m_Panel!=null){
			m_Panel.setMOPStatus(0);
		}
		StopPlayImageAll();
		ForceSenderLogoutAll();
		Release();
		if(m_Panel!=null){
			m_Panel.closeRenderThread();
		}
		freeFrameBufferMemory();
		m_Panel = null;
		System.gc();
	}
	public void setReceiverName(String name){
		mReceiverName = name;
		SetName(name);
	}
	public String getReceiverName(){
		return mReceiverName;
	}
	public int getColorDepth(){
		return mScreenColorDepth;
	}
	
	public int setColorDepth(int colorDepth){
		mScreenColorDepth = colorDepth;
		return colorDepth;
	}
	/**
	 * Logs the panel's input type, so a panel must be set, but returns the type stored from the
	 * last login or play start.
	 */
	public int getInputType(){
		Log.i(Define.szLog, "ReceiverJNIWrapper::getInputType() curPoinType = "+m_Panel.getInputType());
		return MOPReceiver.sCurPoinType;
	}
	public int getSenderKey(){
		return MOPReceiver.sCurSenderKey;
	}
	public int getAppType(){
		return MOPReceiver.sCurAppType;
	}
	public int getOsType(){
		return MOPReceiver.sCurOsType;
	}
	public int getComType(){
		return mCompType;
	}
	public void OnForwardMessage(int senderKey,int nRecipientID,int nSize,byte[] sSendMessage){
		Log.i(Define.szLog,"OnForwardMessage senderKey = "+senderKey+" nRecipientID = "+nRecipientID+" nSize = "+nSize+" sSendMessage = "+new String(sSendMessage));
	}
	public void onLzoDecodeDone(byte[] data,int length){
		Log.i(Define.szLog,"onLzoDecodeDone length = "+length);
	}
	
////////////////////////////////////////////////////////////////
	@Override
	public void onStartPlayImage(int osType,int appType,int inputType,int nPrimaryKey) {
		// Stores the session details statically and marks the next block as first. It applies the
		// OS and input types to the panel and forwards the event to the newest callback.
		Log.i(Define.szLog,"ReceiverJniWrapper::onStartPlayImage() inputType = "+inputType);
		if(m_Panel!=null){
			m_Panel.setMOPStatus(2);
		}
		sCurPoinType = inputType;
		sCurSenderKey = nPrimaryKey;
		sCurOsType = osType;
		sCurAppType=appType;
		sCurPoinType = inputType;
		mFirstTimeToGetIB = true;

		if(m_Panel!=null){
			m_Panel.setCurrentOSType(sCurOsType);
			m_Panel.setInuptType(inputType);
		}

		int index = mMopCallbackList.size()-1;
		if(index!=-1){
			mMopCallbackList.get(index).onStartPlayImage(osType,appType,inputType,nPrimaryKey);
		}
	}

	@Override
	public void onStopPlayImage(int nPrimaryKey) {
		// The panel's bitmap queue is notified before the newest callback hears of the stop.
		Log.i(Define.szLog,"ReceiverJniWrapper::onStopPlayImage()" );
		int index = mMopCallbackList.size()-1;
		if(m_Panel!=null){
			m_Panel.notifyBitmapQueue();
		}
		if(index!=-1){
			mMopCallbackList.get(index).onStopPlayImage(nPrimaryKey);
		}
	}
	@Override
	public void onReceiverReady() {
		int index = mMopCallbackList.size()-1;
		if(index!=-1){
			mMopCallbackList.get(index).onReceiverReady();
		}
	}
	@Override
	public void onReceiverInitFail() {
		int index = mMopCallbackList.size()-1;
		if(index!=-1){
			mMopCallbackList.get(index).onReceiverInitFail();
		}
	}
	/**
	 * Stores the sender's details and applies them to the panel. It returns the newest callback's
	 * answer, or false when none is registered.
	 */
	@Override
	public boolean onLogin(int inputType,int osType,int appType,int nPrimaryKey,int Sender_SDK){
		Log.i(Define.szLog,"MOPReceiver::onLogin inputType = "+inputType);
		MOPReceiver.sCurPoinType = inputType;
		MOPReceiver.sCurSenderKey = nPrimaryKey;
		MOPReceiver.sCurOsType = osType;
		MOPReceiver.sCurAppType = appType;
		if(m_Panel!=null){
			m_Panel.setCurrentOSType(sCurOsType);
			m_Panel.setInuptType(inputType);
		}
		int index = mMopCallbackList.size()-1;
		return index==-1?false:mMopCallbackList.get(index).onLogin(inputType,osType,appType,nPrimaryKey,Sender_SDK);
	}
	
	@Override
	public void onLoginSuccess(int nPrimaryKey){
		int index = mMopCallbackList.size()-1;
		if(index!=-1){
			mMopCallbackList.get(index).onLoginSuccess(nPrimaryKey);
		}
	}
	@Override
	public void onLogout(int nPrimaryKey) {
		// The newest callback is told first; the panel queue is then notified and cleared.
		int index = mMopCallbackList.size()-1;
		if(index!=-1){
			mMopCallbackList.get(index).onLogout(nPrimaryKey);
		}
		if(m_Panel!=null){
			m_Panel.notifyBitmapQueue();
			m_Panel.clearBitmapQueue();
		}
	}
/////////////////////////////////RHID
	@Override
	public void onTouchEnd() {
		Log.i(Define.szLog,"MOPReceiver::RHID onTouchEnd");
		TouchEnd();
	}

	@Override
	public void onTouchMove(char id, short x, short y, char state) {
		// Touch, button and move events are passed to the native side unchanged.
		Log.i(Define.szLog,"MOPReceiver::RHID onTouchMove id = "+id+" x = "+x+" y = "+y+" state = "+state);
		SendTouchEvent(id, x, y, state);
	}
	@Override
	public void onSendStringInput(byte[] strBuf, String str) {
		Log.i(Define.szLog,"MOPReceiver::RHID onSendStringInput");
		SendStringInput(strBuf, str);
	}
	@Override
	public void onRightButtonPress() {
		Log.i(Define.szLog,"MOPReceiver::RHID onRightButtonPress");
		RightButtonPressBegan();
	}
	@Override
	public void onMouseMove(float dx, float dy, boolean bPressLeftKey,
			boolean bPressRightKey) {
		MouseMove(dx, dy, bPressLeftKey, bPressRightKey);
	}
	@Override
	public void onLeftButtonPress() {
		Log.i(Define.szLog,"MOPReceiver::RHID onLeftButtonPress");
		LeftButtonPressBegan();
	}
	@Override
	public void onKeyboardUp(int keyCode) {
		// The back key is never sent. Other codes go through VirtualKeyMap, and if the lookup
		// throws (for example, for a code beyond the map) the raw code is sent as a short.
		Log.i(Define.szLog,"MOPReceiver::RHID onKeyboardUp KEYCODE = "+keyCode);
		if(keyCode !=KeyEvent.KEYCODE_BACK){
			try{
				KeyboardUp((short)KeyboardKeyCode.VirtualKeyMap[keyCode]);
			}catch(Exception e){
				KeyboardUp((short) keyCode);
			}
		}else{
			Log.w(Define.szLog,"MOPReceiver::RHID onKeyboardUp keycode is back, don't send MOP input command");
		}
	}
	@Override
	public void onKeyboardDown(int keyCode) {
		// Same mapping and back-key rule as onKeyboardUp.
		Log.i(Define.szLog,"MOPReceiver::RHID onKeyboardDown KEYCODE = "+keyCode);
		if(keyCode !=KeyEvent.KEYCODE_BACK){
			try{
				KeyboardDown((short) KeyboardKeyCode.VirtualKeyMap[keyCode]);
			}catch(Exception e){
				KeyboardDown((short) keyCode);
			}
		}else{
			Log.w(Define.szLog,"MOPReceiver::RHID onKeyboardDown keycode is back, don't send MOP input command");
		}
	}
	@Override
	public void onMouseWheel(float wheel) {
		// Windows senders get the wheel direction inverted. The float goes through int to char, so
		// -1.0 is sent as 0xFFFF.
		float final_Wheel = wheel;
		if(getOsType()==Define.OsType.OS_Windows)
		{
			final_Wheel = wheel * (-1);
		}
		MouseWheel((char) final_Wheel);
	}
/////////////////////////////////SurfaceHolder.Callback
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		// Records the surface size as the actual size; only panels registered in setMOPPanel call
		// this.
		mReceiverCapability.setActualSize(width, height);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	static{
		try
		{
			// A load failure is only logged; any native method called afterwards throws
			// UnsatisfiedLinkError.
			System.loadLibrary("receiver");
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
			Log.e("ReceiverJniWrapper", "Unsatisfied Link Error: Failed to load library [receiver]!");
		}
	}
	
	/**
	 * Writes bm to path at quality 85 in the given format, replacing any existing file.
	 */
	private static void saveBitmap(String path, Bitmap bm, Bitmap.CompressFormat format) throws IOException{
        File file = new File(path);
        FileOutputStream fos = new FileOutputStream(file);
        bm.compress(format, 85, fos);
        fos.flush();
        fos.close();
	}
	
	/**
	 * Called only by initReceiver, with the chosen size and the license characters.
	 */
	private native int Init(int width, int height,String receiverName,char[] license,boolean supportMultiTouch,String receiverModelName);
	private native int TestByteBuffer(ByteBuffer b);
	public native void SetSplitScreenFlag(int flag);
	private native void SetReceiverActualSize(int width, int height);
	private native void SetReceiverScreenSize(int width, int height);
	public native int InitJpgDirectBuffer(ByteBuffer direct_buf);
	public native int DeodeLzo(ByteBuffer data, int ulCompLen, int width, int height,byte[] colors,int colorDepth);
	public native int ConnectSenderAndStartPlayImageByIP(String IP);
	public native int ConnectSenderByIP(String IP);
	public native int BringSidebar(int height);
	public native int GetCurPrimaryKey();
	public native int SenderRefreshScreen();
	public native int BGRAtoRGBA(int[] pixelBuffer, int width,int height);
	public native int SetPrefer264(boolean enable);
	public native int SetSupport264(boolean enable);
	public native int SetInputInjection(boolean enable);
	public native String GetSenderIPAddress(int senderKey);
	public native int GetSenderStatus(int senderKey);
	public native String GetSenderUserName(int senderKey);
	public native int GetSenderSplitScreen(int senderKey);
	public native int GetSenderPointInputType(int senderKey);
	public native int KeyboardUp(short keyCode);
	public native int KeyboardDown(short keyCode);
	public native int MouseMove(float ax, float ay, boolean leftButtonDown,boolean rightButtonDown);
	public native int RightButtonPressBegan();
	public native int LeftButtonPressBegan();
	public native int TouchEnd();
	public native int SendTouchEvent(char id, short x, short y, char state);
	public native int SendStringInput(byte[] str, String str2);
	public native void MouseWheel(char delta);
	public native int GetMaxFPS();
	public native int SetMaxFPS(int nFps);
	public native int GetAnnounceWidth();
	public native int GetAnnounceHeight();
	public native void StartReplyDiscovery();
	public native void StopReplyDiscovery();
	/**
	 * Receives the eight-character flag arrays from setSenderFlagBundle and
	 * removeAllSenderFlagBundle.
	 */
	public native void EnLF(char[] flag);
	public native int SetAliveTimeout(int second);
	public native int SetJPGFullScreen(boolean bFull);
	public native int SetPlayImageOverride(boolean bFull);
	public native int StopPlayImageAll();
	public native int ForceSenderLogoutAll();
	public native int Release();
	public synchronized native int StopPlayImage(int nPrimaryKey);
	public native int GetSenderList(int[] w);
	public native int ForceSenderLogout(int nPrimaryKey);
	public native int ForwardMessage( int nSize, int nRecipientID, byte[] sSendMessage,String packet_name);
	public native int SetName(String name);
	public synchronized native int StartPlayImage();
	public synchronized native int StartPlayImage(int i,byte j);
	public native int SetLoginCode(String p);
}
