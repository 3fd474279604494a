/*
 * Shows three pen-size rows and keeps a check mark on the size stored in settings. A tap clears
 * the check on the stored size, applies the new stroke width to the PaintingView, and saves the
 * size through the PenController singleton. It then checks the size read back from settings, so
 * the mark follows what was stored rather than simply the tapped row.
 */
package com.dradania.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dradania.paint.PaintingView;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

public class PenSizePreference extends Preference implements View.OnClickListener {

    /**
     * Indices into mSizes and mIcons; their values equal PenController's size constants, which
     * setSize and getCurrentSize rely on.
     */
    private static final int SMALL_SIZE  = 0;
    private static final int MEDIUM_SIZE = 1;
    private static final int BIG_SIZE    = 2;

    private int mSizes[] = {
            R.id.settings_pen_size_small,
            R.id.settings_pen_size_medium,
            R.id.settings_pen_size_big,
    };

    private int mIcons[] = {
            R.drawable.icon_draw_l_small,
            R.drawable.icon_draw_l_medium,
            R.drawable.icon_draw_l_large,
    };

    private ArrayList<TextView> mSizesArrayList;
    private PenController mPenController;

    public PenSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.pref_pen_size_layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        init(view);
    }

    private void init(View view) {
        mSizesArrayList = new ArrayList<TextView>();
        mPenController = PenController.getInstance(view.getContext());
        
        for (int id : mSizes) {
            TextView mTextView = (TextView) view.findViewById(id);
            mTextView.setOnClickListener(this);
            mSizesArrayList.add(mTextView);
        }

        // Marks the stored size on every bind; the other rows keep whatever drawables the layout
        // gives them.
        changePenSizeStatus(true, getCurrentPenSize());
    }

    private void setPenSizeItemSelected(boolean isSelected, int position) {
        mSizesArrayList.get(position).setCompoundDrawablesWithIntrinsicBounds(
                mIcons[position], 0, isSelected ? R.drawable.icon_select_check_on : android.R.color.transparent,
                0);
    }

    private void changePenSize(int penSize) {
        PaintingView.getInstance(getContext()).changeStrokeWidth(penSize);
    }
        
    private void setPenSize(Context context, int size){
        mPenController.setSize(context, size);
    }
    
    private int getCurrentPenSize(){
        return mPenController.getCurrentSize(this.getContext());
    }
    
    /**
     * Single place that redraws a size row's check state.
     */
    private void changePenSizeStatus(boolean selected, int position) {
        setPenSizeItemSelected(selected, position);
    }

    @Override
    public void onClick(View v) {
        int index = 0;        
        // clear the previous settings
        changePenSizeStatus(false, getCurrentPenSize());

        // Modify current settings
        switch (v.getId()) {
            case R.id.settings_pen_size_small:
                index = SMALL_SIZE;
                break;
            case R.id.settings_pen_size_medium:
                index = MEDIUM_SIZE;
                break;
            case R.id.settings_pen_size_big:
                index = BIG_SIZE;
                break;
        }

        // Stroke width is the index plus one, for example medium gives 2; an unmatched id leaves
        // index 0 and applies the small size.
        changePenSize(index + 1);
        setPenSize(v.getContext(), index);
        
        // set new settings
        changePenSizeStatus(true, getCurrentPenSize());
                
    }
}
