/*
 * Lists the projector inputs reported by the Uart singleton as tappable rows and marks the one
 * matching the current input source. Binding inflates one row per entry and tags each label with
 * its Parser.Projector record. A tap moves the check from mOldView to the tapped label, sends that
 * entry's id as a one-byte input-source command, and then calls receiveCommand and getInputSource
 * on the Uart.
 */
package com.dradania.preference;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradania.uart.Parser;
import com.dradania.uart.Uart;

import jp.co.casio.cassist.R;

public class ProjectorModePreference extends Preference implements View.OnClickListener {

    private static final String LOG_TAG = "ProjectorModePreference";

    /**
     * Label that currently shows the check; null until a row matches the input source or is
     * tapped.
     */
    private TextView mOldView;

    public static final int COMPUTER_1 = 0;
    public static final int COMPUTER_2 = 1;
    public static final int VIDEO = 2;
    public static final int S_VIDEO = 3;
    public static final int HDMI = 4;
    public static final int NETWORK = 5;

    public ProjectorModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.pref_projector_mode);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        init(view);
    }

    /**
     * Only the right-hand slot is used: the check mark, or a transparent color to hide it.
     */
    private void setColorItemSelected(TextView tv, boolean isChecked) {
        tv.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, isChecked ? R.drawable.icon_select_check_on :
                    android.R.color.transparent,
                    0);
    }
    

    private void init(View view) {
        LinearLayout contentView = (LinearLayout) view.findViewById(R.id.projector_mode_settings);
        TypedValue outValue = new TypedValue();
        // Gives each row the theme's standard touch feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The loop bound comes from getProjectorCount while the data comes from getProjectors, so
        // the list must hold at least that many entries.
        for (int i = 0; i < Uart.getInstance().getProjectorCount() ; i++) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.pref_projector_item, null);
            
            layout.setClickable(true);
            layout.setBackgroundResource(outValue.resourceId);
            
            // Adds 20 px of side padding only on versions above Android M.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                layout.setPadding(20,0,20,0);
            }
            
            TextView tv = (TextView) layout.findViewById(R.id.pref_projector_item);
            tv.setText(Uart.getInstance().getProjectors().get(i).mProjectorName);
            // The tag carries the whole record so onClick can read the id and name without a
            // lookup.
            tv.setTag(Uart.getInstance().getProjectors().get(i)); 
            
            tv.setClickable(true);
            tv.setOnClickListener(this);
            
            int projectorId = Uart.getInstance().getProjectors().get(i).mProjectorID;
            // If several entries match the current source, each gets a check and the last one
            // becomes mOldView.
            if (projectorId == Uart.getInstance().getInputSource()) {
                mOldView = tv;
                setColorItemSelected(mOldView, true);
            }
            
            contentView.addView(layout);            
        }
    }

    @Override
    public void onClick(View v) {
        Parser.Projector projector = (Parser.Projector) v.getTag();
        
        Log.d(LOG_TAG, "onClick: " + projector.mProjectorName);
        
        // Without this guard, the first tap with no matching row would fail on the null label.
        if (mOldView != null) {
            setColorItemSelected(mOldView, false);
        }
        setColorItemSelected((TextView) v, true);
        mOldView = (TextView) v;

        // The hex form is only logged.
        String projectorIDHex = Integer.toHexString(projector.mProjectorID);
        Log.d(LOG_TAG, "projector id hex value " + projectorIDHex);
        // The id is narrowed to one byte, so only its low 8 bits are sent.
        Uart.getInstance().sendInputSourceCommand(new byte[]{(byte) projector.mProjectorID});
        Uart.getInstance().receiveCommand(1);
        Uart.getInstance().getInputSource();
    }
}
