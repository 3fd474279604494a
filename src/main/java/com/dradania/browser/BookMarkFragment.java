package com.dradania.browser;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dradania.preference.SettingsPreference;

import jp.co.casio.cassist.R;

//
// Create/register a new bookmark
//
public class BookMarkFragment extends PreferenceFragment implements View.OnClickListener {

    /**
     * Tag for log output from this fragment.
     */
    private static final String LOG_TAG = "BookMarkFragment";  // Log tag

    // milliseconds after which the dialog is closed
    private static final int ALERT_DIALOG_WAIT_TIME = 2000;

    private LinearLayout mParent;
    private LinearLayout mButtonGroup;
    private AlertDialog.Builder mBuilder;

    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load the preference menu from a resource
        addPreferencesFromResource(R.xml.preference_bookmark);
    }

    /**
     * The action bar title is set before super.onResume() runs.
     */
    @Override
    public void onResume() {
        // Set custom action bar
        NavigationBarBase.getInstance().setCustomActionBarTitle(getString(R.string.MSG_ID024));
        super.onResume();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root that PreferenceFragment builds is cast to LinearLayout so the button row can be
        // appended below the preference list.
        mParent = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so initLayout() can add it to mParent itself.
        mButtonGroup = (LinearLayout) inflater.inflate(R.layout.pref_favorite_editor_buttons, null);
        // Needs mParent and mButtonGroup to be assigned first.
        initLayout();
        // One builder per view, reused by every confirmation dialog; each call overwrites its
        // title and message.
        mBuilder = new AlertDialog.Builder(getActivity());
        return mParent;
    }

    private void initLayout() {
        // Add 'Ok' and 'Cancel' buttons to the bottom of the layout
        mParent.addView(mButtonGroup);
        Button okButton = (Button) mButtonGroup.findViewById(R.id.bookmark_ok);
        okButton.setOnClickListener(this);
        Button cancelButton = (Button) mButtonGroup.findViewById(R.id.bookmark_cancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Shows the saved title and URL, then closes the dialog after ALERT_DIALOG_WAIT_TIME (2000
     * ms).
     */
    private void showAddBookMarkForBrowserDialog(final String title, final String url) {
        mBuilder.setTitle(title);
        mBuilder.setMessage(url);
        mAlertDialog = mBuilder.create();
        mAlertDialog.show();

        // close the dialog after a specified amount of time
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ALERT_DIALOG_WAIT_TIME);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                mAlertDialog.cancel();
                mAlertDialog = null;
            }
        }).start();
    }


    //
    // Event handler and related components
    //

    @Override
    public void onClick(View v) {
        // Only OK saves anything; every click, Cancel included, falls through to onBackPressed().
        switch (v.getId()) {
            case R.id.bookmark_ok:
                final String url  = NavigationBarBase.getInstance().getDisplayUrl().toString();
                final String title = SettingsPreference.getInstance(v.getContext()).getTitle();
                // Saved as a single "title,url" entry, each field escaped. BookMarkListFragment splits
                // the stored string on commas and reads it back as title/URL pairs.
                SettingsPreference.getInstance(v.getContext()).addBookMark(BookMarkListFragment.escapeField(title)+","+BookMarkListFragment.escapeField(url));
                showAddBookMarkForBrowserDialog(title, url);
                break;
        }

        // return to the previous page
        getActivity().onBackPressed();
    }
}
