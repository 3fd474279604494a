/*
 * Checks the settings list, and holds the helpers the preference tests reuse to find, tap and read
 * rows of a settings screen. The test enters Alice, then blanks, as the user name: the blank entry
 * must be refused with a toast while Alice stays as title and stored name. Then the licence row
 * and the connection row must each open their screen, with a back press between them.
 */
package com.dradania.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dradania.cassist.MainActivity;
import com.dradania.preference.SettingsPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J16: the settings list: user name, version, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the row of preference in the list of the settings screen shown, as a finger would. */
    public static void tap(PreferenceFragment screen, Preference preference) {
        // Clicks each row whose item is this very Preference object, compared by reference,
        // building the row view through the adapter; if none matches nothing is clicked, but the
        // looper is still idled.
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row position of a settings screen's list, as it shows when scrolled to. */
    public static View rowView(PreferenceFragment screen, int position) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        // The adapter builds the row view anew each call, so it serves rows the list has not laid
        // out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row of the settings list whose title is the string title. */
    public static Preference row(SettingsFragment settings, int title) {
        // Walks the top-level preferences by index with no bound, so a title that is absent ends
        // in an exception past the last row rather than a null.
        for (int i = 0; ; i++) {
            Preference p = settings.getPreferenceScreen().getPreference(i);
            // String.valueOf turns a null title into "null", so a row without a title is skipped
            // instead of throwing.
            if (settings.getString(title).equals(String.valueOf(p.getTitle()))) return p;
        }
    }

    /** The screen the content frame shows once the app is idle. */
    public static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void anEmptyUserNameIsRefusedAndANameBecomesTheLoginName() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.selectItem(MainActivity.SETTINGS_INDEX, null);
        SettingsFragment settings = (SettingsFragment) shown(activity);
        assertEquals("1.0", settings.findPreference("version_number").getTitle().toString());

        EditTextPreference userName = (EditTextPreference) settings.findPreference("user_name");
        // Alice goes first, so the blank entry that follows must be refused while Alice is kept.
        for (String typed : new String[] {"Alice", "  "}) {
            tap(settings, userName);
            userName.getEditText().setText(typed);
            ((AlertDialog) userName.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idled after each OK so the toast and the new title are in place before the next tap.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Username can not be empty", ShadowToast.getTextOfLatestToast());
        assertEquals("Alice", userName.getTitle().toString());
        assertEquals("Alice", SettingsPreference.getInstance(activity).getUserName());

        tap(settings, row(settings, R.string.MSG_ID213));
        assertEquals(LicenseFragment.class, shown(activity).getClass());
        activity.onBackPressed();
        // The shown settings screen is fetched again after going back, not taken from the earlier
        // reference.
        settings = (SettingsFragment) shown(activity);
        tap(settings, row(settings, R.string.MSG_ID008));
        assertEquals(PJConnectionFragment.class, shown(activity).getClass());
    }
}
