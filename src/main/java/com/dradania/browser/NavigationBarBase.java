package com.dradania.browser;

import android.content.Context;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradania.cassist.MOActionBar;

import jp.co.casio.cassist.R;

/**
 * The app's one navigation bar, over MOActionBar: a screen's title (with or without the drawer
 * indicator), the browser's address bar with its favourite button, and the page progress. A page
 * is loaded in the web view the browser registers, from a bookmark or from an address typed in
 * the bar.
 */
public class NavigationBarBase implements TextView.OnEditorActionListener {

    private static NavigationBarBase sInstance = null;

    private final ActionBarActivity mActivity;
    private final ActionBarDrawerToggle mDrawerToggle;
    private final ProgressBar mProgressBar;
    private final MOActionBar mMOActionBar;
    private final UrlInputView mUrlInputView;
    private WebView mWebView;

    private NavigationBarBase(ActionBarActivity activity, ActionBarDrawerToggle drawerToggle, ProgressBar progressBar) {
        mActivity = activity;
        mDrawerToggle = drawerToggle;
        mProgressBar = progressBar;
        mMOActionBar = MOActionBar.getInstance(activity);
        mMOActionBar.setOnBrowserEditorActionListener(this);
        mUrlInputView = (UrlInputView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_text_search);
    }

    /** Must be called once the activity's support action bar is set, before getInstance. */
    public static void create(ActionBarActivity activity, ActionBarDrawerToggle drawerToggle, ProgressBar progressBar) {
        sInstance = new NavigationBarBase(activity, drawerToggle, progressBar);
    }

    public static NavigationBarBase getInstance() {
        return sInstance;
    }

    /** Logo and title, with the drawer indicator. */
    public void setSystemActionBarTitle(CharSequence title) {
        mMOActionBar.setSystemActionBarTitle(title);
        showIndicator();
    }

    /** The custom title view, with the drawer indicator. */
    public void setCustomActionBarTitle(CharSequence title) {
        mMOActionBar.setCustomActionBarTitle(title);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showIndicator();
    }

    /** Logo and title, without the drawer indicator; a null title keeps the current one. */
    public void showLogoAndTitleWithoutIndicator(CharSequence title) {
        mMOActionBar.changeToSystemActionBar();
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if (title != null) {
            mActivity.getSupportActionBar().setTitle(title);
        }
    }

    /** The address bar and favourite button in place of the title. */
    public void changeToWebActionBar() {
        mMOActionBar.changeToCustomActionBar(false);
        showIndicator();
        if (mWebView != null && mWebView.getUrl() != null) {
            setDisplayTitle(mWebView.getUrl());
        }
    }

    public void setFavoriteButton(View.OnClickListener listener) {
        mActivity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_favorite).setOnClickListener(listener);
    }

    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    public void loadUrl(String url) {
        if (mWebView != null) {
            setDisplayTitle(url);
            mWebView.loadUrl(url);
        }
    }

    /** Shows url in the address bar. */
    public void setDisplayTitle(String url) {
        mUrlInputView.setText(url);
    }

    /** The address shown in the bar, or null when it is empty. */
    public CharSequence getDisplayUrl() {
        return mUrlInputView.length() == 0 ? null : mUrlInputView.getText();
    }

    public String getWebViewTitle() {
        return mWebView == null ? null : mWebView.getTitle();
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    public void showActionBar() {
        mActivity.getSupportActionBar().show();
    }

    public void hideActionBar() {
        mActivity.getSupportActionBar().hide();
    }

    /** The drawer indicator in the home button's place; a change of display options drops it. */
    private void showIndicator() {
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.syncState();
    }

    /** Forgets the web view and this bar, as its activity goes away. */
    public void onDismiss() {
        mWebView = null;
        sInstance = null;
    }

    /** Go (or Enter) in the address bar loads what was typed, as an http address if it names no scheme. */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_GO && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        String url = v.getText().toString().trim();
        if (url.length() > 0) {
            loadUrl(url.contains("://") ? url : "http://" + url);
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return true;
    }
}
