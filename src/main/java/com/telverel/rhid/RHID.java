/*
 * Holds pointer-mode codes and a global multi-touch flag, plus the callback interface through
 * which remote input is delivered to a listener: mouse moves and buttons, key down and up, touch
 * moves and end, wheel steps and string input.
 */
package com.telverel.rhid;

public class RHID
{
    public static boolean multiTouch=false;
    /**
     * Mode codes are spaced by ten, and 0 means the mode is unknown.
     */
    public static final int POIN_UNKNOWN  = 0;
    public static final int POIN_TOUCH    = 10;
    public static final int POIN_MOUSE    = 20;
    public static final int POIN_TOUCH_INJECTION    = 30;
    public static interface RHIDListener
    {      
	    public void onMouseMove(float xRel, float yRel, boolean bLeftButton, boolean bRightButton);
	    public void onLeftButtonPress();
	    public void onRightButtonPress();
	    
	    public void onKeyboardDown(int keyCode);
	    public void onKeyboardUp(int keyCode);
	    
	    public void onTouchMove(char pID, short xRel8_16,short yRel8_16,char flags);
	    public void onTouchEnd();
	    
	    public void onMouseWheel(float uDistance);
	    
	    public void onSendStringInput(byte[] keys, String strEnglish);
	    
	}
}
