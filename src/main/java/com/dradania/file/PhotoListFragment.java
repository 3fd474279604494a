/*
 * Shows one folder's images as a thumbnail grid and opens a full-screen viewer when a cell is
 * tapped. onCreate reads the "path" argument, and the file getter is then set up for photo search.
 * onCreateView builds the grid before onActivityCreated runs CreatePhotoList, which fills
 * imageIdArrayList and then binds a PhotoAdapter to that grid on the UI thread. The scroll
 * callbacks share first, last, tempFirst and needToRefresh: a long jump pauses loading, and the
 * next idle state drops cached thumbnails far from view and restarts loading.
 */
package com.dradania.file;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.telverel.wifidocutil.Cus_Vector;
import com.dradania.browser.NavigationBarBase;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jp.co.casio.cassist.R;

public class PhotoListFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Full folder path from the "path" argument; folderName keeps its last segment with the
	 * leading slash, e.g. "/sdcard/DCIM/Camera" gives "/Camera".
	 */
	String folderPath;
	String folderName;
	public PhotoAdapter photoAdapter = null;

	GridView gridview;
	Context m_context;
	int JpgNumCount = 0;
	Thread freeBitmap = null;
    Thread displayBitmap = null;
    Thread galleryLoadingThread = null;
	public boolean galleryThumbGenning = false;
	boolean flagToStopThread = false;
	boolean flagToDisplayThread = false;
	private ProgressDialog pd = null;
    Bundle bundle = null;
    Intent m_Intent;
    FileGetter mFileGetter;
    FreeBitmap freeBM;
    Intent serviceIntent = null;
    String attachmentFile = "";
    int selectPicPosition = 0;
    int first = 0;
    int last = 0;
    
    /**
     * The single list of id/path pairs shared by the grid adapter and passed whole to the viewer;
     * both fill methods append to it.
     */
    public Cus_Vector<PhotoImageId> imageIdArrayList = new Cus_Vector<PhotoImageId>();
    
    ArrayList<FileInfoList> fileList = new ArrayList<FileInfoList>();
    
    /**
     * Set when a scroll jumps past a screenful and cleared when loading is restarted at the next
     * idle state.
     */
    boolean needToRefresh = false;
    /**
     * First visible position recorded at the last idle state; onScroll measures jumps from it.
     */
    int tempFirst = 0;
	
    /**
     * Stops the adapter's loading and frees all loader memory on its own thread; it does nothing
     * before the adapter exists.
     */
    class FreeBitmap extends Thread
    {
    	@Override
		public void run(){
    		if( photoAdapter != null ){
    		    photoAdapter.stopToLoadImage();
    		    photoAdapter.imageLoader.releaseAllMemory();
    		}
    	}
    }

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		Log.i("AWSENDER", "PhotoListFragment::onCreate()");
		if( getArguments() != null ){
			bundle = getArguments();
			folderPath = bundle.getString( "path" );
		}
		
		int FolderIndex = folderPath.lastIndexOf("/");
		// The substring starts at the slash, so folderName includes it; scanImageList compares
		// against the same slash-prefixed form.
		folderName = folderPath.substring(FolderIndex);
		mFileGetter = new FileGetter(getActivity(),PhotoFolderDetailFragment.mimeTypeArray, FileGetter.SEARCH_PHOTO);
		
		super.onCreate( savedInstanceState );
	}
	
    @Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
    	// Needs gridview, which onCreateView sets earlier in the fragment lifecycle.
    	CreatePhotoList();
        super.onActivityCreated( savedInstanceState );
	}
    
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
	    Log.i("AWSENDER", "onCreateView");
		super.onCreateView( inflater, container, savedInstanceState );
		View view = inflater.inflate( R.layout.pics_gride_view, container, false);
		gridview = (GridView) view.findViewById( R.id.gridview );
		gridview.setOnItemClickListener(this);
		gridview.setOnScrollListener(this);
		return view;
	}
	
	@Override
	public void onDestroy()
	{
		Log.i("AWSENDER", "onDestroy");
		// Emptying the shared list also empties what the adapter built on it.
		if(imageIdArrayList != null) {
			imageIdArrayList.clear();
		}
		System.gc();
		super.onDestroy();
	}	

	@Override
	public void onResume()
	{
	    Log.i("AWSENDER", "onResume");
	    // Strips the leading slash for the title: "/Camera" becomes "Camera"; a name without a
	    // slash is used as is.
	    int Index = folderName.lastIndexOf("/");
	    String TempFolderName = folderName;
	    if(Index >= 0)
	        TempFolderName = folderName.substring(Index+1);
	    NavigationBarBase.getInstance().setSystemActionBarTitle(TempFolderName);
		super.onResume();
	}
	
	@Override
	public void onDestroyView()
	{
	    Log.i("AWSENDER", "onDestroyView");
	    if(photoAdapter != null){
	        photoAdapter.release();
	    }
        super.onDestroyView();   
	}
	
	/**
	 * Rebuilds the list from scratch: the old entries are cleared, fileList is replaced by the
	 * getter's result, and each entry's ID is converted to an Integer next to its path.
	 */
	public void getOriginalPathFunc() {
		imageIdArrayList.clear();
		fileList.clear();
		fileList = mFileGetter.getFileList(folderPath);
		 
		for(int i=0 ; i< fileList.size() ; i++){
			
			imageIdArrayList.add(new PhotoImageId( Integer.valueOf(fileList.get(i).ID), fileList.get(i).filePath ));
		}
		  
		JpgNumCount = imageIdArrayList.size();
	}
	
	/**
	 * Appends matching rows to the list without clearing it, so the returned size also counts
	 * earlier entries. Column 0 holds the id and column 1 the path.
	 */
	public int scanImageList(Cursor cursor)
	{
		String filePath;
		while( cursor.moveToNext() )
		{
			filePath = cursor.getString( 1 );
			// Empty paths and paths whose only slash is at position 0 are skipped.
			if( filePath.length() > 0 )
			{
			    int index = filePath.lastIndexOf("/");
			    if( index > 0 ) {
			        String TempFullPathFolderName = filePath.substring(0, index);
			        // For "/sdcard/DCIM/Camera/a.jpg" the parent is "/sdcard/DCIM/Camera", and its
			        // last segment "/Camera" is compared with folderName.
			        index = TempFullPathFolderName.lastIndexOf("/");
			        String TempFolderName = TempFullPathFolderName.substring(index);
			        if( TempFolderName.equals(folderName) ){
                        // The extension test is case-insensitive and looks for the text anywhere
                        // in the path, not only at the end.
                        if( filePath.toLowerCase().contains(".jpg" )
                         || filePath.toLowerCase().contains(".jpeg")
                         || filePath.toLowerCase().contains(".png" )
                         || filePath.toLowerCase().contains(".bmp" ) ) {
		                            imageIdArrayList.add(new PhotoImageId( Integer.valueOf(cursor.getString( 0 )), cursor.getString( 1 ) ));
                                }
			        }
			    }
	    	}
		}

		return imageIdArrayList.size();
	}

	protected void CreatePhotoList() {
	    Log.w("AWSENDER", "PhotoListFragment::CreatePhotoList()");
		getOriginalPathFunc();	
		
		Log.i("AWSENDER", "PhotoListFragmentCreatePhotoList::imageIdArrayList size = " + imageIdArrayList.size());

	    // The list is built on the calling thread, but the adapter and grid must be touched on the
	    // UI thread.
	    getActivity().runOnUiThread(new Runnable() {
			public void run() {
			    try
			    {	            
		            photoAdapter = new PhotoAdapter(getActivity(), imageIdArrayList, null, PhotoAdapter.PHOTO_ID_THUMBNAILS, 10);
		            gridview.setAdapter(photoAdapter);
		            photoAdapter.startToLoadImage();
		            
			    }
			    catch(Exception e){
			    	e.printStackTrace();
			    }
			}
		});
		
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        first = firstVisibleItem;
        // Index of the last visible cell: first 20 with 12 visible gives 31.
        last = firstVisibleItem+visibleItemCount-1;
        
		// A jump wider than one screen, e.g. tempFirst 0 to first 20 with 12 visible, pauses
		// loading so cells skipped over are not fetched.
		if(Math.abs(firstVisibleItem - tempFirst) > visibleItemCount) {
			if(photoAdapter != null)
				photoAdapter.stopToLoadImage();
			needToRefresh = true;
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			long freeHeapSize= android.os.Debug.getNativeHeapFreeSize();
			long HeapSize = android.os.Debug.getNativeHeapSize();
			long UsedHeapSize = HeapSize - freeHeapSize;
				
			Log.w("AWSENDER", "freeHeapSize = " + freeHeapSize + " heapSize = " + HeapSize + " useHeapSize = " + UsedHeapSize );
			//For loop to get the image will need to clear the cache from memory
			for(int i= 0;i<first-10;i++){
    			photoAdapter.imageLoader.clearCacheFromUrl(photoAdapter.photoImageId.get(i).originalPath);
			}
    		for(int i= last+10;i<imageIdArrayList.size();i++){
	   			photoAdapter.imageLoader.clearCacheFromUrl(photoAdapter.photoImageId.get(i).originalPath);
	    	}
			// Loading restarts only after a paused jump; a small scroll leaves the loader running.
			if( needToRefresh ){
				
				needToRefresh = false;
				photoAdapter.startToLoadImage();
				getActivity().runOnUiThread(new Runnable() {
					
					public void run() {
						photoAdapter.notifyDataSetChanged();
					}
				});
			}
			// Becomes the base for measuring the next jump.
			tempFirst = first;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		startPhotoViewerFragment(position);	
	}
	
	public void startPhotoViewerFragment(int position){
		
		Log.i("AWSENDER", "PhotoListFragment::startPhotoViewerFragment position = " + position);
		Bundle bundle = new Bundle();
	    // Blocks the calling thread for 300 ms before the transaction; onItemClick calls this on
	    // the UI thread.
	    try {
			TimeUnit.MILLISECONDS.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    // These keys are the ones PhotoViewerFragment reads; the whole list goes as a parcelable,
	    // so the viewer can page through every image.
	    bundle.putInt("selectedPicPosition", position);
		bundle.putString("path", imageIdArrayList.get(position).originalPath);
		bundle.putParcelable("idArrayList", imageIdArrayList);
		PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment(); 
		photoViewerFragment.setArguments(bundle);
	    // Added to the back stack so Back returns to this grid.
	    ft.replace(R.id.content_frame, photoViewerFragment ).addToBackStack( null );
	    ft.commit();
	}
}
