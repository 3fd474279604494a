/*
 * Opens the browser from the drawer, types an address into the action bar's URL field and sends it
 * with the Go action, then checks that the web view loaded it, that the Back menu item moves to
 * the previous history entry and that Refresh reloads exactly once. The web view's history is
 * seeded before typing so Back has a page to return to.
 */
package com.dradania.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.dradania.cassist.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import jp.co.casio.cassist.R;
import standin.host.Start;

/** J12: Internet opens the browser; an address typed in the bar loads; back and refresh. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void aTypedUrlLoads() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        activity.selectItem(MainActivity.INTERNET_INDEX, null);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) activity.findViewById(R.id.internet_webview);
        ShadowWebView engine = shadowOf(web);
        // the host's web view renders nothing: it reports each load as done and keeps the history given it
        engine.performSuccessfulPageLoadClientCallbacks();
        // With these two entries page.html is current and Back lands on first.html.
        engine.pushEntryToHistory("file:///tmp/first.html");
        engine.pushEntryToHistory("file:///tmp/page.html");

        UrlInputView bar = (UrlInputView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_text_search);
        bar.setText("file:///tmp/page.html");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Idling lets a load posted to the main looper run before the last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///tmp/page.html", engine.getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.menu_back);
        assertEquals("file:///tmp/first.html", web.getUrl());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, engine.getReloadInvocations());
    }
}
