/*
 * Shows the splash layout and, 2000 ms after each resume, opens MainActivity and finishes itself.
 */
package com.dradania.cassist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import jp.co.casio.cassist.R;

public class SplashFragment extends Activity {
	private Handler mHandler;  
	private static final int THREAD_WAIT_TIME = 2000;
									  
  @Override  
  public void onCreate(Bundle icicle) {  
     super.onCreate(icicle);  
     setContentView(R.layout.fragment_splash);
     
  }  
  @Override
  public void onResume() {  
     if (mHandler == null) {
        mHandler = new Handler();
     }
     // Removing the pending callback first keeps repeated resumes from queuing more than one
     // launch.
     mHandler.removeCallbacks(myRunnable);
     mHandler.postDelayed(myRunnable, THREAD_WAIT_TIME);  
     super.onResume();
  }
  
  @Override  
  public void onDestroy() {  
	 // Removing the pending launch stops MainActivity from starting after this screen is
	 // destroyed.
	 mHandler.removeCallbacks(myRunnable);  
     mHandler = null;  
     super.onDestroy();  
  }
  private Runnable myRunnable = new Runnable() {  
     @Override
     public void run() {
        Intent mainIntent = new Intent(SplashFragment.this, MainActivity.class);  
        SplashFragment.this.startActivity(mainIntent);  
        SplashFragment.this.finish();  
     }
  }; 
}
