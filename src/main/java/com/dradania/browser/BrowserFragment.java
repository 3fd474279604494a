/*
 * Runs the browser panel: a WebView that loads a start page, toolbar buttons that send play, pause
 * and stop commands through Uart, a drawing overlay over the page, and links to the bookmark
 * screens. onCreateView builds and wires the view only once and keeps it in mContentView, so
 * coming back from the bookmark fragments reuses the same WebView and page; zoom, WPS limits and
 * stroke width are re-applied on every call. Load progress goes from the WebChromeClient to the
 * activity's progress bar and the refresh icon. mLoading decides whether refresh stops or reloads,
 * and mStatus holds back the indeterminate progress while paused. onDestroy stops the WPS
 * controller, clears the drawing layer and releases the WebView.
 */
package com.dradania.browser;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dradania.annotation.Annotation;
import com.dradania.cassist.MOWPSClient;
import com.dradania.cassist.MainActivity;
import com.dradania.cassist.Storage;
import com.dradania.cassist.UIUtils;
import com.dradania.fragment.WpsController;
import com.dradania.paint.PaintingView;
import com.dradania.preference.PenController;
import com.dradania.preference.SettingsPreference;
import com.dradania.uart.Uart;

import jp.co.casio.cassist.R;

//
//  Internet browser panel
//
public class BrowserFragment extends Fragment implements View.OnClickListener {

    private final String LOG_TAG = "BrowserFragment";

    private View mContentView;
    private NavigationBarBase mActionBar;

    //ページロード中かどうか
    private boolean mLoading = true;

    // Form elements
    private ImageButton mStopButton, mPauseButton, mPlayButton;

    private WebView mWebView;
    /**
     * Start page, loaded only when the content view is first built.
     */
    private String defaultURL = "http://www.google.com";

    private FrameLayout mContentFrameLayout;
    private WpsController mWpsController;
    private Annotation mAnnotation;

    //ペインティング処理
    private LinearLayout mDrawingLayout;

    private MenuItem mMenuRefreshItem;

    /**
     * Lifecycle marker set to "create", "resume" or "pause"; only the "pause" value is checked, in
     * onProgressChanged.
     */
    private String mStatus;
    private RelativeLayout mSelectorFrameDrawToolLayout;

    // 描画する色の配列と、何番目の色を使うか
    private int[] mColorsArray;
    /**
     * Index into mColorsArray. It starts at 0 and runChangeColorsProcess advances it in a cycle.
     */
    private int mColorIndex;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        mStatus = "create";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "BrowserFragment.onCreateView");

        SettingsPreference pref = SettingsPreference.getInstance(getActivity());

        // 色カラーセットの取得
        byte mColors = UIUtils.getColors(pref);
        // プリファレンスから色の取得
        mColorsArray = PenController.getInstance(getActivity()).syncColors(mColors);

        // On later calls the kept view is returned without being rebuilt, so the listeners, the
        // WebView and the loaded page all carry over.
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.fragment_internet, container, false);

            /**
             * Initialize annotation
             */
            // 描画ツールのセレクターフレーム
            mSelectorFrameDrawToolLayout = (RelativeLayout) mContentView.findViewById(R.id.selector_frame_draw_tool);

            //
            // Initialize tool bar buttons
            //
            mStopButton = (ImageButton) mContentView.findViewById(R.id.tab_stop);
            mStopButton.setOnClickListener(this);
            mPauseButton = (ImageButton) mContentView.findViewById(R.id.tab_pause);
            mPauseButton.setOnClickListener(this);
            mPlayButton = (ImageButton) mContentView.findViewById(R.id.tab_play);
            mPlayButton.setOnClickListener(this);


            // ブラウザ部分の設定
            mWebView = (WebView) mContentView.findViewById(R.id.internet_webview);
            WebSettings webSettings = mWebView.getSettings();
            // JavaScript, the wide viewport and overview mode let pages render zoomed out to the
            // screen width.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The action bar shows the URL as its title while a page loads and again once
                    // it finishes.
                    mActionBar.setDisplayTitle(url);
                    mActionBar.showProgressBar();
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    mActionBar.setDisplayTitle(url);
                    mActionBar.hideProgressBar();
                    super.onPageFinished(view, url);
                }
            });

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    ActionBarActivity activity = (ActionBarActivity) getActivity();
                    // While paused, progress updates leave the indeterminate bar and the refresh
                    // icon alone, and mLoading is not set.
                    if(activity != null && !(mStatus.equalsIgnoreCase("pause"))) {
                        activity.setSupportProgressBarIndeterminate(true);
                        activity.setSupportProgressBarIndeterminateVisibility(true);
                        activity.setSupportProgress(progress);
                        mMenuRefreshItem.setIcon(R.drawable.refresh_stop_off);
                        mLoading = true;
                    }
                    // Runs even when paused. At 100 it clears the indicator and sets mLoading to
                    // false, so the next refresh press reloads the page instead of stopping it.
                    if (progress == 100 && activity != null) {
                        activity.setSupportProgressBarIndeterminate(false);
                        activity.setSupportProgressBarIndeterminateVisibility(false);
                        mMenuRefreshItem.setIcon(R.drawable.refresh_normal);
                        mLoading = false;
                    }
                    Log.d(LOG_TAG,"progress: " + progress);
                }
            });
            if(mWebView == null) {
                Log.d(LOG_TAG,"webview" + mWebView);
            }

            // Gives the navigation bar this WebView; onDestroy clears it again before destroying
            // the view.
            NavigationBarBase.getInstance().setWebView(mWebView);

            setHasOptionsMenu(true);

            // WPS Client settings
            mContentFrameLayout = (FrameLayout) mContentView.findViewById(R.id.internet_layout_content);
            // Created and started only once per content view; onDestroy stops it.
            mWpsController = new WpsController(mContentFrameLayout);
            mWpsController.start();
            mAnnotation = new Annotation(mContentView);

            mAnnotation.setOnClickListener(this);

            // Capture画像を保存する時にViewを渡す
            mAnnotation.setOnImageSaverClickListener(new Annotation.OnImageSaverClickListener() {
                @Override
                public View onClick(View v) {
                    // The content frame is the view handed to the image saver.
                    return mContentFrameLayout;
                }
            });

            // drawing終了（確定）のダイアログ
            mAnnotation.setOnExitDialogPositiveListener(new Annotation.OnExitDialogPositiveListener() {
                @Override
                public void onPressExitPositiveDialog(DialogInterface dialog, int which) {
                    // Confirming the exit leaves drawing mode, removes the paint view and erases
                    // the strokes, the same steps as the close button.
                    mSelectorFrameDrawToolLayout.setSelected(false);
                    finishDrawingProcess();
                    runEraserProcess();
                }
            });

            // drawing終了（キャンセル）のダイアログ
            mAnnotation.setOnExitDialogNegativeListener(new Annotation.onExitDialogNegativeListener() {
                @Override
                public void onPressExitNegativeDialog(DialogInterface dialog, int which) {
                    // Cancelling keeps the drawing tool frame selected, so drawing goes on.
                    mSelectorFrameDrawToolLayout.setSelected(true);
                }
            });


            // 描画UIの色のセット
            mAnnotation.changeUiColors(mColorsArray[0]);

            // 描画する色を有効にする
            PaintingView.getInstance(getActivity()).changePenColor(mColorsArray[mColorIndex]);
            // ペン状態
            PaintingView.getInstance(getActivity()).pencil();

            // Drawing
            mDrawingLayout = (LinearLayout) mContentView.findViewById(R.id.internet_layout_drawing);

            // ブラウザの表示
            // デフォルトのURLを読み込む
            mWebView.loadUrl(defaultURL);
        }

        // Re-applied on every call, including when the kept view is reused.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        // The FPS cap and resolution limits are set on each onCreateView call, so they apply again
        // after returning from the bookmark screens.
        mWpsController.setWPSClientAdapterMaxFPS(2);
        MOWPSClient.getInstance(getActivity()).SetResLimit(1280, 800, 1024, 768);

        // プリファレンスから線の太さを取得
        String strWidth = UIUtils.getSize(pref);
        int         width       = 0;
        // Maps the size setting to a stroke width regardless of case: "Medium" gives 2. Any other
        // value leaves the width at 0.
        if (strWidth.equalsIgnoreCase("big")) {
            width = 3;
        } else if (strWidth.equalsIgnoreCase("medium")) {
            width = 2;
        } else if (strWidth.equalsIgnoreCase("small")) {
            width = 1;
        }
        // 線の太さを描画に反映
        PaintingView.getInstance(getActivity()).changeStrokeWidth(width);

        return mContentView;
    }


    @Override
    public void onResume() {
        mStatus = "resume";
        // mActionBar is first assigned here. The WebViewClient callbacks and onDestroyView use it,
        // so they depend on onResume having run.
        mActionBar = NavigationBarBase.getInstance();
        mActionBar.changeToWebActionBar();
        // Passes this fragment to the action bar's favorite button.
        mActionBar.setFavoriteButton(this);

        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_internet, menu);
        mMenuRefreshItem = menu.findItem(R.id.action_refresh);
        // The icon is taken from mLoading, so a rebuilt menu matches the current load state.
        mMenuRefreshItem.setIcon(mLoading ? R.drawable.refresh_stop_off : R.drawable.refresh_normal);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // 前のページへ戻る
            case R.id.menu_back:
                Log.d(LOG_TAG, "item.menu_back");
                goPreviousPage();
                break;

            // 次のページに進む
            case R.id.menu_forward:
                Log.d(LOG_TAG, "item.menu_froward");
                goForwardPage();
                break;

            // 更新
            case R.id.action_refresh:
                Log.d(LOG_TAG, "item.action_refresh");
                inLoad();
                break;

            // お気に入り画面へのLink
            case R.id.MSG_ID024:
                Log.d(LOG_TAG, "item.action_bookmark");
                // The bookmark list's index is used both as the back-stack name and as the fragment tag. Back returns
                // to this fragment, whose kept content view preserves the page.
                getFragmentManager().beginTransaction().addToBackStack(Integer.toString(MainActivity.INTERNET_BOOLMARK_LIST_FRAGMENT_INDEX)).replace(R.id.content_frame, new BookMarkListFragment(), Integer.toString(MainActivity.INTERNET_BOOLMARK_LIST_FRAGMENT_INDEX)).commit();
                break;

            // 上記いずれにも該当しない場合
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    // stop loading while a page loads, reload otherwise
    private void inLoad() {
        // Uses the state last set in onProgressChanged: it stops while a page is loading and
        // reloads otherwise.
        if(mLoading) {
            mWebView.stopLoading();
        } else {
            mWebView.reload();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the action bar's progress bar when the view is torn down, for example on the way
        // to a bookmark screen.
        mActionBar.hideProgressBar();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "BrowserFragment.onDestroy");
        // Stops the WPS controller and clears the drawing layer first. The WebView is then
        // detached from the navigation bar before it is destroyed and set to null.
        mWpsController.stop();
        mDrawingLayout.removeAllViews();

        if (mWebView != null) {
            NavigationBarBase.getInstance().setWebView(null);
            mWebView.destroy();
            mWebView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Marks the state as paused and clears the indeterminate indicator; onProgressChanged then
        // does not show it again.
        mStatus = "pause";
        if(getActivity() != null) {
            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminate(false);
            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }
        super.onPause();
    }

    //
    // Helper methods
    //

    private void goPreviousPage() {
        // Does nothing at the start of history; goForwardPage acts the same way at the end.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    private void goForwardPage() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }


    //
    // Event handler and related components
    //

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Add a bookmark
            case R.id.actionbar_favorite:
                addBookMark();
                break;

            // Play
            case R.id.tab_play:
                // Play sends the hide-off command, then receiveCommand(0), then the freeze-off
                // command, in that order.
                Uart.getInstance().sendHideOffCommand();
                Uart.getInstance().receiveCommand(0);
                Uart.getInstance().sendFreezeOffCommand();
                break;

            // Pause
            case R.id.tab_pause:
                Uart.getInstance().sendFreezeOnCommand();
                break;

            // Stop
            case R.id.tab_stop:
                Uart.getInstance().sendHideOnCommand();
                break;


            case R.id.btn_draw_edit:
                // Selects the tool frame and then puts a fresh paint view over the page.
                mSelectorFrameDrawToolLayout.setSelected(true);
                startDrawingProcess((ImageButton) v);
                break;
            case R.id.btn_draw_color:
                runChangeColorsProcess();
                break;

            case R.id.btn_draw_eraser:
                runEraserProcess();
                break;

            case R.id.btn_draw_capture:
                // Get picture title
                String title = Storage.generateTitle(getActivity());

                // 保存されたい位置をセーブする
                String savePath = Storage.generateFilepath(title);

                capturePicture(savePath);

                break;

            case R.id.btn_draw_close:
                mSelectorFrameDrawToolLayout.setSelected(false);
                finishDrawingProcess();
                runEraserProcess();
                break;

            default:
                break;
        }
    }

    private void startDrawingProcess(ImageButton v) {
        PaintingView mPaintView = PaintingView.getInstance(getActivity());

        // The canvas matches the content frame's current size, so the frame must already be laid
        // out; a zero width or height makes createBitmap throw IllegalArgumentException. ARGB_4444
        // uses 2 bytes per pixel, so a 1280x800 frame takes 2,048,000 bytes.
        Bitmap mBitmap = Bitmap.createBitmap(
                mContentFrameLayout.getWidth(),
                mContentFrameLayout.getHeight(),
                Bitmap.Config.ARGB_4444);

        mPaintView.setBitmap(mBitmap);
        mDrawingLayout.addView(mPaintView);

        // Touch events on the paint view go to the host activity, which must therefore be a
        // MainActivity.
        mPaintView.setOnTouchListener((MainActivity) getActivity());
    }


    private void runChangeColorsProcess() {
        // 色を１進める
        mColorIndex++;
        // Wraps around the color array: with four colors the index goes 3, 4, then back to 0.
        if (mColorIndex == mColorsArray.length) {
            mColorIndex = 0;
        }

        // 色を反映する
        mAnnotation.changeUiColors(mColorsArray[mColorIndex]);
        // 線の色に反映
        PaintingView.getInstance(getActivity()).changePenColor(mColorsArray[mColorIndex]);
        // ペンモードにする
        PaintingView.getInstance(getActivity()).pencil();

    }

    private void finishDrawingProcess() {
        // Recycles the paint view's bitmap, then detaches the view from the drawing layer.
        PaintingView.getInstance(getActivity()).recycleBitmap();
        mDrawingLayout.removeAllViews();
    }

    private void runEraserProcess() {
        PaintingView.getInstance(getActivity()).eraserAll();
    }

    private void capturePicture(String filePath) {
    }

    // return the content view
    public View getPlayingView() {
        // Returns the content frame, the same view handed to the image saver.
        return mContentFrameLayout;
    }

    //
    //   Bookmark
    //

    private void addBookMark() {
        // A new editor is created each time, and back returns to this panel with its kept view.
        BookMarkFragment bookMarkFragment = new BookMarkFragment();
        // The bookmark editor's index is the back-stack name. Back from BookMarkFragment returns to this browser panel.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, bookMarkFragment).addToBackStack(Integer.toString(MainActivity.INTERNET_BOOKMARK_INDEX)).commit();
    }

}
