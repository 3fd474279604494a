package com.dradania.cassist;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dradania.browser.UrlInputView;

import jp.co.casio.cassist.R;

/**
 * Singleton around the support action bar of the latest activity passed in. It switches between a
 * custom view, which shows either a title or a URL search bar, and the standard system title.
 */
public class MOActionBar implements View.OnClickListener {
    private static final String TAG = "MOAcitonBar";
    private static MOActionBar mMoActionBar = null;
    private ActionBar mActionBar;                       //actionBar
    private ActionBarActivity mActivity;
    private TextView mCustomTitle;                   //actionBar title
    private FrameLayout mSearchBarLayout;               //actionBar action edit
    private UrlInputView mUrlInputView;                 //actionBar action UrlInputView
    private TextView.OnEditorActionListener mOnEditorActionListener;
    private ImageButton mMenuReloadButton;              //actionBar reloadButton

    /**
     * The context must be an ActionBarActivity. Calls with the same activity return the existing
     * instance; a different activity gets a new instance bound to it.
     */
    public static MOActionBar getInstance(Context cx){
        if(mMoActionBar == null || mMoActionBar.mActivity != cx){
            mMoActionBar = new MOActionBar(cx);
        }
        return  mMoActionBar;
    }
    private MOActionBar(Context context){
         init(context);
    }

    //assist url
    private static final String[] URL_SUGGESTIONS = new String[] {
        "www.yahoo.com", "www.facebook.com","www.google.com", "www.linkedin.com", "www.maker.example", "www.yahoo.jp"
    };

    private void init(Context context){
        //init mActionBar
        mActivity = (ActionBarActivity)context;
        // This is null when the activity's theme has no action bar, and the setTitle call below
        // would then throw.
        mActionBar = mActivity.getSupportActionBar();
        Log.d(TAG, "mActionBar" + mActionBar);
        mActionBar.setTitle(R.string.MSG_ID010);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setCustomView(R.layout.actionbar_view);

        //resolve the selectable item background attribute
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        //init views
        mCustomTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.actionbar_view_text_title);
        mCustomTitle.setText(R.string.MSG_ID009);

        //set searchbar
        mSearchBarLayout = (FrameLayout) mActionBar.getCustomView().findViewById(R.id.actionbar_layout_search_bar);

        // The URL field offers drop-down suggestions from the fixed URL_SUGGESTIONS host list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_dropdown_item_1line, URL_SUGGESTIONS);
        mUrlInputView = (UrlInputView) mActionBar.getCustomView().findViewById(R.id.actionbar_text_search);
        mUrlInputView.setAdapter(adapter);
    }

    public void setSearchBarCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        mUrlInputView.setCompoundDrawablesWithIntrinsicBounds(left,top,right,bottom);
    }

    public void setOnBrowserEditorActionListener(TextView.OnEditorActionListener callback) {
        mUrlInputView.setOnEditorActionListener(callback);
    }

    public void setCustomActionBarTitle(CharSequence title){
        // isShown also checks the view's ancestors, so this detects whether custom mode is active.
        if (!mActionBar.getCustomView().isShown()) {
            Log.d(TAG,"setCustomActionBarTitle");
            changeToCustomActionBar(true);
        }
        mCustomTitle.setText(title);
    }

    public void setSystemActionBarTitle(CharSequence title){
        // Leaving custom mode first keeps the system title from being hidden behind the custom
        // view.
        if(mActionBar.getCustomView().isShown()){
            changeToSystemActionBar();
        }
        mActionBar.setTitle(title);
    }

    public void changeToCustomActionBar(boolean isWithTitle) {
        // setDisplayOptions replaces every flag, which clears home, up and title. The search
        // branch below turns home, up and logo back on.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        if(isWithTitle) {
            mCustomTitle.setVisibility(View.VISIBLE);
            mSearchBarLayout.setVisibility(View.GONE);
        } else {
            mCustomTitle.setVisibility(View.GONE);
            mSearchBarLayout.setVisibility(View.VISIBLE);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayUseLogoEnabled(true);   // show icon
            mActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    public void changeToSystemActionBar() {
        // SHOW_CUSTOM is left out, so the custom view is hidden.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP |
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
        mActionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onClick(View v) {
    }
}
