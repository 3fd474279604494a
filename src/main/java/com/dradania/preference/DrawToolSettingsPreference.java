/*
 * Shows draw-tool settings built from an XML preference resource and does not handle preference
 * clicks itself.
 */
package com.dradania.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import jp.co.casio.cassist.R;

public class DrawToolSettingsPreference extends PreferenceFragment {

	private static final String TAG = "DrawToolSettings";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_draw_tool_settings);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Returns false without calling the superclass, so no click is reported as handled here.
		return false;
	}

}
