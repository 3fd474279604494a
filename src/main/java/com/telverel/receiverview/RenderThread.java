/*
 * Runs a drawing loop on its own thread: while mRun is set, it waits for the panel to report it is
 * ready, locks the surface's canvas, has the panel draw into it while holding the holder's lock,
 * and then posts the canvas. Callers end the loop with setRunning(false), and any exception other
 * than an interrupt also clears mRun.
 */
package com.telverel.receiverview;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

import com.telverel.receiverutil.Define;

import java.util.concurrent.TimeUnit;

@SuppressLint("WrongCall")
public class RenderThread extends Thread {
	private SurfaceHolder _surfaceHolder;
	private PinchSurfaceView _panel;
	/**
	 * Volatile, so a setRunning call from another thread is seen by the loop.
	 */
	public volatile boolean mRun = false;
	public boolean mPause = false;


	Canvas canvas=null;
	

	public RenderThread( SurfaceHolder surfaceHolder , PinchSurfaceView panel ) {
		_surfaceHolder = surfaceHolder;
		_panel = panel;	
		mRun = false;
		mPause= false;
	}

	public void setRunning(boolean run) {

		Log.i(Define.szLog, "RenderThread::setRunning " + run);
		mRun = run;
	}
	
	public boolean isRunning() {

		return mRun;
	}

	@Override
	public void run() {
		while (mRun) {
			
			canvas = null;

			// This skip comes before the try, so no unlock or post is attempted for this pass.
			if (_panel.isrReadyToDraw() == false) continue;
			// try to get a canvas for editing
			try {

				canvas = _surfaceHolder.lockCanvas();
				synchronized (_surfaceHolder) {
					if (canvas != null) {
						_panel.doDraw(canvas);						
					} else {
						// A null canvas means the surface could not be locked, so the loop waits
						// 100 ms before trying again.
						TimeUnit.MILLISECONDS.sleep(100);
					}
				}
				
			} catch (InterruptedException e) {
				Log.e(Define.szLog, "RenderThread " + e );
			} catch ( Exception e ){
				e.printStackTrace();
				Log.e(Define.szLog, "RenderThread " + e + " kill thread itself" );
				mRun = false;
			}	
			finally {
				try {
					// in case something unexpected happened ...
					_surfaceHolder.unlockCanvasAndPost(canvas);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		}
	}

}
