/*
 * Picks text sizes for list, folder and settings screens from the device's screen size class. The
 * constructor reads the size class once from the context's configuration. Every getter then maps
 * it to one of two values: a smaller one for small screens and a larger one for every other class.
 */
package com.telverel.wifidocutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;

public class TypeSetting
{
	static final int	SCREEN_SMALL		= 0;
	static final int	SCREEN_NORMAL		= 1;
	static final int	SCREEN_LARGE		= 2;
	static final int	SCREEN_XLARGE		= 3;
	static final int	SCREEN_UNDERDEFINE	= 4;
	
	/**
	 * Set only by the constructor, to one of the five SCREEN_ constants. It stays
	 * SCREEN_UNDERDEFINE when the configuration reports no recognised size.
	 */
	int					mScreenSize;
	
	int					screenLayout;
	
	Context				mContext = null;
	
	@SuppressLint("InlinedApi")
	public TypeSetting(Context _Context)
	{
		mScreenSize = SCREEN_UNDERDEFINE;
		screenLayout = 0;
		
		this.mContext = _Context;
		
		screenLayout = mContext.getResources().getConfiguration().screenLayout;
		// Keeps only the size bits of screenLayout and drops the other layout flags packed into
		// the same int.
		screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenLayout)
		{
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				mScreenSize = SCREEN_SMALL;
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				mScreenSize = SCREEN_NORMAL;
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				mScreenSize = SCREEN_LARGE;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				// XLARGE falls into default, which only breaks, so the result is the same as if it
				// had its own break.
				mScreenSize = SCREEN_XLARGE;
			default:
				break;
		}
	}
	
	public int getReceiverItemTitleTextSize()
	{
		int TextSize = 18;
		
		// Only SCREEN_SMALL, or a value outside the constants, gets 18. The other four, including
		// an undefined size, get 22, so a normal phone screen gets 22.
		switch (mScreenSize)
		{
			case SCREEN_SMALL:
			default:
			{
				TextSize = 18;
				break;
			}
			case SCREEN_NORMAL:
			case SCREEN_LARGE:
			case SCREEN_XLARGE:
			case SCREEN_UNDERDEFINE:
			{
				TextSize = 22;
				break;
			}
		}
		return TextSize;
	}
	
	public int getReceiverItemIPTextSize()
	{
		int TextSize = 12;
		
		// Same two-way mapping as the other getters: 12 on small screens, 15 otherwise.
		switch (mScreenSize)
		{
			case SCREEN_SMALL:
			default:
			{
				TextSize = 12;
				break;
			}
			case SCREEN_NORMAL:
			case SCREEN_LARGE:
			case SCREEN_XLARGE:
			case SCREEN_UNDERDEFINE:
			{
				TextSize = 15;
				break;
			}
		}
		return TextSize;
	}
	
	public int getFolderTextSize()
	{
		int TextSize = 12;
		
		// 12 on small screens and 18 for every other class, the same pair that getFileTextSize
		// uses.
		switch (mScreenSize)
		{
			case SCREEN_SMALL:
			default:
			{
				TextSize = 12;
				break;
			}
			case SCREEN_NORMAL:
			case SCREEN_LARGE:
			case SCREEN_XLARGE:
			case SCREEN_UNDERDEFINE:
			{
				TextSize = 18;
				break;
			}
		}
		return TextSize;
	}
	
	public int getFileTextSize()
	{
		int TextSize = 12;
		
		switch (mScreenSize)
		{
			case SCREEN_SMALL:
			default:
			{
				TextSize = 12;
				break;
			}
			case SCREEN_NORMAL:
			case SCREEN_LARGE:
			case SCREEN_XLARGE:
			case SCREEN_UNDERDEFINE:
			{
				TextSize = 18;
				break;
			}
		}
		return TextSize;
	}
	
	public int getSettingTitleTextSize()
	{
		int TextSize = 22;
		
		switch (mScreenSize)
		{
			case SCREEN_SMALL:
			default:
			{
				TextSize = 22;
				break;
			}
			case SCREEN_NORMAL:
			case SCREEN_LARGE:
			case SCREEN_XLARGE:
			case SCREEN_UNDERDEFINE:
			{
				TextSize = 25;
				break;
			}
		}
		return TextSize;
	}
	
	public int getSettingSubTitleTextSize()
	{
		int TextSize = 13;
		
		switch (mScreenSize)
		{
			case SCREEN_SMALL:
			default:
			{
				TextSize = 13;
				break;
			}
			case SCREEN_NORMAL:
			case SCREEN_LARGE:
			case SCREEN_XLARGE:
			case SCREEN_UNDERDEFINE:
			{
				TextSize = 15;
				break;
			}
		}
		return TextSize;
	}
	
	public int getSettingCopyRightTitleTextSize()
	{
		int TextSize = 18;
		
		switch (mScreenSize)
		{
			case SCREEN_SMALL:
			default:
			{
				TextSize = 18;
				break;
			}
			case SCREEN_NORMAL:
			case SCREEN_LARGE:
			case SCREEN_XLARGE:
			case SCREEN_UNDERDEFINE:
			{
				TextSize = 20;
				break;
			}
		}
		return TextSize;
	}
	
	public int getSettingCopyRightSubTitleTextSize()
	{
		int TextSize = 10;
		
		switch (mScreenSize)
		{
			case SCREEN_SMALL:
			default:
			{
				TextSize = 10;
				break;
			}
			case SCREEN_NORMAL:
			case SCREEN_LARGE:
			case SCREEN_XLARGE:
			case SCREEN_UNDERDEFINE:
			{
				TextSize = 12;
				break;
			}
		}
		return TextSize;
	}
}
