/*
 * Builds the projector settings screen from XML. On creation it queries the Uart for connected
 * projectors and drops the input-source and volume entries when none are reported. Resuming sets
 * the navigation bar title, and every tree click is reported as unhandled without being passed to
 * the superclass.
 */
package com.dradania.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dradania.browser.NavigationBarBase;
import com.dradania.uart.Uart;

import jp.co.casio.cassist.R;

public class ProjectorModeSettingsPreference extends PreferenceFragment {
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_projector_mode_settings);
        

        // The count is read only after this exchange, so it comes from the latest reply handled by
        // the Uart.
        Uart.getInstance().sendEmptyCommand();       
        Uart.getInstance().receiveCommand(1);
        
        int projectorCount = Uart.getInstance().getProjectorCount();
        
        // With no projectors, the input-source and volume entries are removed so they cannot be
        // opened.
        if (projectorCount == 0 ) {
            getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("input_source"));
            getPreferenceScreen().removePreference(getPreferenceScreen().findPreference("volume"));
        } else {
            getPreferenceScreen().addPreference(getPreferenceScreen().findPreference("input_source"));
            getPreferenceScreen().addPreference(getPreferenceScreen().findPreference("volume"));
        }        
    } 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onResume() {      
        // The title is set on every resume, so returning to this screen restores it.
        NavigationBarBase.getInstance().setCustomActionBarTitle(
                getString(R.string.MSG_ID042));
        super.onResume();
    }

    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

}
