/*
 * Hosts a screen-mirroring receiver. When its view is created it gets a shared adapter and
 * receiver, binds a panel that draws incoming images, and registers itself as the receiver
 * callback, so sender login, start and stop events hide the keypad and show or hide the keyboard
 * and window buttons. After the panel's first global layout, onGlobalLayout sizes the panel and
 * frame buffer from the announced and virtual screen sizes and starts playback, guarded by a
 * one-shot flag. onResume posts a delayed message that starts the panel's render thread, and
 * onPause or an unconsumed back key closes it, while the play, pause and stop tabs send commands
 * through the Uart singleton. Teardown either stops playback and frees the frame buffer or
 * releases the whole adapter, depending on whether a sender is still playing.
 */
package com.dradania.sidepadreceiver;

import android.app.Fragment;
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

import com.telverel.decoder.AbsDecoder;
import com.telverel.decoder.FFMpegDecoder;
import com.telverel.decoder.TurboDecoder;
import com.telverel.receiverutil.Global;
import com.telverel.receiverutil.MOPCallback;
import com.telverel.receiverutil.MOPReceiver;
import com.telverel.receiverutil.ReceiverCapability;
import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.MainActivity;
import com.dradania.uart.Uart;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

/**
 *
 * This class is SidePad Receiver Fragment
 *
 */
public class SidePadReceiverFragment extends Fragment implements MOPCallback,
        View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnLayoutChangeListener,
        MainActivity.OnBackKeyPressListener {
    /**
     * Used only by the onDestroy and onBackKeyPress logs; the other log calls use Global.szLog.
     */
    public String TAG = "Receiver";

    /**
     * Inflated at most once per instance, so a re-created view reuses the same hierarchy and the
     * panel already looked up from it.
     */
    private View mContentView;
    private LinearLayout mBackgroundLayout = null;
    private MOPPanelImpl mMopPanel = null;
    private MOPReceiver mMopReceiver = null;
    /**
     * Set to the primary key passed to onStartPlayImage.
     */
    private int mCurSenderKey = 0;
    private ImageButton mImageButtonKeyboard = null;
    private ImageButton mImageButtonWindow = null;
    private ImageButton mTabPlayButton = null;
    private ImageButton mTabStopButton = null;
    private ImageButton mTabPauseButton = null;
    private WifiLock wifiLock;
    /**
     * True until onGlobalLayout has sized the panel and started playback; onCreate sets it again
     * so each new instance repeats the sizing once.
     */
    private boolean mNeedAdjustReceiverAnnounceSize = true;
    /**
     * True when the next window-button press must begin a new sequence (press 100, tap 15); false
     * while key 100 is held down, until the timer's onFinish releases it.
     */
    private boolean mWindowKeyStart = true;
    /**
     * Restarted on every window-button press, so the held key is released only after 2 seconds
     * without another press.
     */
    private CountDownTimer mSwitchWindowTimer = null;
    private SidePadReceiverKeyPad mSidePadReceiverKeyPad = null;
    private SidePadReceiverAdapter mSidePadReceiverAdapter = null;
    /**
     * Primary keys of logged-in senders; onLogin accepts only when the list is empty, so it holds
     * at most one key.
     */
    ArrayList<Integer> mSenderList = new ArrayList<Integer>();
    TurboDecoder mTurboDecoder = null;
    FFMpegDecoder mFFMpegDecoder = null;
    /**
     * Assigned the FFmpeg decoder only when initReceiver had to create and start the receiver
     * itself.
     */
    AbsDecoder mCurrentDecoder = null;
    private int mCanvasWidth = 0;
    private int mCanvasHeight = 0;
    ReceiverCapability mReceiverCapability = null;

    public SidePadReceiverFragment(){
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset before super so the first layout of this instance runs the sizing and start in
        // onGlobalLayout.
        mNeedAdjustReceiverAnnounceSize = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).setOnBackKeyPressListener(this);
        if (null == mContentView)
        {
            mContentView = inflater.inflate(R.layout.fragment_sidepad_receiver, container, false);
        }
        // Read later in onGlobalLayout for the virtual screen size, so it must be set before the
        // panel's first layout pass.
        mReceiverCapability = ReceiverCapability.getInstance(getActivity());
        // initReceiver looks up the panel inside mContentView, so it must run after inflation.
        initReceiver();

        mBackgroundLayout = (LinearLayout)mContentView.findViewById(R.id.receiver_background_layout);
        mBackgroundLayout.addOnLayoutChangeListener(this);

        mImageButtonKeyboard = (ImageButton) mContentView.findViewById(R.id.keyboardButton);
        mImageButtonWindow = (ImageButton) mContentView.findViewById(R.id.windowButton);
        mImageButtonKeyboard.setOnClickListener(this);
        mImageButtonWindow.setOnClickListener(this);
        // With a 2000 ms total and a 2000 ms interval, the timer only matters for its single
        // onFinish; onTick does nothing.
        mSwitchWindowTimer = new CountDownTimer(2000, 2000) {
            @Override
            public void onTick (long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                if (mMopReceiver != null) {
                    mMopReceiver.KeyboardUp((short) 100);
                    mMopReceiver.KeyboardUp((short) 15);
                }
                mWindowKeyStart = true;
            }
        };
        mTabPlayButton = (ImageButton)mContentView.findViewById(R.id.tab_play);
        mTabPlayButton.setOnClickListener(this);
        mTabPauseButton = (ImageButton)mContentView.findViewById(R.id.tab_pause);
        mTabPauseButton.setOnClickListener(this);
        mTabStopButton = (ImageButton)mContentView.findViewById(R.id.tab_stop);
        mTabStopButton.setOnClickListener(this);
        // Buttons start hidden and appear only when onStartPlayImage reports a sender playing.
        hideKeyboardButton();
        return mContentView;
    }

    /**
     * Binds this fragment to the shared adapter, reuses the adapter's receiver when there is one,
     * and otherwise creates, starts and fetches it, then gives it a decoder, a keypad and the
     * panel.
     */
    public void initReceiver(){
        mSidePadReceiverAdapter = SidePadReceiverAdapter.getInstance(getActivity());
        mMopReceiver = mSidePadReceiverAdapter.getMOPReceiver(getActivity());
        mSidePadReceiverAdapter.setMOPCallbackListener(this);
        // The panel lookup and the global layout listener happen once per instance; the canvas
        // starts at the announced size and onGlobalLayout may later replace it with the virtual
        // screen size.
        if (mMopPanel == null){
            mMopPanel = (MOPPanelImpl) mContentView.findViewById(R.id.panel);
            mMopPanel.setCanvasSize(mSidePadReceiverAdapter.getReceiverAnnounceWidth(),
                                    mSidePadReceiverAdapter.getReceiverAnnounceHeight());
            mMopPanel.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        mMopPanel.setFocusable(true);
        mMopPanel.setFocusableInTouchMode(true);
        mMopPanel.requestFocus();
        // No receiver yet: the adapter initializes and starts one, it is fetched again, and one
        // FFmpeg decoder is set for both the JPEG and the H.264 path.
        if (mMopReceiver == null){
            mSidePadReceiverAdapter.initReceiver(getActivity());
            mSidePadReceiverAdapter.startReceiver();
            mMopReceiver = mSidePadReceiverAdapter.getMOPReceiver(getActivity());
            mFFMpegDecoder = new FFMpegDecoder();
            mCurrentDecoder = mFFMpegDecoder;
            mMopReceiver.setJPGDecoder(mFFMpegDecoder);
            mMopReceiver.set264Decoder(mFFMpegDecoder);
        }
        // A new keypad is built on each call so it is bound to the receiver just obtained.
        mSidePadReceiverKeyPad = new SidePadReceiverKeyPad(getActivity(), mContentView, mMopReceiver);
        mMopPanel.setKeyPad(mSidePadReceiverKeyPad);
        // The Wi-Fi lock is acquired once per instance and released in onDestroy.
        if (wifiLock == null) {
            wifiLock = new WifiLock(getActivity(), "CasioSidePadReceiver");
            wifiLock.acquire();
        }
        // The receiver is given the panel last, after the panel's canvas size and keypad are set.
        mMopReceiver.setMOPPanel(mMopPanel);
    }

    @Override
    public void onDestroyView() {
        // Detaches the callback so sender events stop reaching this fragment once its view is
        // gone.
        mSidePadReceiverAdapter.setMOPCallbackListener(null);
        // The activity may already be detached or of another type here; any exception from the
        // lookup or cast is only logged.
        try{
            ((MainActivity)getActivity()).setOnBackKeyPressListener(null);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mMopPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        mSidePadReceiverAdapter.removeMOPCallbackListener();
        Log.i(TAG, "SidePadReceiver onDestroy() is any sender playing?? " + mMopReceiver.IsAnyonePlayImage());
        // A result of 1 means a sender is still playing: playback stops and the frame buffer is
        // freed but the adapter is kept; any other result releases the whole adapter.
        if (mMopReceiver.IsAnyonePlayImage() == 1){
            mMopReceiver.StopPlayImage();
            mMopReceiver.freeFrameBufferMemory();
        }
        else{
            mSidePadReceiverAdapter.releaseSidePadReceiverAdapter();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        NavigationBarBase.getInstance().setSystemActionBarTitle(getString(R.string.MSG_ID013));
        // The render thread starts 500 ms after resume through mHandler; onPause removes the
        // pending message so a quick pause stops it from starting.
        mHandler.sendEmptyMessageDelayed(WHAT_START_RENDER_THREAD, 500);
        super.onResume();
    }

    @Override
    public void onPause() {
        mHandler.removeMessages(WHAT_START_RENDER_THREAD);
        if (mMopPanel != null){
            mMopPanel.closeRenderThread();
        }
        super.onPause();
    }

    @Override
    public int ChangeFrameBuf(int width, int height, int comType, boolean demandScaler) {
        // Frame buffer changes from the callback are ignored here and answered with 1;
        // onGlobalLayout drives the receiver's own ChangeFrameBuf call.
        return 1;
    }

    @Override
    public int ChangeFrameBufEx(int width, int height, int comType, int actualWidth, int actualHeight, boolean demandScaler, char rotation) {
        return 1;
    }

    @Override
    public void onLoginSuccess(int nPrimaryKey) {
    }

    @Override
    public void onStartPlayImage(int osType, int appType, int inputType, int nPrimaryKey) {
        Log.i(Global.szLog, "onStartPlayImage::osType = " + osType + " appType = " + appType
                + " inputType = " + inputType + " nPrimaryKey = " + nPrimaryKey);
        Log.i(Global.szLog, "onStartPlayImage:: inputType = " + inputType);
        mCurSenderKey = nPrimaryKey;
        if (mSidePadReceiverKeyPad != null)
            mSidePadReceiverKeyPad.hideKeyPad();
        // Visibility changes go through runOnUiThread, so the callback may arrive on any thread.
        showKeyboardButton();
    }

    @Override
    public void onStopPlayImage(int nPrimaryKey) {
        Log.i(Global.szLog, "SidePadReceiverFragment::onStopPlayImage");
        mSidePadReceiverKeyPad.hideKeyPad();
        hideKeyboardButton();
    }

    @Override
    public void onReceiverReady() {
    }

    @Override
    public void onReceiverInitFail() {
    }

    @Override
    public boolean onLogin(int inputType, int osType, int appType, int nPrimaryKey, int Sender_SDK) {
        boolean bResult = false;
        // Only the first sender is admitted: with an empty list, sender 7 logs in and gets true,
        // leaving [7]; sender 9 then gets false until 7 logs out.
        if (mSenderList.size() == 0){
            mSenderList.add(nPrimaryKey);
            bResult = true;
        }
        return bResult;
    }

    @Override
    public void onLogout(int nPrimaryKey) {
        // indexOf boxes the key and compares by value, then remove(int) deletes by position;
        // calling remove(nPrimaryKey) directly would treat the key as a position.
        int index = mSenderList.indexOf(nPrimaryKey);
        if (index >= 0){
            mSenderList.remove(index);
        }
        mSidePadReceiverKeyPad.hideKeyPad();
        hideKeyboardButton();
    }

    @Override
    public void onClick(View v) {
        // The keyboard button toggles the keypad between shown and hidden.
        if (v.getId() == R.id.keyboardButton) {
            Log.i(Global.szLog, "keyboardOnClick");
            if (mSidePadReceiverKeyPad != null){
                if (mSidePadReceiverKeyPad.isShown()){
                    mSidePadReceiverKeyPad.hideKeyPad();
                }
                else{
                    mSidePadReceiverKeyPad.showKeyPad();
                }
            }
        }
        else if(v.getId() == R.id.windowButton) {
            Log.i(Global.szLog, "windowOnClick");
            // Cancelling first makes the 2-second release window count from this press.
            mSwitchWindowTimer.cancel();
            // First press: key 100 goes down and stays down while 15 is tapped. Presses within the
            // next 2 seconds only tap 15, and the timer later releases 100 and 15.
            if (mWindowKeyStart){
                if(mMopReceiver != null){
                    mWindowKeyStart = false;
                    mMopReceiver.KeyboardDown((short) 100);
                    mMopReceiver.KeyboardDown((short) 15);
                    mMopReceiver.KeyboardUp((short) 15);
                }else{
                    Log.w(Global.szLog, "SidePadReceiverFragment::WindowButton::START Receiver is null");
                }
            }else{
                if(mMopReceiver!=null){
                    mMopReceiver.KeyboardDown((short)15);
                    mMopReceiver.KeyboardUp((short)15);
                }
                else
                    Log.w(Global.szLog, "SidePadReceiverFragment::WindowButton::SWITCH Receiver is null");
            }
            mSwitchWindowTimer.start();
        }
        else if (v.getId() == R.id.tab_play){
            // Play sends hide-off, then receiveCommand(0), then freeze-off, in that order.
            Uart.getInstance().sendHideOffCommand();
            Uart.getInstance().receiveCommand(0);
            Uart.getInstance().sendFreezeOffCommand();
        }
        else if (v.getId() == R.id.tab_stop){
            Uart.getInstance().sendHideOnCommand();
        }
        else if (v.getId() == R.id.tab_pause){
            Uart.getInstance().sendFreezeOnCommand();
        }

    }

    @Override
    public void onGlobalLayout() {
        // Height follows the announced aspect ratio: announced 1024x512 gives ratio 2.0, so a
        // panel 1000 wide yields 1000x500, truncated to int.
        if (mNeedAdjustReceiverAnnounceSize){
            float receiverRatio = ((float) mSidePadReceiverAdapter.getReceiverAnnounceWidth()) /
                    ((float) mSidePadReceiverAdapter.getReceiverAnnounceHeight());
            int ActuallWidth = mMopPanel.getWidth();
            int ActuallHeight =(int)((float) ActuallWidth / receiverRatio);


            mMopReceiver.changePanelSize(ActuallWidth,ActuallHeight);
            mMopReceiver.setReceiverActualSize(ActuallWidth, ActuallHeight);
            // A nonzero product means both virtual dimensions are set; if either is 0, the canvas
            // keeps the announced size and the frame buffer is left unchanged.
            if (mReceiverCapability.getCurrentVirtualScreenWidth() * mReceiverCapability.getCurrentVirtualScreenHeight() != 0){
                mMopPanel.setCanvasSize(mReceiverCapability.getCurrentVirtualScreenWidth(),
                        mReceiverCapability.getCurrentVirtualScreenHeight());
                mMopReceiver.setReceiverScreenSize(mReceiverCapability.getCurrentVirtualScreenWidth(),
                        mReceiverCapability.getCurrentVirtualScreenHeight(), false);
                mMopReceiver.ChangeFrameBuf(mReceiverCapability.getCurrentVirtualScreenWidth(),
                                            mReceiverCapability.getCurrentVirtualScreenHeight(),
                                            mMopReceiver.getComType(), false);
            }
            // Starts playback for the receiver's current primary key, passing (byte) -128.
            mMopReceiver.StartPlayImage(mMopReceiver.GetCurPrimaryKey(), (byte) -128);
            // Global layout fires on every layout pass, so clearing the flag makes the sizing and
            // start run once.
            mNeedAdjustReceiverAnnounceSize = false;
        }
    }
    /**
     * Shows both the keyboard and the window buttons on the UI thread, skipping any that are still
     * null.
     */
    private void showKeyboardButton(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImageButtonKeyboard != null){
                    mImageButtonKeyboard.setVisibility(View.VISIBLE);
                }
                if (mImageButtonWindow != null){
                    mImageButtonWindow.setVisibility(View.VISIBLE);
                }

            }
        });
    }
    /**
     * Hides both buttons with GONE, so they take no layout space.
     */
    private void hideKeyboardButton(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImageButtonKeyboard != null){
                    mImageButtonKeyboard.setVisibility(View.GONE);
                }
                if (mImageButtonWindow != null){
                    mImageButtonWindow.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Registered on the background layout but takes no action.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
    }

    /**
     * Returns true, consuming the back key, only when the keypad was shown and is now hidden;
     * otherwise it closes the render thread and returns false so the activity handles the key.
     */
    @Override
    public boolean onBackKeyPress() {
        boolean bResult = false;
        Log.i(TAG, "SidePadReceiverFragment::onBackKeyPress");
        if (mSidePadReceiverKeyPad.isShown()){
            mSidePadReceiverKeyPad.hideKeyPad();
            bResult = true;
        }
        else{
            if (mMopPanel != null){
                mMopPanel.closeRenderThread();
            }
        }
        return bResult;
    }

    /**
     * Handler that starts the render thread on request
     */
    final int WHAT_START_RENDER_THREAD = 2;
    /**
     * A Handler built with no arguments is bound to the Looper of the thread that constructs the
     * fragment.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            Log.i(Global.szLog, "SidePadReceiverFragment::dispatchMessage msg.what = " + msg.what);
            switch(msg.what){
                case WHAT_START_RENDER_THREAD:
                    if (mMopPanel != null){
                        mMopPanel.startRenderThread("render thread");
                    }
                    break;
                default:
                    break;
            }
            super.dispatchMessage(msg);
        }
        @Override
        public void handleMessage(Message msg) {
            Log.i(Global.szLog, "SidePadReceiverFragment::handleMessage");
            super.handleMessage(msg);
        }
    };
}
