/*
 * Shows the saved bookmarks as a list, and tapping a row opens a dialog that offers to open or
 * delete that bookmark. onCreateView parses the single stored string from SettingsPreference into
 * mBookMarks, and the adapter works on that same list. A deletion removes the entry from
 * mBookMarks and then rewrites the whole stored string from it. Opening hands the URL to the host
 * activity through the OnUrlSelectedListener captured in onAttach, then goes back. openDialogue
 * records the tapped row in mPosition, and the dialog's click handler later reads it; the screen
 * size recorded in onResume picks the dialog icon size.
 */
package com.dradania.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.dradania.preference.SettingsPreference;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

public class BookMarkListFragment extends ListFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "BookMarkListFragment";
    public static final String BUNDLE_URL_KEY = "bundle_url_key";

    private AlertDialog            mOpenOrCancelDialogue;
    /**
     * Index of the row last tapped. openDialogue sets it, and the open and delete entries of the
     * dialog read it afterwards.
     */
    private int                    mPosition;
    private ArrayList<BookMark>    mBookMarks;
    private BookMarkAdapter        mAdapter;
    /**
     * Window size in pixels, filled in onResume. initLogo compares width times height against its
     * thresholds; both stay 0 until onResume has run.
     */
    private int                    mScreenWidth = 0;
    private int                    mScreenHeight = 0;

    // Host activity that receives the selected URL
    OnUrlSelectedListener mCallback;

    // This interface will be implemented by an activity that sets this
    // ListFragment as its content view.
    public interface OnUrlSelectedListener {

        public void onUrlSelected(String url);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the ListFragment's OnURLSelectedListener so that we can send
        // events to the host
        try {
            mCallback = (OnUrlSelectedListener) activity;
        } catch (ClassCastException ce) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUrlSelectedListener");
        }
    }

    @Override
    public void onResume() {
        // Set custom action bar
        NavigationBarBase.getInstance().setCustomActionBarTitle(getString(R.string.MSG_ID024));

        //取得screen解析度
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        Point size = new Point();
        // Get window size
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "BookMarkListFragment.onCreateView");

        mBookMarks = new ArrayList<BookMark>();

        String storedBookMarks = SettingsPreference.getInstance(getActivity()).getBookMarks();

        // bookmarks are stored as "title,url,title,url,...", each field escaped by escapeField
        if (storedBookMarks != null) {
            // The limit of -1 keeps trailing empty strings, so an empty last title or URL still
            // counts as a field and the pairs stay aligned; "T1,U1,T2," splits into four fields,
            // the last one empty.
            String[] bookmarks = storedBookMarks.split(",", -1);
            BookMark bookMark;
            // i + 1 < length requires a complete pair. With five fields, i takes the values 0 and
            // 2, and the fifth, unpaired field is ignored.
            for (int i = 0; i + 1 < bookmarks.length; i += 2) {
                bookMark = new BookMark();
                bookMark.mTitle = unescapeField(bookmarks[i]);
                bookMark.mUrl = unescapeField(bookmarks[i+1]);
                mBookMarks.add(bookMark);
            }
        }

        // The adapter gets this same mBookMarks list, so removals made in deleteUrl appear once
        // notifyDataSetInvalidated is called.
        mAdapter = new BookMarkAdapter(getFragmentManager(), this, mBookMarks);

        setListAdapter(mAdapter);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The list view exists only after onCreateView has returned, so the row click listener is
        // attached here.
        getListView().setOnItemClickListener(this);
        super.onActivityCreated(savedInstanceState);
    }


    //
    // Event handlers and related components
    //

    private void loadUrl(String url) {
        // inform activity
        mCallback.onUrlSelected(url);

        // return to the previous page (the Browser panel) but it may already be loaded
        getActivity().onBackPressed();
    }

    private void deleteUrl(View view) {
        // Skips the deletion when the remembered position no longer falls inside the list.
        if (mPosition < mBookMarks.size()) {
            Log.d(TAG, "position: " + getListAdapter().getItem(mPosition));

            mBookMarks.remove(mPosition);
            mAdapter.notifyDataSetInvalidated();

            // update bookmark database
            SettingsPreference.getInstance(getActivity()).clearBookMarks();
            // Clears the store and re-adds each remaining pair in list order, escaped into the
            // same "title,url" form that onCreateView parses.
            for (BookMark bookmark : mBookMarks) {
                SettingsPreference.getInstance(getActivity()).addBookMark(escapeField(bookmark.mTitle) + "," + escapeField(bookmark.mUrl));
            }
        }
    }

    private Drawable resize(Drawable image, int width, int height) {
        // Expects a BitmapDrawable and scales its bitmap without filtering to the exact size
        // requested.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    private Drawable initLogo(int resID) {
        int logoWidth;
        int logoHeight;

        logoWidth = 100;
        logoHeight = 100;

        // Picks the icon size from the pixel count. A 1280x800 window gives 1,024,000 pixels,
        // which is above 921,600 and not above 2,073,600, so the icon is 80 by 80. Windows larger
        // than 1920x1080 keep 100.
        if((mScreenHeight * mScreenWidth) <= (1280 * 720)) {
            //1280x720以下の解析度の場合60ピクセルに設定
            logoWidth = 60;
            logoHeight = 60;
        } else if((mScreenHeight * mScreenWidth) <= (1920 * 1080)){
            //1920x1080以下の解析度の場合80ピクセルに設定
            logoWidth = 80;
            logoHeight = 80;
        }

        return resize(getResources().getDrawable(resID), logoWidth, logoHeight);
    }

    private void openDialogue(int position) {

        Log.d(TAG, "BookMarkAdapter.onClick");

        mPosition = position;

        // Resolves the theme's selectableItemBackground so the two dialog rows show touch
        // feedback.
        TypedValue outValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, outValue, true);

        // The dialog is built once and reused; later taps only change its title.
        if (mOpenOrCancelDialogue == null) {

            /* create a dialog with "open" and "delete" entries */
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogView = inflater.inflate(R.layout.internet_bookmark_dialog, null);

            LinearLayout openLayoutDialog = (LinearLayout) dialogView.findViewById(R.id.internet_bookmark_layout_dialog_open);
            openLayoutDialog.setBackgroundResource(outValue.resourceId);
            openLayoutDialog.setOnClickListener(this);

            LinearLayout deleteLayoutDialog = (LinearLayout) dialogView.findViewById(R.id.internet_bookmark_layout_dialog_delete);
            deleteLayoutDialog.setBackgroundResource(outValue.resourceId);
            deleteLayoutDialog.setOnClickListener(this);

            mOpenOrCancelDialogue = new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .setIcon(initLogo(R.drawable.btn_action_application))
                    .create();
        }

        // The title is refreshed on every call, so a reused dialog shows the row just tapped.
        mOpenOrCancelDialogue.setTitle(((BookMark) getListAdapter().getItem(mPosition)).mTitle);
        mOpenOrCancelDialogue.show();
    }

    /* Response to the bookmark dialog */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            //
            // Open a URL in browser window
            //
            case R.id.internet_bookmark_layout_dialog_open:
                Log.d(TAG, "position: " + getListAdapter().getItem(mPosition));
                // loadUrl passes the URL to the host activity and then goes back to the previous
                // page.
                loadUrl(((BookMark) getListAdapter().getItem(mPosition)).mUrl);
                break;

            //
            // Delete a bookmark
            //
            case R.id.internet_bookmark_layout_dialog_delete:
                deleteUrl(v);
                break;

            default:
                break;
        }

        // close the dialog
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The dialog is cancelled whichever entry was clicked, after that entry's action
                // has run.
                mOpenOrCancelDialogue.cancel();
            }
        }).start();
    }


    //
    // ListView and Adapter listeners
    //


    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d(TAG, "adapter get count: " + adapterView.getCount() + " position: " + position);
        openDialogue(position);
    }

    /**
     * One parsed bookmark, holding its unescaped title and URL.
     */
    class BookMark {
        String mTitle;
        String mUrl;
    }

    /** A title or URL as stored: "%" and "," become "%25" and "%2C", so the commas between fields stay apart. */
    static String escapeField(String field) {
        // String.valueOf turns a null field into "null". "%" is replaced first so the "%" added by
        // "%2C" is not escaped again; "a,b%" becomes "a,b%25" and then "a%2Cb%25".
        return String.valueOf(field).replace("%", "%25").replace(",", "%2C");
    }

    static String unescapeField(String field) {
        // Reverses escapeField: "a%2Cb%25" becomes "a,b%25" and then "a,b%".
        return field.replace("%2C", ",").replace("%25", "%");
    }

}
