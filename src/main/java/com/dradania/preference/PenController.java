/*
 * Holds pen color and size state and translates between the settings store and the painting view.
 * Colors are an 8-bit mask built from eight boolean flags in SettingsPreference. setCurrentColor
 * writes one flag and, when enabling, also switches the PaintingView pen to the matching palette
 * number. One instance is created lazily by getInstance; its constructor seeds default colors when
 * none are stored and reapplies the small size when that is what is stored. The bit-count and
 * bit-position helpers take care of CYAN occupying the byte's sign bit.
 */
package com.dradania.preference;

import android.content.Context;

import com.telverel.wifidocutil.PaletteConfig;
import com.dradania.paint.PaintingView;

public class PenController {

    public static final byte BLACK = 0x01; 
    public static final byte WHITE = 0x02;
    public static final byte RED = 0x04;
    public static final byte BLUE = 0x08;
    public static final byte GREEN = 0x10;
    public static final byte YELLOW = 0x20;
    public static final byte MAGENTA = 0x40;
    public static final byte CYAN = (byte) 0x80;

    public static final int SMALL_SIZE = 0;
    public static final int MEDIUM_SIZE = 1;
    public static final int BIG_SIZE = 2;
    
    private static final String LOG_TAG = "PenController"; 
    
    /**
     * Shared instance created by the first getInstance call.
     */
    private static PenController sPreferenceController;
    /**
     * Scratch value overwritten by every getColors call.
     */
    private byte mColors;
    private SettingsPreference mSettings;

    /**
     * Maps the slot computed in getBitPosition back to the bit index.
     */
    private int mLookup[] = {7,0,5,1,6,4,3,2};
    
    private PenController(Context context){
        mSettings = SettingsPreference.getInstance(context);
        init(context);
    }
    
    public static PenController getInstance(Context context) {
        // Not synchronized; only the first caller's Context is used to build the instance, and
        // later contexts are ignored.
        return sPreferenceController == null ? sPreferenceController = new PenController(context) : sPreferenceController;
    }
    
    private void init(Context context) {      
        // With no color flag stored, black, white, red and blue are enabled (mask 0x0F) and black
        // becomes the pen color.
        if (getColors(mSettings) == 0) {
            startDefaultColor(context, mSettings);
        }
        
        if (getSize(context).equalsIgnoreCase("small")) {
            startDefaultSize(context);
        }       
    }
    
    private void startDefaultColor(Context context, SettingsPreference pref) {  

        // Each call stores a flag and, with true, also changes the pen, so the pen passes through
        // these four colors before the final switch to black.
        setCurrentColor(context, pref, BLACK, true);
        setCurrentColor(context, pref, WHITE, true);
        setCurrentColor(context, pref, RED, true);
        setCurrentColor(context, pref, BLUE, true);
        // initial settings
        changePenColor(context, PaletteConfig.COLOR_BLACK_NUM);
    }

    private void changePenColor(Context context, int colorSelected) {
        PaintingView.getInstance(context).changePenColor(colorSelected);
    }
    
    private void startDefaultSize(Context context) {
        setSize(context, SMALL_SIZE);
        
        // Initial settings
        changeStrokeWidth(context, SMALL_SIZE + 1);
    }
    
    private void changeStrokeWidth(Context context, int strokeWidth) {
        PaintingView.getInstance(context).changeStrokeWidth(strokeWidth);
    }
    
    /**
     * Only the lowest set bit of color is handled, because the tests run as an else-if chain from
     * BLACK upward; for example, 0x06 updates WHITE only. A color of 0 writes no flag, and with
     * isChanged it sends palette number 0.
     */
    public void setCurrentColor(Context context, SettingsPreference pref, byte color, boolean isChanged) {
        int colorSelected = 0;

        if ((color & BLACK) == BLACK) {
            pref.setBlackColorKey(isChanged);
            colorSelected = PaletteConfig.COLOR_BLACK_NUM;
        } else if ((color & WHITE) == WHITE) {
            pref.setWhiteColorKey(isChanged);
            colorSelected = PaletteConfig.COLOR_WHITE_NUM;
        } else if ((color & RED) == RED) {
            pref.setRedColorKey(isChanged);
            colorSelected = PaletteConfig.COLOR_RED_NUM;
        } else if ((color &  BLUE) == BLUE) {
            pref.setBlueColorKey(isChanged);
            colorSelected = PaletteConfig.COLOR_BLUE_NUM;
        } else if ((color & GREEN) == GREEN) {
            pref.setGreenColorKey(isChanged);
            colorSelected = PaletteConfig.COLOR_GREEN_NUM;
        } else if ((color & YELLOW) == YELLOW) {
            pref.setYellowColorKey(isChanged);
            colorSelected = PaletteConfig.COLOR_YELLOW_NUM;
        } else if ((color & MAGENTA) == MAGENTA) {
            pref.setMagentaColorKey(isChanged);
            colorSelected = PaletteConfig.COLOR_MAGENTA_NUM;
        } else if ((color & CYAN) == CYAN) {
            pref.setCyanColorKey(isChanged);
            colorSelected = PaletteConfig.COLOR_CYAN_NUM;
        } 
        
        //update the paintingView color
        if(isChanged) {
            changePenColor(context, colorSelected);
        }
    }
    
    /**
     * ORs in one bit per stored flag; with black and cyan on, the result is 0x81, which is -127 as
     * a byte.
     */
    public byte getColors(SettingsPreference pref) {
        mColors = 0x00;
        mColors |= pref.getBlackColorKey() ? BLACK : 0;
        mColors |= pref.getWhiteColorKey() ? WHITE : 0;
        mColors |= pref.getRedColorKey() ? RED : 0;
        mColors |= pref.getBlueColorKey() ? BLUE : 0;
        mColors |= pref.getGreenColorKey() ? GREEN : 0;
        mColors |= pref.getYellowColorKey() ? YELLOW : 0;
        mColors |= pref.getMagentaColorKey() ? MAGENTA : 0;
        mColors |= pref.getCyanColorKey() ? CYAN : 0;
        return mColors;
    }
    
    int getBitPosition(byte n){
        // Expects one bit set. Multiplying by 0x1d and keeping bits 4 to 6 gives each of the seven
        // low bits its own slot: RED 0x04 × 29 = 116, 116 >> 4 = 7, mLookup[7] = 2. CYAN is tested
        // first because its byte is negative and would sign-extend. An input of 0 also returns 7.
        return (n & CYAN) == CYAN ? mLookup[0] : mLookup[((n * 0x1d) >> 4) & 7];
    }
    
    /**
     * Returns the palette numbers of the set bits in order from black to cyan; the length comes
     * from countSetBits, so every slot is filled; for example, 0x05 gives black then red.
     */
    public int[] syncColors(byte color) {
        
        int index = 0;
        int colors[] = new int[countSetBits(color)];

        if ((color & BLACK) == BLACK) {
            colors[index++] = PaletteConfig.COLOR_BLACK_NUM;
        }

        if ((color & WHITE) == WHITE) {
            colors[index++] = PaletteConfig.COLOR_WHITE_NUM;
        }

        if ((color & RED) == RED) {
            colors[index++] = PaletteConfig.COLOR_RED_NUM;
        }

        if ((color &  BLUE) == BLUE) {
            colors[index++] = PaletteConfig.COLOR_BLUE_NUM;
        }

        if ((color & GREEN) == GREEN) {
            colors[index++] = PaletteConfig.COLOR_GREEN_NUM;
        }

        if ((color & YELLOW) == YELLOW) {
            colors[index++] = PaletteConfig.COLOR_YELLOW_NUM;
        }

        if ((color & MAGENTA) == MAGENTA) {
            colors[index++] = PaletteConfig.COLOR_MAGENTA_NUM;
        } 
        
        if ((color & CYAN) == CYAN) {
            colors[index++] = PaletteConfig.COLOR_CYAN_NUM;
        } 
        
        return colors;
    }
    
    public int countSetBits(byte n){
        int c = 0;
        
        // CYAN is counted apart and then cleared, because a negative byte would fail the n > 0
        // loop test.
        if((n & CYAN) == CYAN) {
            ++c;
        }
        n &= 0x7F;
        while (n > 0) {
            // Clears the lowest set bit on each pass; for 0x8D, cyan counts 1 and 0x0D takes three
            // passes, so the result is 4.
            n &= (n - 1) ;
            c++;
        }
        return c;
    }
    

    public void setSize(Context context, int size) {
        SettingsPreference preference = SettingsPreference.getInstance(context);
        // Sizes outside 0 to 2 write nothing.
        switch (size) {
            case SMALL_SIZE:
                preference.setSmallSizeKey();
                break;
            case MEDIUM_SIZE:
                preference.setMediumSizeKey();
                break;               
            case BIG_SIZE:
                preference.setBigSizeKey();
                break;
        }
    }

    public String getSize(Context context) {
        return SettingsPreference.getInstance(context).getSizeKey();
    }

    public int getCurrentSize(Context context) {
        int position = SMALL_SIZE;
        String size = getSize(context);
        
        // Matching ignores case, and any unrecognised string falls back to SMALL_SIZE.
        if (size.equalsIgnoreCase("big")) {
            position = BIG_SIZE;
        } else if (size.equalsIgnoreCase("medium")) {
            position = MEDIUM_SIZE;
        } else if (size.equalsIgnoreCase("small")) {
            position = SMALL_SIZE;
        }
        return position;
    
    }
}
