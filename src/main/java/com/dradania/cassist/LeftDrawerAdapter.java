/*
 * Feeds a navigation drawer list in which each row takes its label, icon and background by
 * position from three parallel arrays. Only the labels come from the caller; the icons and
 * backgrounds are fixed resource arrays.
 */
package com.dradania.cassist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.casio.cassist.R;

public class LeftDrawerAdapter extends BaseAdapter {

	private String[] mStrings;
	private TypedArray mBackgroundColors;
	/**
	 * Icons and backgrounds are matched to rows by index, so each array must be at least as long
	 * as the labels; getView throws for any row after the sixth.
	 */
	private int[] mDrawables = {R.drawable.icon_navi_home, R.drawable.icon_navi_file, R.drawable.icon_navi_camera, R.drawable.icon_navi_internet, R.drawable.icon_navi_pc, R.drawable.icon_navi_setting};
	private int[] mBackgroundDrawables = {R.drawable.drawable_home_file, R.drawable.drawable_home_file, R.drawable.drawable_home_camera, R.drawable.drawable_home_internet, R.drawable.drawable_home_pc_side_pad, R.drawable.drawable_home_settings};
	private Context mContext;
	private int mResourceId;
	private Drawable[] mIcons;

	public LeftDrawerAdapter(Context context, int resId, TypedArray backgroundColors, int[] drawables, String[] strings) {
		mContext = context;
		mResourceId = resId;
		mStrings = strings;
		mBackgroundColors = backgroundColors;
	}

	@Override
	public int getCount() {
		// The number of rows comes from the labels alone.
		return mStrings.length;
	}

	@Override
	public Object getItem(int position) {
		return mStrings[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A row is inflated only when no convertView is passed; either way it is bound to position.
		if(null == view) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(mResourceId, null);
		}
		((RelativeLayout) view).setBackgroundResource(mBackgroundDrawables[position]);
		// The layout given as resId must have a RelativeLayout root and contain these two ids;
		// otherwise the cast above throws or findViewById returns null and the next call throws.
		ImageView imgView = (ImageView) view.findViewById(R.id.icon_nav_home);
		imgView.setImageResource(mDrawables[position]);
		TextView txtView = (TextView) view.findViewById(R.id.text_nav_home);
		txtView.setText(mStrings[position]);
		return view;
	}

}
