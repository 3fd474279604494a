/*
 * Inflates the licence layout and, each time the screen resumes, puts the licence title in the
 * custom title view with the drawer indicator.
 */
package com.dradania.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradania.browser.NavigationBarBase;

import jp.co.casio.cassist.R;

/**
 * The licence text, opened from Settings.
 */
public class LicenseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_license, container, false);
	}

	@Override
	public void onResume() {
		// NavigationBarBase.create must already have run, or getInstance returns null here.
		NavigationBarBase.getInstance().setCustomActionBarTitle(getString(R.string.MSG_ID213));
		super.onResume();
	}
}
