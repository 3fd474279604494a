/*
 * Shows the app's settings screen and routes taps on four entries to other screens, each of which
 * replaces the content frame and is pushed onto the back stack. onCreate loads the preferences
 * from XML and then adjusts three of them: the version entry, the user-name entry with its length
 * cap and empty check, and its change listener. The isFront flag is set in onResume and cleared in
 * onStop. It gates the error listener that lives from onCreateView to onDestroyView, so a client
 * error sends the activity to the home item only while this screen is in front.
 */
package com.dradania.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.dradania.preference.DrawToolSettingsPreference;
import com.dradania.preference.ProjectorModeSettingsPreference;
import com.dradania.preference.SettingsPreference;

import jp.co.casio.cassist.R;

public class SettingsFragment extends PreferenceFragment  {


	/**
	 * onPreferenceTreeClick compares a tapped entry's title with these strings, and the index
	 * decides the target: 0 opens PJConnectionFragment, 1 DrawToolSettingsPreference, 2
	 * ProjectorModeSettingsPreference and 3 LicenseFragment. Reordering the array changes which
	 * screen opens.
	 */
	private static final int[] mPreferenceTitles = new int[]{
											R.string.MSG_ID008,
											R.string.MSG_ID039,
											R.string.MSG_ID042,
											R.string.MSG_ID213
	};
	
	/**
	 * True from onResume until onStop. It is cleared in onStop, not onPause, so a paused but still
	 * visible screen still reacts to errors.
	 */
	boolean isFront = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new listener is registered each time the view is created and removed when it is
		// destroyed. Its callback may arrive on another thread, so the navigation inside is posted
		// to the UI thread.
		MOWPSClient.getInstance(getActivity()).registerErrorHandling(mErrorListener = new MOWPSClient.OnErrorListener() {
			
			@Override
			public void onError(int errorCode) {
				Log.d(getTag(),"SettingFragment:: isFront = "+isFront);
				// Errors that arrive while the screen is stopped are dropped, with no navigation.
				if(isFront){
					// The fragment can be detached before the error arrives, and again before the
					// posted runnable runs, so getActivity is checked at both points.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (getActivity() != null) {
									((MainActivity) getActivity()).selectItem(MainActivity.HOME_INDEX, null);
								}
							}
						});
					}
					
				}
			}
		});		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The listener is kept so that onDestroyView can unregister the same instance it registered.
	 */
	private MOWPSClient.OnErrorListener mErrorListener;

	@Override
	public void onDestroyView() {
		// This call pairs with the registration in onCreateView and passes the stored reference.
		MOWPSClient.getInstance(getActivity()).unregisterErrorHandling(mErrorListener);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		// The title is set on every resume, so returning from a sub-screen through the back stack
		// restores the settings title that the first branch of onPreferenceTreeClick replaces.
		NavigationBarBase.getInstance().setCustomActionBarTitle(
				getString(R.string.MSG_ID014));
		isFront  = true;
		super.onResume();
	}
	@Override
	public void onStop() {		
		isFront = false;
		super.onStop();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run first, because every findPreference lookup below needs the inflated
		// entries.
		addPreferencesFromResource(R.xml.preference_settings);

		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			
			// The entry's title becomes the installed versionName. If the package lookup fails,
			// the title keeps its XML value.
			this.getPreferenceScreen().findPreference("version_number").setTitle(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		EditTextPreference userNamePreference = (EditTextPreference)this.getPreferenceScreen().findPreference("user_name");
		// Typed user names are capped at 40 characters.
		userNamePreference.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
		String userName = SettingsPreference.getInstance(getActivity()).getUserName();
		userNamePreference.setTitle(userName);
		userNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean ret = true;
				// A name that trims to nothing, such as "   ", is rejected with a toast. Returning
				// false keeps the old value stored. A name such as " Ann " is accepted and stored
				// untrimmed.
				if(newValue.toString().trim().equals("")){
					Toast.makeText(getActivity(), "Username can not be empty", Toast.LENGTH_LONG).show();
					ret = false;
				}else{
					// On success the title shows the new value, matching the saved name shown by
					// onCreate.
					preference.setTitle(newValue.toString());
				}
				return ret;
			}
		});

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// An entry without a title skips the routing and gets only the default handling.
		if (preference.getTitle() == null) {
			return super.onPreferenceTreeClick(preferenceScreen, preference);

		}
		// Routing goes by the displayed title matching a resource string, not by preference key.
		if (preference.getTitle().equals(
				getResources().getString(mPreferenceTitles[0]))) {
			// Show the projector connection fragment
			final PJConnectionFragment pjConnectionFragement = new PJConnectionFragment();
			// The first two branches use "5" as the back stack name, and the others use
			// MainActivity constants.
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, pjConnectionFragement)
					.addToBackStack(Integer.toString(5))
					.commit();
			// Only this branch changes the bar title. onResume restores the settings title when
			// the user comes back.
			NavigationBarBase.getInstance().setCustomActionBarTitle(
					getString(mPreferenceTitles[0]));
		} else if (preference.getTitle().equals(
				getResources().getString(mPreferenceTitles[1]))) {
			// Show the drawing settings fragment
			final DrawToolSettingsPreference drawToolSettingsFragement = new DrawToolSettingsPreference();
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, drawToolSettingsFragement)
					.addToBackStack(Integer.toString(5))
					.commit();


		} else if (preference.getTitle().equals(
				getResources().getString(mPreferenceTitles[2]))) {

			// Show the projector mode settings fragment
			final ProjectorModeSettingsPreference fragment = new ProjectorModeSettingsPreference();
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, fragment)
					.addToBackStack(Integer.toString(MainActivity.PROJECTOR_MODE_SETTINGS_PREFERENCE))
					.commit();
		} else if (preference.getTitle().equals(
				getResources().getString(mPreferenceTitles[3]))) {

			// Show the license fragment
			final LicenseFragment fragment = new LicenseFragment();
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, fragment)
					.addToBackStack(Integer.toString(MainActivity.LICENSE_INDEX))
					.commit();
		}

		// Default handling also runs after a routed tap.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
