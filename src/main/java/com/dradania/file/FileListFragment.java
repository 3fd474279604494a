/*
 * Shows the PDF files of one folder as a list and opens a tapped one in a DocViewerFragment. The
 * folder path arrives in the "path" argument in onCreate. onActivityCreated then builds the list
 * through CreatePhotoList and makeDocFileList, which fill the adapter's items and the parallel
 * picFileDirContents array in the same sorted order, so a clicked row position indexes the file
 * name directly. onResume sets the action bar title to the folder's last path segment.
 */
package com.dradania.file;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.dradania.browser.NavigationBarBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.co.casio.cassist.R;

public class FileListFragment extends ListFragment {
	private List<String> items = null;
	/**
	 * Sorted PDF names that match items one to one; onListItemClick indexes this array by row
	 * position.
	 */
	private String[] picFileDirContents;
	String folderName="";
	/**
	 * Folder path plus a trailing slash, set at the end of makeDocFileList and put in front of a
	 * clicked name.
	 */
	String fileAbsDir="";
	String fileDirAndName="";
	Intent m_Intent=null;
	Bundle bundle=null;
	ListDocsListAdapter mAdapter=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		items = new ArrayList<String>();
		
		bundle=getArguments();
		// The caller must supply arguments with a "path" string; getArguments returns null when
		// none were set, and this line would then throw.
		folderName = bundle.getString("path");
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getListView().setCacheColorHint(0); //for transparent
		getListView().setDividerHeight(1);
		
		// An empty path skips list building, which leaves mAdapter null and sets no adapter.
		if(folderName.length() > 0){
			Log.i("AWSENDER","FileListFragment folder Name = "+folderName);
			CreatePhotoList();
		}else{
			Log.e("AWSENDER","FileLisFragment::onActivityCreated() folderName is null");
		}
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	@Override
	public void onResume() {
		// The title is the last path segment, e.g. "/sdcard/Docs" gives "Docs"; a path without a
		// slash is used whole.
		int index =  folderName.lastIndexOf("/");
		String tempFolderName =folderName;
		if(index>=0){
			tempFolderName =folderName.substring(index+1);
		}
		NavigationBarBase.getInstance().setSystemActionBarTitle(tempFolderName);
		
		
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		Log.w("AWSENDER","FileListFragment::onDestroyView");
		// mAdapter is null when the list was never built, so bitmaps are released only if an
		// adapter exists.
		if(mAdapter != null){
			mAdapter.releaseBitmap();	
		}
		super.onDestroyView();
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		startDocViewerFragment(fileAbsDir+picFileDirContents[position]);

	
	}
	
	
	private void startDocViewerFragment(String filePath){
		Log.i("AWSENDER","FileListFragment::startDocViewerFragment filePath = "+filePath);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	
		Bundle bundle = new Bundle();
		bundle.putString("path",filePath );
	
		DocViewerFragment docViewerFragment= new DocViewerFragment();
		docViewerFragment.setArguments(bundle);
		
		// Adding the transaction to the back stack lets Back return to this list instead of
		// leaving the screen.
		ft.addToBackStack(Integer.toString(10));
		ft.replace(R.id.content_frame, docViewerFragment);
		ft.commit();		
		
	}
	
	protected void CreatePhotoList(){
		Log.v("AWSENDER", "FileListFragment::CreatePhotoList()");
		
		makeDocFileList();
		mAdapter = new ListDocsListAdapter(getActivity(), items);
		setListAdapter(mAdapter);
	}

	
	public void makeDocFileList() {
		picFileDirContents = makeListArray(folderName);
		if (picFileDirContents == null) {
			picFileDirContents = new String[0];
		}

		String[] tempFileDirContents = new String[picFileDirContents.length];
		
		int tempCount=0;
		for (int i = 0; i < picFileDirContents.length; i++) {
			// Names whose first character is a dot are skipped, since indexOf returns 0 only in
			// that case.
			if (picFileDirContents[i].toLowerCase().indexOf('.') !=0) {

				File folderFile=new File(folderName, picFileDirContents[i]);
				if(!folderFile.isDirectory()){
					// A non-directory entry is kept when its lower-cased name contains ".pdf"
					// anywhere.
					if(picFileDirContents[i].toLowerCase().contains(".pdf")){
						tempFileDirContents[tempCount]=picFileDirContents[i];
						tempCount ++;
					}
				}
			}
		}
		
		picFileDirContents =null;
		// Trims the scratch array to the tempCount matches, so the sort sees no null slots.
		picFileDirContents = new String[tempCount];
		System.arraycopy(tempFileDirContents, 0, picFileDirContents, 0, tempCount);
		
		// Orders by first character only, ignoring case, and puts names starting with "#" last;
		// e.g. "b.pdf" sorts after "A.pdf", and "#1.pdf" after both. Names that share a first
		// character compare equal and keep their listing order, because Arrays.sort on objects is
		// stable.
		Arrays.sort(picFileDirContents, new Comparator<String>() {
			public int compare(String o1, String o2) {
				String s1 = o1.substring(0, 1);
				String s2 = o2.substring(0, 1);

				int result;
				if (s2.equals("#")) {
					result = s1.equals("#") ? 0 : -1;
				} else if (s1.equals("#")) {
					result = 1;
				} else
					result = s1.toUpperCase().compareTo(s2.toUpperCase());
				return result;
			}
		});
		items.clear();
		for(int i=0; i<tempCount; i++){
			items.add(picFileDirContents[i]);
		}
		fileAbsDir = folderName + "/";
		
		System.gc();
	}
	
	public String[] makeListArray(String fileDir) {
	    File file = new File(fileDir);
	    
	    // File.list returns null when the path is not a readable directory; makeDocFileList turns
	    // that into an empty array.
	    return file.list();
	}
	
}
