/*
 * A settings row that shows a seek bar for the device volume, which is read and written through
 * the Uart singleton. Each time the row is bound, the bar gets its listener and the current
 * volume. When the user lifts their finger, a toast shows the new value, a 3-byte command carrying
 * it is sent, one reply is received, and the volume is read back.
 */
package com.dradania.preference;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dradania.uart.Uart;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.co.casio.cassist.R;

public class VolumePreference extends Preference {

    private final static String LOG_TAG = "VolumePreference";
    Context mContext  = null;

    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

	    // The layout must contain a SeekBar with id volume, because init casts that view directly.
	    setLayoutResource(R.layout.pref_volume);
    }/* end constructor */

    @Override
    protected void onBindView(View view) {
	    super.onBindView(view);

	    // 各Viewの初期化
	    init(view);
    }/* end onBindView(View) */


	/**
	 * 各Viewの初期化
	 */
	private void init(View v) {
		SeekBar volSeekBar = (SeekBar)v.findViewById(R.id.volume);
		// 現在の音量をバーに設定
		volSeekBar.setOnSeekBarChangeListener(mListener);
		// The listener is attached first, but its onProgressChanged is empty, so setting the
		// progress here sends nothing; only onStopTrackingTouch sends.
		int volume = Uart.getInstance().getVolume(volSeekBar);
		volSeekBar.setProgress(volume);

        // API23より大きいときは横の余白を設けること
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Above API 23, the row gets the bar's own left and right padding plus 20 px each,
            // with zero top and bottom.
            v.setPadding(volSeekBar.getPaddingLeft() + 20, 0, volSeekBar.getPaddingRight() + 20, 0);
        }
    }/* end init(View) */

	private SeekBar.OnSeekBarChangeListener mListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Context c = seekBar.getContext();
			int val = seekBar.getProgress();
			Short sval = (short) val;
			Toast.makeText(seekBar.getContext(), c.getString(R.string.MSG_ID062) + " : " + val , Toast.LENGTH_SHORT).show();
            // Command layout is byte 0 = 3, then the value as a little-endian short; progress 10
            // gives {3, 10, 0}.
            ByteBuffer setBuf = ByteBuffer.allocate(3);
            setBuf.order(ByteOrder.LITTLE_ENDIAN);
            byte setValue = 3;
            setBuf.put(setValue);
            setBuf.putShort(sval);
			Uart.getInstance().sendVolumeCommand(setBuf.array());
			// After sending, one reply is read, then getVolume refreshes the bar from the device.
			Uart.getInstance().receiveCommand(1);
			Uart.getInstance().getVolume(seekBar);
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	};

}/* end class */
