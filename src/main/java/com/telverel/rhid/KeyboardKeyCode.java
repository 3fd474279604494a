/*
 * Builds, once when the class loads, a table from Android key codes to the scan codes sent to the
 * sender; callers look a key up by its Android code and read 0 as no key. Runs of consecutive
 * Android codes (letters, digits, function keys, numpad digits) are filled by loops, and the
 * remaining keys come from a table of pairs.
 */
package com.telverel.rhid;

import android.view.KeyEvent;

/**
 * Key codes sent to the sender: the Linux input event codes (KEY_ESC = 1, KEY_TAB = 15, KEY_UP = 103,
 * ...), the same numbers the side pad's own buttons send.
 */
public class KeyboardKeyCode
{
	/**
	 * Scan codes of the letters A to Z, in alphabetical order.
	 */
	public static final byte[] ascii2scancode = {
		30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50,
		49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44 };

	/**
	 * Indexed by Android key code; 0 where the key has no scan code.
	 */
	public static final int[] VirtualKeyMap = new int[KeyEvent.KEYCODE_VOLUME_MUTE + 1];

	/**
	 * Every Android code written here must be at most KEYCODE_VOLUME_MUTE, the table's last index;
	 * a larger one throws while the class loads.
	 */
	static
	{
		// Letters are consecutive Android codes, but their scan codes follow the keyboard layout,
		// so each comes from ascii2scancode: KEYCODE_A + 1, that is B, gets 48.
		for (int i = 0; i < 26; i++)
			VirtualKeyMap[KeyEvent.KEYCODE_A + i] = ascii2scancode[i];
		for (int i = 0; i < 9; i++)
			VirtualKeyMap[KeyEvent.KEYCODE_1 + i] = 2 + i;
		// KEYCODE_0 comes before KEYCODE_1 in Android's order, while its scan code 11 follows the
		// 10 of digit 9, so it is set apart from the loop that gives 1 to 9 the codes 2 to 10.
		VirtualKeyMap[KeyEvent.KEYCODE_0] = 11;
		for (int i = 0; i < 10; i++)
			VirtualKeyMap[KeyEvent.KEYCODE_F1 + i] = 59 + i;
		// F1 to F10 get 59 to 68; F11 and F12 break that run.
		VirtualKeyMap[KeyEvent.KEYCODE_F11] = 87;
		VirtualKeyMap[KeyEvent.KEYCODE_F12] = 88;
		// Indexed by numpad digit: NUMPAD_0 gets 82, NUMPAD_7 gets 71.
		int[] numpad = { 82, 79, 80, 81, 75, 76, 77, 71, 72, 73 };
		for (int i = 0; i < 10; i++)
			VirtualKeyMap[KeyEvent.KEYCODE_NUMPAD_0 + i] = numpad[i];
		int[][] keys = {
			{ KeyEvent.KEYCODE_ESCAPE, 1 }, { KeyEvent.KEYCODE_MINUS, 12 }, { KeyEvent.KEYCODE_EQUALS, 13 },
			{ KeyEvent.KEYCODE_DEL, 14 }, { KeyEvent.KEYCODE_TAB, 15 }, { KeyEvent.KEYCODE_LEFT_BRACKET, 26 },
			{ KeyEvent.KEYCODE_RIGHT_BRACKET, 27 }, { KeyEvent.KEYCODE_ENTER, 28 }, { KeyEvent.KEYCODE_CTRL_LEFT, 29 },
			{ KeyEvent.KEYCODE_SEMICOLON, 39 }, { KeyEvent.KEYCODE_APOSTROPHE, 40 }, { KeyEvent.KEYCODE_GRAVE, 41 },
			{ KeyEvent.KEYCODE_SHIFT_LEFT, 42 }, { KeyEvent.KEYCODE_BACKSLASH, 43 }, { KeyEvent.KEYCODE_COMMA, 51 },
			{ KeyEvent.KEYCODE_PERIOD, 52 }, { KeyEvent.KEYCODE_SLASH, 53 }, { KeyEvent.KEYCODE_SHIFT_RIGHT, 54 },
			{ KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 55 }, { KeyEvent.KEYCODE_ALT_LEFT, 56 }, { KeyEvent.KEYCODE_SPACE, 57 },
			{ KeyEvent.KEYCODE_CAPS_LOCK, 58 }, { KeyEvent.KEYCODE_NUM_LOCK, 69 }, { KeyEvent.KEYCODE_SCROLL_LOCK, 70 },
			{ KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 74 }, { KeyEvent.KEYCODE_NUMPAD_ADD, 78 }, { KeyEvent.KEYCODE_NUMPAD_DOT, 83 },
			{ KeyEvent.KEYCODE_NUMPAD_ENTER, 96 }, { KeyEvent.KEYCODE_CTRL_RIGHT, 97 }, { KeyEvent.KEYCODE_NUMPAD_DIVIDE, 98 },
			{ KeyEvent.KEYCODE_SYSRQ, 99 }, { KeyEvent.KEYCODE_ALT_RIGHT, 100 }, { KeyEvent.KEYCODE_MOVE_HOME, 102 },
			{ KeyEvent.KEYCODE_DPAD_UP, 103 }, { KeyEvent.KEYCODE_PAGE_UP, 104 }, { KeyEvent.KEYCODE_DPAD_LEFT, 105 },
			{ KeyEvent.KEYCODE_DPAD_RIGHT, 106 }, { KeyEvent.KEYCODE_MOVE_END, 107 }, { KeyEvent.KEYCODE_DPAD_DOWN, 108 },
			{ KeyEvent.KEYCODE_PAGE_DOWN, 109 }, { KeyEvent.KEYCODE_INSERT, 110 }, { KeyEvent.KEYCODE_FORWARD_DEL, 111 },
			{ KeyEvent.KEYCODE_VOLUME_MUTE, 113 }, { KeyEvent.KEYCODE_VOLUME_DOWN, 114 }, { KeyEvent.KEYCODE_VOLUME_UP, 115 },
			{ KeyEvent.KEYCODE_NUMPAD_EQUALS, 117 }, { KeyEvent.KEYCODE_BREAK, 119 }, { KeyEvent.KEYCODE_META_LEFT, 125 },
			{ KeyEvent.KEYCODE_META_RIGHT, 126 }, { KeyEvent.KEYCODE_MENU, 139 } };
		// Runs last, so a key listed both here and in a loop above ends up with this pair's scan
		// code.
		for (int[] k : keys)
			VirtualKeyMap[k[0]] = k[1];
	}
}
