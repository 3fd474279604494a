/*
 * Follows one bookmark through its life on the browser screen. The action bar's favourite button
 * opens an editor where a name is typed and saved, after which the browser shows again and the
 * stored bookmark string holds the name with its comma escaped and the URL. The list, reached from
 * the options menu, then opens the bookmark in the browser and, on a second visit, deletes it,
 * leaving no stored bookmarks and an empty list. Each screen check idles the main looper before
 * reading the content frame.
 */
package com.dradania.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.cassist.MainActivity;
import com.dradania.preference.SettingsPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J13: the favourite button saves a bookmark; the list opens it in the browser and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class BookMarkTest {

    /**
     * Idling first lets pending fragment transactions run, so the fragment read is the one now on
     * screen.
     */
    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the bookmark list and taps its first row's entry id in the open/delete dialog. */
    private static void tapFirstBookmark(MainActivity activity, int entry) {
        shadowOf(activity).clickMenuItem(R.id.MSG_ID024);
        ListView list = ((BookMarkListFragment) shown(activity)).getListView();
        // The single-row check means each call expects the one bookmark saved earlier to still be
        // the only entry.
        assertEquals(1, list.getCount());
        assertEquals("My page, home", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        // Idles again so the screen change made by the dialog's entry has taken effect before the
        // caller looks.
        shown(activity);
    }

    @Test
    public void aBookmarkIsSavedListedOpenedAndDeleted() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.selectItem(MainActivity.INTERNET_INDEX, null);
        shown(activity);
        WebView web = (WebView) activity.findViewById(R.id.internet_webview);
        // Reporting every load as successful lets the web view client callbacks run, so loads
        // through the navigation bar complete.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        NavigationBarBase.getInstance().loadUrl("file:///tmp/page.html");

        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_favorite).performClick();
        Fragment editor = shown(activity);
        EditText name = (EditText) editor.getView().findViewById(R.id.internet_bookmark_editor);
        name.setText("My page, home");
        ListView rows = (ListView) editor.getView().findViewById(android.R.id.list);
        rows.getAdapter().getView(0, (View) name.getParent(), rows); // the list binds the row again
        editor.getView().findViewById(R.id.bookmark_ok).performClick();
        assertEquals(BrowserFragment.class, shown(activity).getClass());
        // Worked: the name "My page, home" is stored as "My page%2C home", its comma
        // percent-encoded since commas separate the stored fields, then the URL and a trailing
        // comma.
        assertEquals("My page%2C home,file:///tmp/page.html,", SettingsPreference.getInstance(activity).getBookMarks());

        // Loading another page first proves that opening the bookmark really changes the URL back
        // to the saved one.
        NavigationBarBase.getInstance().loadUrl("file:///tmp/other.html");
        tapFirstBookmark(activity, R.id.internet_bookmark_layout_dialog_open);
        assertEquals(BrowserFragment.class, shown(activity).getClass());
        assertEquals("file:///tmp/page.html", shadowOf(web).getLastLoadedUrl());

        tapFirstBookmark(activity, R.id.internet_bookmark_layout_dialog_delete);
        // Deleting the only bookmark leaves no stored string at all: null, not empty.
        assertNull(SettingsPreference.getInstance(activity).getBookMarks());
        assertEquals(0, ((BookMarkListFragment) shown(activity)).getListView().getCount());
    }
}
