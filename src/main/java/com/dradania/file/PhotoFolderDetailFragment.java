/*
 * Lists the device folders that hold jpg, jpeg, png or bmp images in a grid. onActivityCreated
 * checks storage permissions on API 23 and up, then either scans folders in the background
 * (startToGetPhotoGrid) or binds the list it already has (CreatePhotoList);
 * onRequestPermissionsResult does the same once the permissions are granted. m_folderInfoList is
 * the shared state: the scan fills it, FolderAdapter shows it, and a click reads a folder path
 * from it. A click either reports that path to a registered listener and pops the back stack, or
 * opens PhotoListFragment for the folder.
 */
package com.dradania.file;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.FolderAdapter;
import com.dradania.cassist.PermissionManager;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

public class PhotoFolderDetailFragment extends Fragment implements AdapterView.OnItemClickListener {
	static final String INTENT_BUNDLE_FOLDERNAME = "FOLDER_NAME";
	static final String INTENT_BUNDLE_FOLDER_INFO = "FOLDER_INFO";
	static final String INTENT_BUNDLE_GRIDITEM = "GRIDE_ITEM";
	static final String INTENT_BUNDLE_FIRSTTIME_START = "DOCFOLDER";

	GridView mGridview;
	ListView mListView;
	Bundle bundle;
	Intent m_Intent;
	/**
	 * The background scan replaces this reference, so it may point to a new list after
	 * startToGetPhotoGrid.
	 */
	ArrayList<FolderInfoList> m_folderInfoList = null;
	FileGetter mFileGetter;
	FolderAdapter folderAdapter = null;

	ProgressDialog pd = null;
	String attachmentFile = "";
	/**
	 * Extensions passed to FileGetter to choose which files count as photos.
	 */
	public static final String mimeTypeArray[] = { "jpg", "jpeg", "png", "bmp" };
	/**
	 * When set, a folder click reports the folder path to it instead of opening the folder.
	 */
	OnClickSettingValueClickListener mOnClickSettingValueListener = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("AWSENDER", "PhotoFolderDetailFragment::onActivityCreated() ");

		if (savedInstanceState != null) {

			m_folderInfoList = (ArrayList) savedInstanceState.getParcelable(INTENT_BUNDLE_FOLDER_INFO);
		}

		// An empty list here lets the size checks below and in onRequestPermissionsResult run
		// without a null check.
		if (m_folderInfoList == null) {
			m_folderInfoList = new Cus_ArrayList<FolderInfoList>();
		}
		boolean result = true;

		String permissionsNeed[] = { Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };

		// Below API 23, permissions are granted at install, so result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // only for android 6.0 above
			result = PermissionManager.checkSelfPermissions(getActivity(), permissionsNeed);
		}

		// When the check fails, no scan starts here; onRequestPermissionsResult starts it once
		// every permission is granted.
		if (result) {
			mFileGetter = new FileGetter(getActivity(), mimeTypeArray, FileGetter.SEARCH_PHOTO);
			// An empty list means nothing has been scanned yet; a non-empty one is bound again
			// without scanning.
			if (m_folderInfoList.size() == 0) {
				startToGetPhotoGrid();
			} else {
				CreatePhotoList();
			}
		}
		// Asks for a media scan of the external storage root; a failure to send is only logged.
		try {
			getActivity().sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		} catch (Exception e) {
			Log.w("AWSENDER", "PhotoListFragment::onActivityCreated() " + e);
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("AWSENDER", "PhotoFolderDetailFragment::onCreate()");

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		NavigationBarBase.getInstance().setSystemActionBarTitle(getString(R.string.MSG_ID074));
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.folder_gride_view, container, false);
		mGridview = (GridView) view.findViewById(R.id.gridview);
		mGridview.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// the folder list is not saved
	}

	@Override
	public void onDestroy() {
		// The progress dialog is dismissed so it does not outlive the activity, and the folder
		// thumbnails are released.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (folderAdapter != null) {
			folderAdapter.releaseFolderBitmap();
		}

		if (m_folderInfoList != null) {
			m_folderInfoList.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void setOnSettingValueClickListener(OnClickSettingValueClickListener listener) {
		mOnClickSettingValueListener = listener;
	}

	/**
	 * Shows a modal progress dialog, scans folders off the UI thread, and then binds the results
	 * or shows a notice on the UI thread.
	 */
	public void startToGetPhotoGrid() {
		pd = ProgressDialog.show(getActivity(), "", getString(R.string.STR_IDX_LOADING));

		new AsyncTask<Void, Void, ArrayList<FolderInfoList>>() {

			@Override
			protected ArrayList<FolderInfoList> doInBackground(Void... params) {
				if (m_folderInfoList != null) {
					m_folderInfoList.clear();
				}
				// onPostExecute reads this field rather than its result parameter; both refer to
				// the same list.
				m_folderInfoList = mFileGetter.getFolderList();
				return m_folderInfoList;
			}

			@Override
			protected void onPostExecute(ArrayList<FolderInfoList> result) {
				if (m_folderInfoList.size() == 0) // no data
				{
					try {
						// isAdded stops a dialog from being built after the fragment has detached,
						// when getActivity would be null.
						if (isAdded()) {
							new AlertDialog.Builder(getActivity())
									.setTitle(getString(R.string.STR_IDX_REMINDER))
									.setMessage(getString(R.string.STR_IDX_NO_JPG_IN_DEVICE))
									.setNegativeButton(getString(R.string.STR_IDX_EXIT),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int whichButton) {
													// The only button just closes the dialog; the
													// fragment stays on screen with an empty grid.
													return;
												}
											}).show();
						}
					} catch (Exception e) {
						Log.e("AWSENDER", "PhotoFolderFragment::startToGetPhotoGrid() " + e);
					}
				} else {
					CreatePhotoList();
				}

				if (pd != null)
					pd.dismiss();

				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * The adapter is built through runOnUiThread, so this works from any thread; isAdded guards
	 * against a detached fragment with no activity.
	 */
	protected void CreatePhotoList() {
		if (m_folderInfoList != null && isAdded()) {
			try {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						folderAdapter = new FolderAdapter(getActivity(), m_folderInfoList, FolderAdapter.PHOTO_FOLDER, FolderAdapter.VIEW_TYPE_GRIDE_VIEW);
						mGridview.setAdapter(folderAdapter);
					}
				});
			} catch (Exception e) {
				Log.w("AWSENDER", "PhotoFolderDetailFragment::CreatePhotoList " + e);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mOnClickSettingValueListener != null) {
			// position indexes m_folderInfoList directly, which matches the grid because the
			// adapter was built from this list.
			mOnClickSettingValueListener.onSettingValueClick(m_folderInfoList.get(position).folder_path);
			getFragmentManager().popBackStack();

		} else {
			Bundle bundle = new Bundle();
			bundle.putString("path", m_folderInfoList.get(position).folder_path);
			PhotoListFragment photoListFragment = new PhotoListFragment();
			photoListFragment.setArguments(bundle);

			// The folder view replaces this fragment in content_frame and goes on the back stack,
			// so Back returns to this grid.
			getFragmentManager().beginTransaction().replace(R.id.content_frame, photoListFragment)
					.addToBackStack(Integer.toString(9)).commit();
		}

	}

	public interface OnClickSettingValueClickListener {
		/**
		 * The returned boolean is not read by this fragment.
		 */
		boolean onSettingValueClick(String folderPath);
	}

	// ######permission process start
	boolean checkPermission(String permissions[], String request_permission) {
		boolean result = false;
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i].equals(request_permission)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// onActivityCreated skips creating the FileGetter when permissions are missing, so it is
		// created here.
		if (mFileGetter == null) {
			mFileGetter = new FileGetter(getActivity(), mimeTypeArray, FileGetter.SEARCH_PHOTO);
		}

		Log.i("AWSENDER", "onRequestPermissionsResult::onRequestPermissionsResult requestCode = " + requestCode
				+ " permissions " + permissions);

		if (PermissionManager.hasAllPermissionsGranted(grantResults)) {
			// Only a grant for this request code starts loading; any other code just logs a
			// warning.
			if (requestCode == PermissionManager.MY_PERMISSIONS_REQUEST_PRESENTER) {
				Log.i("AWSENDER", "onRequestPermissionsResult::All Permission OK");
				if (m_folderInfoList.size() == 0) {
					startToGetPhotoGrid();
				} else {
					CreatePhotoList();
				}
			} else {
				Log.w("AWSENDER", "onRequestPermissionsResult::Not all Permission OK");
			}
		}

	}

	// ######permission process end
}
