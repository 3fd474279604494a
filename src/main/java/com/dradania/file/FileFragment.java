/*
 * Shows one of two grids: a two-entry menu of documents and photos, or the folders that hold PDF
 * files, found by a background scan. The mode is fixed in onCreateView from the index argument,
 * and onItemClick reads it to pick the next screen: a file list for a folder, a new copy of this
 * fragment in document mode, or the photo folders. Each choice replaces the content frame and is
 * pushed on the back stack under that screen's index. Folder bitmaps the adapter holds are
 * released when the fragment is destroyed.
 */
package com.dradania.file;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.FolderAdapter;
import com.dradania.cassist.MainActivity;

import java.util.ArrayList;

import jp.co.casio.cassist.R;

/**
 * The File screen. At first it offers documents and photos. Photos opens the photo folders;
 * documents opens this screen again with the "index" argument FILE_DOCUMENT_INDEX, showing the
 * folders that hold PDF files, and a folder opens its list of PDFs.
 */
public class FileFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String INDEX = "index";
	private static final String[] DOCUMENT_TYPES = { "pdf" };

	/**
	 * True only when the index argument equals FILE_DOCUMENT_INDEX; a fragment with no arguments
	 * shows the menu.
	 */
	private boolean mDocuments;
	private GridView mGridView;
	/**
	 * Starts empty and is replaced when the scan finishes, so it always matches the rows the
	 * folder adapter shows.
	 */
	private ArrayList<FolderInfoList> mFolders = new ArrayList<FolderInfoList>();
	private FolderAdapter mFolderAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDocuments = getArguments() != null
				&& getArguments().getInt(INDEX) == MainActivity.FILE_DOCUMENT_INDEX;
		View view = inflater.inflate(R.layout.folder_gride_view, container, false);
		mGridView = (GridView) view.findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(this);
		if (mDocuments) {
			findDocumentFolders();
		} else {
			// Position 0 is documents and 1 is photos, the order onItemClick relies on.
			mGridView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
					new String[] { getString(R.string.file_documents), getString(R.string.file_photos) }));
		}
		return view;
	}

	@Override
	public void onResume() {
		NavigationBarBase.getInstance().setSystemActionBarTitle(mDocuments ? getString(R.string.file_documents)
				: getResources().getStringArray(R.array.home_items_array)[MainActivity.FILE_INDEX]);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (mFolderAdapter != null) {
			mFolderAdapter.releaseFolderBitmap();
		}
		super.onDestroy();
	}

	/** Scans for folders holding PDFs off the UI thread, then shows them. */
	private void findDocumentFolders() {
		final FileGetter fileGetter = new FileGetter(getActivity(), DOCUMENT_TYPES, FileGetter.SEARCH_DOCUMENT);
		new AsyncTask<Void, Void, ArrayList<FolderInfoList>>() {
			@Override
			protected ArrayList<FolderInfoList> doInBackground(Void... params) {
				return new ArrayList<FolderInfoList>(fileGetter.getFolderList());
			}

			@Override
			protected void onPostExecute(ArrayList<FolderInfoList> folders) {
				// The scan can finish after the fragment has left its activity, when getActivity
				// would return null.
				if (isAdded()) {
					mFolders = folders;
					mFolderAdapter = new FolderAdapter(getActivity(), mFolders, FolderAdapter.DOCUMENT_FOLDER,
							FolderAdapter.VIEW_TYPE_GRIDE_VIEW);
					mGridView.setAdapter(mFolderAdapter);
				}
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Fragment fragment;
		int index;
		Bundle args = new Bundle();
		if (mDocuments) {
			fragment = new FileListFragment();
			args.putString("path", mFolders.get(position).folder_path);
			index = MainActivity.FILE_LIST_FRAGMENT_INDEX;
		} else if (position == 0) {
			fragment = new FileFragment();
			args.putInt(INDEX, MainActivity.FILE_DOCUMENT_INDEX);
			index = MainActivity.FILE_DOCUMENT_INDEX;
		} else {
			fragment = new PhotoFolderDetailFragment();
			index = MainActivity.FILE_CAMERA_ROLL_INDEX;
		}
		// Photo folders and the document menu get an empty bundle; only the file list gets a path.
		fragment.setArguments(args);
		// The entry is named by the index as text, for example the folder list pushes
		// FILE_LIST_FRAGMENT_INDEX.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
				.addToBackStack(Integer.toString(index)).commit();
	}
}
