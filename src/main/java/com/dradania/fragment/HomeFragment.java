package com.dradania.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.MainActivity;

import jp.co.casio.cassist.R;

/**
 * The home screen: one tile per drawer row from File to Settings. A tile's tag is the row it
 * opens, and it is named as that row is.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

	private String[] mHomeItemsArray;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup tiles = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
		mHomeItemsArray = getResources().getStringArray(R.array.home_items_array);
		for (int i = 0; i < tiles.getChildCount(); i++) {
			TextView tile = (TextView) tiles.getChildAt(i);
			tile.setText(mHomeItemsArray[Integer.parseInt((String) tile.getTag())]);
			tile.setOnClickListener(this);
		}
		return tiles;
	}

	@Override
	public void onResume() {
		NavigationBarBase.getInstance().setSystemActionBarTitle(mHomeItemsArray[MainActivity.HOME_INDEX]);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		((MainActivity) getActivity()).selectItem(Integer.parseInt((String) v.getTag()), null);
	}
}
