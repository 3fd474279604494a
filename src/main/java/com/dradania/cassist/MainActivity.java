/*
 * Hosts the app's single screen: a toolbar, a navigation drawer and a content frame whose fragment
 * is swapped by selectItem. onCreate reads the screen size, keeps the screen on and builds the
 * drawer, toolbar logo and exit dialog through init and initDrawerLayout. It then shows the
 * projector connection fragment and starts a worker thread that creates working folders and copies
 * bundled font and map resources. Back-key handling is layered: an optional registered listener
 * first, then the drawer, then the fragment back stack, and finally either finishing or an exit
 * confirmation dialog.
 */
package com.dradania.cassist;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dradania.browser.BookMarkListFragment;
import com.dradania.browser.BrowserFragment;
import com.dradania.browser.NavigationBarBase;
import com.dradania.camera.CameraFragment;
import com.dradania.file.FileFragment;
import com.dradania.file.PhotoFolderDetailFragment;
import com.dradania.file.PhotoListFragment;
import com.dradania.fragment.HomeFragment;
import com.dradania.fragment.PJConnectionFragment;
import com.dradania.fragment.SettingsFragment;
import com.dradania.preference.PenController;
import com.dradania.sidepadreceiver.SidePadReceiverFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.casio.cassist.R;

public class MainActivity extends ActionBarActivity implements BookMarkListFragment.OnUrlSelectedListener,
		View.OnTouchListener {

	private static final String TAG = "MainActivity";

	/**
	 * Positions passed to selectItem; the first six also serve as drawer row positions, because a
	 * drawer click passes its row position straight to selectItem.
	 */
	public static final int HOME_INDEX = 0;
	public static final int FILE_INDEX = 1;
	public static final int CAMERA_INDEX = 2;
	public static final int INTERNET_INDEX = 3;
	public static final int PC_SIDE_PAD_INDEX = 4;
	public static final int SETTINGS_INDEX = 5;
	public static final int PJ_CONNECTION_INDEX = 6;
	public static final int FILE_DOCUMENT_INDEX = 7;
	public static final int FILE_CAMERA_ROLL_INDEX = 8;
	public static final int FILE_FOLDER_DETAIL_INDEX = 9;
	public static final int FILE_LIST_FRAGMENT_INDEX = 10;
	public static final int INTERNET_BOOKMARK_INDEX = 11;
	public static final int INTERNET_BOOLMARK_LIST_FRAGMENT_INDEX = 12;
	public static final int PROJECTOR_MODE_SETTINGS_PREFERENCE = 13;
	public static final int SPLASH_INDEX = 14;
	public static final int PHOTO_FOLDER_DETAIL_INDEX = 15;
	public static final int PHOTO_LIST_FRAGMENT_INDEX = 16;
	public static final int LICENSE_INDEX = 16;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ProgressBar mProgressBar;

	private ActionBarDrawerToggle mDrawerToggle;

	private String[] mHomeItemsArray;
	private TypedArray mNavDrawablesBackgroundColorsArrary;

	/**
	 * Drawer icons in row order, so index 0 to 5 lines up with HOME_INDEX through SETTINGS_INDEX.
	 */
	private final int[] mDrawables = new int[] { R.drawable.icon_navi_home,
			R.drawable.icon_navi_file, R.drawable.icon_navi_camera,
			R.drawable.icon_navi_internet, R.drawable.icon_navi_pc,
			R.drawable.icon_navi_setting };

	private Toolbar mToolbar = null;
	/**
	 * Only one listener is held; each call to setOnBackKeyPressListener replaces the previous one,
	 * and passing null turns the hook off.
	 */
	private OnBackKeyPressListener mBackKeyPressListener = null;
	/**
	 * Built at the end of initDrawerLayout; shown from the logo click, the Home menu item and
	 * onBackPressed, so it must exist before any of those can run.
	 */
	private AlertDialog mExitDialog;
	private Activity mActivity;
	/**
	 * Pixel size of the default display, filled in onCreate before init so initDrawerLayout can
	 * pick the logo size from it.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;

	public final View.OnClickListener mActionBarClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "actionbar title icon ");
		}
	};

	/**
	 * Returning true consumes the back key in onKeyDown; returning false lets the normal back
	 * handling run.
	 */
	public interface OnBackKeyPressListener {
		public boolean onBackKeyPress();
	}
	
	public void onStartPlayImage(byte fileClass) {
		
	}

	public void onStopPlayImage() {
		
	}

	public void OnConnectClose() {
	}

	/**
	 * Forwards a bookmark choice to the navigation bar singleton, which must already have been
	 * created in initDrawerLayout.
	 */
	@Override
	public void onUrlSelected(String url) {
		NavigationBarBase.getInstance().loadUrl(url);
	}

	@Override
	protected void onStop() {
		NavigationBarBase.getInstance().showLogoAndTitleWithoutIndicator(null);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		mActivity = this;

		ActivityManager activityManager = (ActivityManager) getSystemService(
				ACTIVITY_SERVICE);
		// The memory class is only logged and is not used elsewhere here.
		int memoryClass = activityManager.getMemoryClass();
		Log.d(TAG, "memory= " + memoryClass);

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// getSize reports the usable display size in pixels; these values drive the logo size
		// thresholds in initDrawerLayout.
		Point size = new Point();
		display.getSize(size);
		mScreenWidth = size.x;
		mScreenHeight = size.y;

		Log.d(TAG, "density = " + metrics.density);

		getScreenLock();
		
		// Runs after the screen size is known and before selectItem, because selectItem calls
		// closeDrawer and setItemChecked on views that init creates.
		init();

		// The first screen is the projector connection fragment, which receives indicator=false as
		// its arguments. It is installed without a back stack entry, so a back press there
		// finishes the activity directly.
		Bundle bundle = new Bundle();
		bundle.putBoolean("indicator", false);
		selectItem(PJ_CONNECTION_INDEX, bundle);
		
		// Folder creation and resource copying run off the UI thread, alongside the fragment setup
		// above; nothing here waits for the thread to finish.
		new Thread() {
			public void run() {
				prepareFolderAndIntroPPT();
			}
		}.start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Permission results are passed on to whichever fragment currently fills the content
		// frame, and only on API 23 or later.
		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.content_frame);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void init() {

		// The string and color arrays must be loaded before initDrawerLayout, because the drawer
		// adapter is built from them.
		mHomeItemsArray = getResources().getStringArray(R.array.home_items_array);
		mNavDrawablesBackgroundColorsArrary = getResources().obtainTypedArray(R.array.nav_background_colors_array);
		mProgressBar = (ProgressBar) findViewById(R.id.toolbar_progress_bar);

		initDrawerLayout();
	}

	public void openDrawer() {
		if ((mDrawerLayout != null) && (!isDrawerOpen())) {
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}

	public void closeDrawer() {
		if ((mDrawerLayout != null) && (isDrawerOpen()))
			mDrawerLayout.closeDrawer(mDrawerList);
	}

	public boolean isDrawerOpen() {
		if (mDrawerLayout != null) {
			return mDrawerLayout.isDrawerOpen(mDrawerList);
		}
		return false;
	}

	public void setOnBackKeyPressListener(OnBackKeyPressListener listener) {
		mBackKeyPressListener = listener;
	}

	/**
	 * The drawable must be a BitmapDrawable or the cast throws. Scaling is done with filtering
	 * off, and the given width and height are used exactly, without keeping the aspect ratio.
	 */
	private Drawable resize(Drawable image, int width, int height) {
		Bitmap bitmapOrg = ((BitmapDrawable) image).getBitmap();
		Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, width,
				height, false);
		return new BitmapDrawable(getResources(), bitmapResized);
	}

	/**
	 * Finds the toolbar's logo view by temporarily giving it a searchable content description and
	 * then looking it up by that text. Returns the first match, or null if none is found.
	 */
	private View getToolbarLogoIcon(Toolbar toolbar) {
		// check if contentDescription previously was set
		boolean hadContentDescription = android.text.TextUtils
				.isEmpty(toolbar.getLogoDescription());
		// Despite its name, hadContentDescription is true when the description is empty; in that
		// case a placeholder is used for the search and cleared again afterwards.
		String contentDescription = String.valueOf(hadContentDescription ? "logoContentDescription"
				: toolbar.getLogoDescription());
		toolbar.setLogoDescription(contentDescription);
		ArrayList<View> potentialViews = new ArrayList<>();
		// find the view based on it's content description, set programatically
		// or with android:contentDescription
		toolbar.findViewsWithText(potentialViews, contentDescription,
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Nullable
		View logoIcon = null;
		if (potentialViews.size() > 0) {
			logoIcon = potentialViews.get(0);
		}
		// Restore original contentDescription
		if (hadContentDescription)
			toolbar.setLogoDescription(null);
		return logoIcon;
	}

	private void initDrawerLayout() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		int iconWidth = 100;
		int iconHeight = 100;

		// The thresholds compare pixel area, so orientation does not matter. For example, 1280x720
		// gives 921600 and a 60 px logo, 1920x1080 gives 2073600 and an 80 px logo, and 2560x1440
		// exceeds both thresholds and keeps 100 px.
		if (mScreenHeight * mScreenWidth <= 1280 * 720) {
			iconWidth = 60;
			iconHeight = 60;
		} else if (mScreenHeight * mScreenWidth <= 1920 * 1080) {
			iconWidth = 80;
			iconHeight = 80;
		}
		mToolbar.setLogo(
				resize(getResources().getDrawable(R.drawable.btn_action_application),
						iconWidth, iconHeight));

		// The toolbar becomes the support action bar here, so onOptionsItemSelected and the drawer
		// toggle act on it.
		setSupportActionBar(mToolbar);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Each drawer row is built from the name, background color and icon at the same index, so
		// the three arrays need matching order.
		mDrawerList.setAdapter(new LeftDrawerAdapter(MainActivity.this,
				R.layout.drawer_list_item,
				mNavDrawablesBackgroundColorsArrary, mDrawables,
				mHomeItemsArray));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		mToolbar, /* nav drawer icon to replace 'Up' caret */
		0, /* no "open drawer" description */
		0 /* no "close drawer" description */
		) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// Raises the drawer above the content on every slide step and re-lays out, so the
				// drawer is drawn on top while it moves.
				mDrawerLayout.bringChildToFront(drawerView);
				mDrawerLayout.requestLayout();
			}
		};

		mDrawerToggle.setToolbarNavigationClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// A navigation view without an id triggers the normal back handling; any
						// other view id is only logged.
						if (v.getId() == View.NO_ID) {
							onBackPressed();
						} else
							Log.i("AWSENDER",
									"MainActivity::NavigationClickListener v = "
											+ v.getId());

					}
				});

		// The logo was set above, so the toolbar holds a logo view that can be found by its
		// description.
		View logoImageView = getToolbarLogoIcon(mToolbar);

		logoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the logo only offers to exit while the home fragment is showing; on
				// other screens it does nothing.
				FragmentManager fm = getFragmentManager();
				Fragment fragment = fm.findFragmentById(R.id.content_frame);
				if (fragment instanceof HomeFragment)
					mExitDialog.show();
			}
		});

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		mDrawerLayout.setFocusableInTouchMode(false);

		// Creates the pen controller singleton bound to this activity.
		PenController.getInstance(this);

		// Creates the navigation bar singleton with the drawer toggle and progress bar. Every
		// later NavigationBarBase.getInstance call here, including those in setTitle, onStop and
		// onDestroy, depends on this having run.
		NavigationBarBase.create(this, mDrawerToggle, mProgressBar);

		// The positive button finishes the activity; the negative button only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		builder.setMessage(getString(R.string.MSG_ID075));
		builder.setNegativeButton(R.string.MSG_ID029, cancelClick);
		builder.setPositiveButton(R.string.MSG_ID002, okClick);
		mExitDialog = builder.create();
	}

	@Override
	protected void onDestroy() {
		Log.i("AWSENDER", "MainActivity::onDestroy()");
		// Clears the keep-screen-on flag set in onCreate and dismisses the navigation bar before
		// the process is ended by System.exit.
		releaseScreenLock();
		NavigationBarBase.getInstance().onDismiss();
		
		MOWPSClient.getInstance(this);

		System.exit(0);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A registered listener gets the first chance at the back key; any other key, or an
		// unconsumed back key, goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mBackKeyPressListener != null)) {
			if (mBackKeyPressListener.onBackKeyPress()) return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	private void getScreenLock() {
		Log.i(TAG, "MainActivity::getScreenLock()");
		// Keeps the display awake while this activity's window is visible. Called from onCreate on
		// the UI thread, so the runnable runs right away.
		runOnUiThread(new Runnable() {
			public void run() {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	private void releaseScreenLock() {
		Log.i(TAG, "MainActivity::releaseScreenLock()");
		runOnUiThread(new Runnable() {
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/* The click listner for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The clicked row position is passed straight to selectItem with no extras.
			Log.d(TAG, "parent: " + parent + " view: " + view
					+ " position: " + position + " id:" + id);
			selectItem(position, null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle is checked first, so a toggle click never reaches the Home handling
		// below.
		Log.d(TAG, "MainActivity.onOptionsItemSelected: " + item.getItemId());
		
		/* Pass the event to ActionBarDrawerToggle */
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		/* Handle your other action bar items... */
		switch (item.getItemId()) {
			// On the home fragment, the Up/home item asks whether to exit; on any other fragment
			// it behaves like the back key.
			case android.R.id.home: {
				FragmentManager fm = getFragmentManager();
				Fragment fragment = fm.findFragmentById(R.id.content_frame);
				if (fragment instanceof HomeFragment) {
					mExitDialog.show();
				} else
					onBackPressed();
			}
				break;
			default:
				break;
		}

		// False is returned even after Home has been handled.
		return false;
	}

	public float getItemHeight() {
		// Resolves the theme's preferred list item height and converts it to pixels using the
		// current display metrics.
		TypedValue value = new TypedValue();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);

		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return TypedValue.complexToDimension(value.data, displaymetrics);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncing after onPostCreate lets the toggle icon match the drawer state restored from the
		// saved instance.
		super.onPostCreate(savedInstanceState);
		/* Sync the toggle state after onRestoreInstanceState has occurred. */
		mDrawerToggle.syncState();
	}

	/* Swaps fragments in the main content view */
	public void selectItem(int position, Bundle extras) {
		// Cases fall through on purpose, sharing the fragment and tag values set by the earlier
		// cases. Cases that reset call selectItem(HOME_INDEX) recursively, so Home sits at the
		// bottom and the new screen is pushed above it, and back then returns to Home.
		Fragment fragment = null;

		FragmentManager fm = getFragmentManager();
		Fragment currentFragment = fm.findFragmentById(R.id.content_frame);
		String tag = null;
		
		// The toolbar progress spinner is cleared on every switch, except when leaving the
		// browser, which manages its own progress.
		if (!(currentFragment instanceof BrowserFragment)) {
			setSupportProgressBarIndeterminate(false);
			setSupportProgressBarIndeterminateVisibility(false);
		}

		closeDrawer();

		switch (position) {
			case HOME_INDEX:
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (fragment == null)
					fragment = new HomeFragment();
				// falls through to install the fragment without a back stack entry
			case PJ_CONNECTION_INDEX:
				// When entered at HOME_INDEX, fragment is already a HomeFragment, so only the
				// argument and replace steps apply to it. Entered directly, it installs
				// PJConnectionFragment with the given extras.
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (fragment == null)
					fragment = new PJConnectionFragment();
				if (extras != null)
					fragment.setArguments(extras);
				fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
				break;
			// Trace for FILE_INDEX: tag becomes "1" and fragment a FileFragment. Falling into
			// SETTINGS_INDEX clears the stack and installs Home; the non-null tag and fragment are
			// kept through the photo cases, and the FileFragment is pushed with tag "1".
			case FILE_INDEX:
				if (tag == null)
					tag = Integer.toString(FILE_INDEX);
				if (fragment == null)
					fragment = new FileFragment();
			case SETTINGS_INDEX:
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				selectItem(HOME_INDEX, null);

				if (tag == null)
					tag = Integer.toString(SETTINGS_INDEX);
				if (fragment == null)
					fragment = new SettingsFragment();
			// Entered directly, the photo cases skip the reset and push on top of whatever is
			// showing, so back returns to the previous screen.
			case PHOTO_FOLDER_DETAIL_INDEX:
				if (tag == null)
					tag = Integer.toString(PHOTO_FOLDER_DETAIL_INDEX);
				if (fragment == null)
					fragment = new PhotoFolderDetailFragment();

			case PHOTO_LIST_FRAGMENT_INDEX:
				if (tag == null)
					tag = Integer.toString(PHOTO_LIST_FRAGMENT_INDEX);

				if (fragment == null)
					fragment = new PhotoListFragment();
				// The back stack entry is named by the tag, so onBackPressed pops back to the
				// screen underneath.
				fm.beginTransaction().addToBackStack(tag)
						.replace(R.id.content_frame, fragment)
						.commit();
				break;
			case CAMERA_INDEX:
				// Choosing the camera again while it is showing is ignored unless extras are
				// given. With extras, the stack is reset and a new camera fragment takes them.
				if (currentFragment instanceof CameraFragment) {
					if (extras == null) return;
				}
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				selectItem(HOME_INDEX, null);
				CameraFragment mCamera = new CameraFragment();
				if (extras != null) mCamera.setArguments(extras);
				fm.beginTransaction().addToBackStack(Integer.toString(CAMERA_INDEX))
						.replace(R.id.content_frame, mCamera)
						.commit();
				break;
			case INTERNET_INDEX:
				// Reselecting the browser returns early, which also skips the drawer highlight
				// below; otherwise the stack is reset to Home and the browser is pushed.
				if (!(currentFragment instanceof BrowserFragment)) {
					fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					selectItem(HOME_INDEX, null);
					BrowserFragment mInternet = new BrowserFragment();
					if (extras != null) {
						mInternet.setArguments(extras);
					}
					getFragmentManager().beginTransaction()
							.addToBackStack(Integer.toString(INTERNET_INDEX))
							.replace(R.id.content_frame, mInternet).commit();
				} else
					return;
				break;

			case PC_SIDE_PAD_INDEX:

				// Same pattern as the browser: no change if the side pad is already showing,
				// otherwise reset to Home and push a new receiver.
				if (!(currentFragment instanceof SidePadReceiverFragment)) {
					fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					selectItem(HOME_INDEX, null);
					SidePadReceiverFragment mSidePadReceiver = new SidePadReceiverFragment();
					if (extras != null) {
						mSidePadReceiver.setArguments(extras);
					}
					getFragmentManager().beginTransaction()
							.addToBackStack(Integer.toString(INTERNET_INDEX))
							.replace(R.id.content_frame, mSidePadReceiver).commit();
				} else
					return;
				break;
			default:
				break;
		}

		// Highlight the selected item
		mDrawerList.setItemChecked(position, true);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Titles go to the navigation bar singleton instead of the default activity title
		// handling.
		NavigationBarBase.getInstance().setSystemActionBarTitle(title);
	}

	@Override
	public void onBackPressed() {
		int entryCount = getFragmentManager().getBackStackEntryCount();
		Log.d(TAG, "the number of entries of the backstack: " + entryCount);
		FragmentManager fm = getFragmentManager();
		// An open drawer takes the back press by itself being closed, before any fragment is
		// popped.
		if (isDrawerOpen()) {
			closeDrawer();
			return;
		}

		// With no back stack entries, the connection screen exits immediately and any other root
		// screen asks for confirmation first.
		if (entryCount != 0) {
			fm.popBackStack();
		} else {
			Fragment fragment = fm.findFragmentById(R.id.content_frame);
			if (fragment instanceof PJConnectionFragment) {
				finish();
			} else {
				mExitDialog.show();
			}
		}
	}

	public void setSlideShowSelected(boolean flag) {
	}

	/**
	 * Makes sure seven working folders exist, replaces any of them found as a plain file with a
	 * directory, and copies each bundled font only when it is missing. The map resource is written
	 * on every run. The result is always true and is not read by its caller in onCreate.
	 */
	private boolean prepareFolderAndIntroPPT() {
		Log.i("AWSENDER", "SplashActivity::prepareFolderAndIntroPPT");
		File fileAWIND = new File(Global.AWINDFolder);
		File fileAWINDWiFiDoc = new File(Global.AWINDWiFiDocFolder);
		File fileThumb = new File(Global.OfficeThumbFolder);
		File filePlay = new File(Global.OfficePlayFolder);
		File fileFont = new File(Global.OfficeFontFolder);
		File fileBig = new File(Global.OfficePlayFolder_Big);
		File annotation = new File(Global.MyAnnotationFolder);
		// Font names and resource ids are paired by index, so both arrays need the same length and
		// order.
		String[] fontFiles = { "thonburi.ttf", "ipam.ttf" };
		int[] fontResIds = { R.raw.thonburi, R.raw.ipam };
		if (!fileAWIND.exists())
			fileAWIND.mkdir();
		if (!fileAWINDWiFiDoc.exists())
			fileAWINDWiFiDoc.mkdir();
		if (!fileThumb.exists())
			fileThumb.mkdir();
		if (!filePlay.exists())
			filePlay.mkdir();
		if (!fileFont.exists())
			fileFont.mkdir();
		if (!fileBig.exists())
			fileBig.mkdir();
		if (!annotation.exists())
			annotation.mkdir();

		// A path that already exists as a regular file is deleted and recreated as a directory.
		if (fileAWIND.exists()) {
			while (fileAWIND.isFile()) {
				Log.w("AWSENDER", Global.OfficeThumbFolder
						+ " is a File");
				fileAWIND.delete();
				fileAWIND.mkdir();
			}
		}
		if (fileAWINDWiFiDoc.exists()) {
			while (fileAWINDWiFiDoc.isFile()) {
				Log.w("AWSENDER", Global.OfficePlayFolder
						+ " is a File");
				fileAWINDWiFiDoc.delete();
				fileAWINDWiFiDoc.mkdir();
			}
		}

		if (fileThumb.exists()) {
			while (fileThumb.isFile()) {
				Log.w("AWSENDER", Global.OfficePlayFolder
						+ " is a File");
				fileThumb.delete();
				fileThumb.mkdir();
			}
		}
		if (filePlay.exists()) {
			while (filePlay.isFile()) {
				Log.w("AWSENDER", Global.OfficePlayFolder
						+ " is a File");
				filePlay.delete();
				filePlay.mkdir();
			}
		}
		if (fileFont.exists()) {
			while (fileFont.isFile()) {
				Log.w("AWSENDER", Global.OfficeFontFolder
						+ " is a File");
				fileFont.delete();
				fileFont.mkdir();
			}
		}
		if (fileBig.exists()) {
			while (fileBig.isFile()) {
				Log.w("AWSENDER", Global.OfficeFontFolder
						+ " is a File");
				fileBig.delete();
				fileBig.mkdir();
			}
		}
		if (annotation.exists()) {
			while (annotation.isFile()) {
				Log.w("AWSENDER", Global.OfficeFontFolder
						+ " is a File");
				annotation.delete();
				annotation.mkdir();
			}
		}

		String mapName = "map";
		// Paths are built by plain concatenation, so the font folder string must end with a
		// separator.
		File mapFile = new File(Global.OfficeFontFolder + mapName);
		for (int i = 0; i < fontFiles.length; i++) {
			File file = new File(Global.OfficeFontFolder + fontFiles[i]);
			if (!file.exists()) {
				try {
					// The empty file is created before copying. If the copy fails, copyBinary
					// deletes it again, so the font is retried on the next launch.
					file.createNewFile();
					copyBinary(fontResIds[i], file.getPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Unlike the fonts, the map is overwritten on every run whether or not it already exists.
		copyBinary(R.raw.map, mapFile.getPath());
		return true;
	}

	/**
	 * The buffer is sized from available(), so the whole resource is held in memory at once.
	 * Exceptions are logged and the destination file is removed, but the caller gets no signal.
	 */
	private void copyBinary(int resId, String destFileName) {
		Log.v("AWSENDER", "MainApplication:: copyBinary()");
		InputStream is = null;
		FileOutputStream os = null;
		try {
			is = getResources().openRawResource(resId);

			int length = is.available();
			byte[] buffer = new byte[length];
			is.read(buffer);
			is.close();
			// Opened with append set to false, so any existing file is replaced.
			os = new FileOutputStream(destFileName, false);
			os.write(buffer);
			os.close();
		} catch (Exception e) {
			Log.e("AWSENDER", "MainApplication:: " + e.getMessage());
			// The partly written destination is removed so that no truncated file is left behind.
			new File(destFileName).delete();
		} finally {
			// The streams are closed again here to cover exceptions thrown before the in-line
			// close calls; close failures are ignored.
			try {
				if (is != null) is.close();
			} catch (IOException ignored) {
			}
			try {
				if (os != null) os.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pauses the client on touch down and resumes it on release or cancel. Returning false
		// leaves the event to the touched view's own handling.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				MOWPSClient.getInstance(MainActivity.this).pause();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				MOWPSClient.getInstance(MainActivity.this).resume();
				break;
			default:
				break;
		}
		return false;
	}
}
