/*
 * Presents eight pen colors as tappable rows, with a check mark on each color currently enabled,
 * and lets the user toggle them while keeping one to four enabled. The enabled set is an 8-bit
 * mask with one bit per color. It is read and written through the shared PenController, which
 * stores each color as its own flag in SettingsPreference. Binding builds the rows and paints each
 * check from the stored mask. A tap maps the row id to its bit and list position, checks the
 * bounds using the controller's bit count, then writes the flag and redraws that row.
 */
package com.dradania.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

public class PenColorPreference extends Preference implements View.OnClickListener {

    /**
     * One bit per color, in the same order as the three id arrays below; CYAN sits in the sign
     * bit, so as a byte it is negative (0x80 cast to byte is -128).
     */
    public static final byte BLACK = 0x01; 
    public static final byte WHITE = 0x02;
    public static final byte RED = 0x04;
    public static final byte BLUE = 0x08;
    public static final byte GREEN = 0x10;
    public static final byte YELLOW = 0x20;
    public static final byte MAGENTA = 0x40;
    public static final byte CYAN = (byte) 0x80;

    // Minimum and maximum number of colors that may be selected
    private static final int COLORS_LOWER_BOUND = 1;
    private static final int COLORS_UPPER_BOUND = 4;

    // UI code
    private int mLayoutIds[] = { 
            R.id.MSG_ID047,
            R.id.MSG_ID048, 
            R.id.MSG_ID049,
            R.id.MSG_ID050, 
            R.id.MSG_ID051, 
            R.id.MSG_ID052, 
            R.id.MSG_ID053,
            R.id.MSG_ID054,
    };

    /**
     * Check-mark labels in row order, so list index i matches bit i of the mask and the index
     * chosen in onClick.
     */
    private ArrayList<TextView> mCheckView;               

    /**
     * Parallel to mLayoutIds: entry i is the label inside row i, and init walks both arrays with
     * the same counter.
     */
    private int mViewIds[] = { 
            R.id.back_color_check_view,
            R.id.white_color_check_view, 
            R.id.red_color_check_view,
            R.id.blue_color_check_view, 
            R.id.green_color_check_view, 
            R.id.yellow_color_check_view,
            R.id.magenta_color_check_view, 
            R.id.cyan_color_check_view, 
    };

    /**
     * Indexed by the bit position from getBitPosition, so the order must stay BLACK through CYAN;
     * for example RED 0x04 gives position 2 and the red icon.
     */
    private int mDrawablesIds[] = { 
            R.drawable.icon_draw_c_black,
            R.drawable.icon_draw_c_white, 
            R.drawable.icon_draw_c_red,
            R.drawable.icon_draw_c_blue, 
            R.drawable.icon_draw_c_green, 
            R.drawable.icon_draw_c_yellow,
            R.drawable.icon_draw_c_magenta,
            R.drawable.icon_draw_c_cyan, 
    };
    
    /**
     * Set during binding; onClick and the helper methods depend on init having run first.
     */
    private PenController mPenController;

    public PenColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.pref_pen_color_layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        init(view);
    }

    private void init(View view) {
        mCheckView = new ArrayList<TextView>();
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable background so each row shows touch feedback like a
        // standard list item.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        
        SettingsPreference pref = SettingsPreference.getInstance(getContext());
        mPenController = PenController.getInstance(view.getContext());
        
        // Position in mViewIds that pairs with the current row id.
        int count = 0;
        for (int layoutId : mLayoutIds) {
            
            LinearLayout layout = (LinearLayout) view.findViewById(layoutId);
            layout.setClickable(true);
            layout.setBackgroundResource(outValue.resourceId);
            layout.setOnClickListener(this);
            
            TextView tv = (TextView) view.findViewById(mViewIds[count]);
            
            // Only the yellow, magenta and cyan rows get the extra suffix text in parentheses.
            if(layoutId == R.id.MSG_ID052 || layoutId == R.id.MSG_ID053 || layoutId == R.id.MSG_ID054) {
                tv.append(" (" + view.getResources().getString(R.string.MSG_ID076) + ")");
            }
            
            mCheckView.add(tv);
            // Each row's check is drawn from the stored mask, so the screen matches the settings
            // on every bind.
            restoreColorItem(pref, tv);
            count++;
        }
    }

    /**
     * Reads the whole mask from settings for each row, so one bind does eight reads. The mask is
     * then cut down to this row's bit, and the row is drawn checked when that bit is set.
     */
    private void restoreColorItem(SettingsPreference pref, TextView tv) {
        
        byte colors = getColors(pref);
        byte colorFlag = 0;
        
        switch (tv.getId()) {
        case R.id.back_color_check_view:
            colorFlag = BLACK;
            colors = (byte) (colors & BLACK);
            break;
        case R.id.white_color_check_view:
            colorFlag = WHITE;
            colors = (byte) (colors & WHITE);            
            break;
        case R.id.red_color_check_view:
            colorFlag = RED;
            colors = (byte) (colors & RED);            
            break;
        case R.id.blue_color_check_view:
            colorFlag = BLUE;
            colors = (byte) (colors & BLUE);            
            break;
        case R.id.green_color_check_view:
            colorFlag = GREEN;
            colors = (byte) (colors & GREEN);            
            break;
        case R.id.yellow_color_check_view:
            colorFlag = YELLOW;
            colors = (byte) (colors & YELLOW);            
            break;
        case R.id.magenta_color_check_view:
            colorFlag = MAGENTA;
            colors = (byte) (colors & MAGENTA);            
            break;
        case R.id.cyan_color_check_view:
            colorFlag = CYAN;
            colors = (byte) (colors & CYAN);            
            break;
        }
        // After masking, colors is either 0 or the row's bit. Every bit but CYAN gives a positive
        // byte, while CYAN's bit gives -128, so the extra CYAN test is what lets the cyan row show
        // as checked.
        setColorItemSelected(tv, colorFlag, colors > 0 || colors == CYAN);
    }

    private void setColorItemSelected(TextView tv, byte colorFlag, boolean isChecked) {
        // Color icon on the left and either the check mark or a transparent color on the right;
        // the top and bottom slots stay empty.
        tv.setCompoundDrawablesWithIntrinsicBounds(
                mDrawablesIds[getBitPosition(colorFlag)], 0, isChecked ? R.drawable.icon_select_check_on : android.R.color.transparent,
                0);
    }
    
    private int getBitPosition(byte n){
        return mPenController.getBitPosition(n);
    }

    @Override
    public void onClick(View v) { 
        int index = 0;
        byte colorFlag = 0;
        SettingsPreference pref = SettingsPreference.getInstance(getContext());
        // The mask is read fresh from settings on each tap rather than cached, so it reflects any
        // earlier toggles.
        byte colors = getColors(pref);
        
        switch (v.getId()) {        
            case R.id.MSG_ID047:  
                colorFlag = BLACK;
                index = 0;           
                break;
            case R.id.MSG_ID048:
                colorFlag = WHITE;
                index = 1;
                break;
            case R.id.MSG_ID049:
                colorFlag = RED;
                index = 2;               
                break;
            case R.id.MSG_ID050:
                colorFlag = BLUE;
                index = 3;                 
                break;
            case R.id.MSG_ID051:
                colorFlag = GREEN;
                index = 4;                  
                break;
            case R.id.MSG_ID052:
                colorFlag = YELLOW;
                index = 5;
                break;
            case R.id.MSG_ID053:
                colorFlag = MAGENTA;
                index = 6;
                break;
            case R.id.MSG_ID054:
                colorFlag = CYAN;
                index = 7;
                break;
        }
        
        // Deselect only when the color is on and more than one is on; select only when it is off
        // and fewer than four are on. Any other tap changes nothing. For example, with mask 0x0F
        // (black, white, red, blue), a tap on green finds its bit off but four bits set, so it is
        // ignored.
        if ((colors & colorFlag) == colorFlag && countSetBits(colors) > COLORS_LOWER_BOUND) {
            // Passing false only clears the stored flag; the pen in the painting view keeps its
            // current color.
            setCurrentColor(v.getContext(), pref, colorFlag, false);
            setColorItemSelected(mCheckView.get(index), colorFlag, false);
        } 
        else if ((colors & colorFlag) != colorFlag && countSetBits(colors) < COLORS_UPPER_BOUND) { 
            // Passing true stores the flag and also switches the painting view's pen to this
            // color.
            setCurrentColor(v.getContext(), pref, colorFlag, true);
            setColorItemSelected(mCheckView.get(index), colorFlag, true);
        }
    } 
    
    /**
     * Delegates to the controller, whose count handles CYAN's sign bit.
     */
    private int countSetBits(byte n){
        return mPenController.countSetBits(n);
    }
    
    private void setCurrentColor(Context context, SettingsPreference pref, byte color, boolean isChanged){
        mPenController.setCurrentColor(context, pref, color, isChanged);
    }
    
    private byte getColors(SettingsPreference pref){
        return mPenController.getColors(pref);
    }

}
