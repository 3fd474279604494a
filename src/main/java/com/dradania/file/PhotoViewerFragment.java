/*
 * Full-screen photo viewer with a thumbnail strip and a slideshow, built on
 * GalleryViewerFragment's galleries and fields. onActivityCreated takes the start index and list
 * from the arguments. When no list was passed, it builds one from a single "filePath".
 * CreatePhotoList then binds two PhotoAdapters over that list: a thumbnail strip and a one-image
 * viewer. Selecting an item evicts cached bitmaps outside a small window. changeAutoPlayStatus
 * toggles a CountDownTimer whose onFinish advances one photo, preloads the next and restarts
 * itself.
 */
package com.dradania.file;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telverel.wifidocutil.Cus_Vector;
import com.dradania.browser.NavigationBarBase;
import com.dradania.cassist.MainActivity;

import jp.co.casio.cassist.R;

public class PhotoViewerFragment extends GalleryViewerFragment {

    public Cus_Vector<PhotoImageId> imageIdArrayList = null;
    /**
     * Slideshow interval in seconds; onActivityCreated raises it to at least 5.
     */
    private int m_nSlideShowDelay = 10;

    private CountDownTimer m_timer_autoPlay;

    boolean mAutoPlayFlag = false;
    
    @Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		Log.v("AWSENDER", "PhotoViewerFragment:: onActivityCreated()");
		// With the default 10, the timer runs 10 000 ms and ticks every 1000 ms; it is created
		// before the arguments are read.
		if( m_nSlideShowDelay < 5 ) {
			m_nSlideShowDelay = 5;
		}
		setSlideShowTimer( m_nSlideShowDelay * 1000, 1000 );
		
        if( (getArguments() != null) ) {
        	bundle = getArguments();
        	m_nPlayingPhotoIdx    = bundle.getInt("selectedPicPosition");
        	imageIdArrayList  = bundle.getParcelable("idArrayList");
        	Log.i("AWSENDER", "PhotoViewerFragment::m_nPlayingPhotoIdx = " + m_nPlayingPhotoIdx);
        }
        
        // Opening from a single file: the helper lists that file's images and reports the index of
        // the file within them.
        if( this.imageIdArrayList ==  null ) {
        	m_szCurMediaPath = bundle.getString("filePath"); 
            ImageFileToImageIndexUtil ImageFileToIndexUtil = new ImageFileToImageIndexUtil(getActivity(), bundle.getString("filePath"));
            this.imageIdArrayList = ImageFileToIndexUtil.getOriginalPathFunc();
            m_nPlayingPhotoIdx = ImageFileToIndexUtil.getSelectedIndex();
        }
        // The page count is set from whichever list was chosen before the base class's
        // onActivityCreated runs.
        m_numPage   = imageIdArrayList.size();
        super.onActivityCreated( savedInstanceState );
	}
    
	@Override
	public void onResume() {
		Log.i("AWSENDER", "onResume");
	    super.onResume();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
	}
	
	@Override
	public void initThreadFunction() {
		Log.i("AWSENDER", "InitThread");
		// Only dismisses the base class's progress dialog when one exists.
		if (null != m_pd) {
			m_pd.dismiss();
		}
	} 	
         
    @Override
    protected boolean CreatePhotoList() throws Exception {
		Log.v("AWSENDER", "PhotoViewerFragment:: CreatePhotoList()");
		m_thumbPhotoGallery.setVisibility(View.VISIBLE);
		// Both galleries share the same list; the thumbnail adapter gets 10 and the viewer adapter
		// 1 as the last count argument.
		m_thumbPhotoAdapter = new PhotoAdapter(getActivity(), imageIdArrayList, null, PhotoAdapter.PHOTO_ID_THUMBNAILS, 10); 
		m_thumbPhotoGallery.setAdapter(m_thumbPhotoAdapter);
		// Both galleries start on the image passed in as selectedPicPosition.
		m_thumbPhotoGallery.setSelection( m_nPlayingPhotoIdx );
		m_thumbPhotoAdapter.setThumbSubTitleVisibility( View.VISIBLE );
		
		thumbGalleryRefresh();
		
	    if( m_photoViewerGallery != null ) {
	    	m_photoViewerGallery.setVisibility(View.VISIBLE);
	    	m_photoViewerGallery.setWidthHeight(zoomgalleryLayout.getWidth(), zoomgalleryLayout.getHeight());
	    	m_photoViewerAdapter = new PhotoAdapter(getActivity(), imageIdArrayList, null, PhotoAdapter.PHOTO_ID_VIEWER, 1, galleryWidth, galleryHeight);
	    	m_photoViewerAdapter.startToLoadImage();
	    	m_photoViewerGallery.setAdapter(m_photoViewerAdapter);
	    	m_photoViewerGallery.setSelection(m_nPlayingPhotoIdx);
	    	// Each finished full-size image refreshes the viewer gallery so it replaces its
	    	// placeholder.
	    	m_photoViewerAdapter.setPhotoGenDoneListener(new PhotoAdapter.PhotoGenDone(){
				public void onPhotoGenDone(String path) {
					photoViewerGalleryRefresh(false);
				}
			});
	    } else {
            Log.e("AWSENDER", "PhotoViewerFragment::CreatePhotoList photoViewerGallery is null!!");
        }
		
        return true;
    }  
    
    @Override
    public void releaseViewer() {
        Log.i("AWSENDER", "PhotoViewerFragment::releaseViewer");
        if( imageIdArrayList != null ) {
            // Emptying the list and cancelling the timer, with the flag cleared, stop a pending
            // onFinish from advancing again.
            this.imageIdArrayList.clear();
        }
        this.imageIdArrayList = null;
        if( m_timer_autoPlay != null ) {
            m_timer_autoPlay.cancel();
        }
        mAutoPlayFlag = false;
        super.releaseViewer();
    }
    
	@Override
	public void onThumbItemSelected(int position) {
		if( m_thumbPhotoAdapter != null ) {
			// Keeps two thumbnails beyond each edge: with cells 5 to 9 visible, entries 0–2 and 11
			// onward are evicted.
			for( int i = 0; i < m_thumbPhotoGallery.getFirstVisiblePosition() - 2; i++ ) {
				m_thumbPhotoAdapter.imageLoader.clearCacheFromUrl( m_thumbPhotoAdapter.photoImageId.get(i).originalPath);
			}
			for( int i = m_thumbPhotoGallery.getLastVisiblePosition() + 2; i < m_thumbPhotoAdapter.getCount(); i++ ) {
				m_thumbPhotoAdapter.imageLoader.clearCacheFromUrl( m_thumbPhotoAdapter.photoImageId.get(i).originalPath );
			}
		}
	    super.onThumbItemSelected( position );
	}
    
    @Override
    public void onPhotoItemSelected(int position) {
		if( m_photoViewerAdapter != null ) {
			// Only the selected image and the one before it stay cached: at position 4, entries
			// 0–2 and 5 onward are evicted.
			for( int i = 0; i < position - 1; i++ ) {
				m_photoViewerAdapter.imageLoader.clearCacheFromUrl( m_photoViewerAdapter.photoImageId.get(i).originalPath);
			}
			for( int i = position + 1; i < m_photoViewerAdapter.getCount(); i++ ) {
				m_photoViewerAdapter.imageLoader.clearCacheFromUrl( m_photoViewerAdapter.photoImageId.get(i).originalPath );
			}
		}
		// Splits the path at the last slash: "/a/b/c.jpg" gives folder "/a/b/" and name "c.jpg".
		// The name becomes the bar title after the base class handles the selection.
		m_curFileName = imageIdArrayList.get( position ).originalPath;
		int index = m_curFileName.lastIndexOf("/");
		m_folderName = m_curFileName.substring(0, index + 1);
		m_curFileName = m_curFileName.substring(index + 1);
    	super.onPhotoItemSelected(position);
    	NavigationBarBase.getInstance().setSystemActionBarTitle( m_curFileName );
    }
    	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public boolean changeAutoPlayStatus()
	{
		// The flag flips at once on the caller's thread, while the dialog, timer and toast work
		// runs on the UI thread; the method always returns true.
		mAutoPlayFlag = !mAutoPlayFlag;
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run() {
		         // Start SlideShow
		        if(mAutoPlayFlag) {
	                Log.v("AWSENDER", "PhotoViewerFragment:: AutoPlayOnClick, set to on");
		            // preload the next photo
		        	if( m_timer_autoPlay != null ) {
		        		// Preloads the image after the current one, wrapping to 0 at the end: with
		        		// 5 images and index 4 it loads 0.
		        		int catchIndex = m_nPlayingPhotoIdx + 1;
		        		if( catchIndex >= m_photoViewerAdapter.getCount() ) {
                            catchIndex = 0;
		        		}
		        		m_photoViewerAdapter.addBitmapToCatch( catchIndex);
		        		m_timer_autoPlay.start();
		        	}
		            ((MainActivity) getActivity()).setSlideShowSelected(true);
                    Toast.makeText(getActivity(), getString(R.string.STR_IDX_SLIDESHOWON), Toast.LENGTH_SHORT).show();
		        }
		        else {
	                Log.v("AWSENDER", "PhotoViewerFragment:: AutoPlayOnClick, set to off");
		        	if( m_timer_autoPlay != null ) {
		        		m_timer_autoPlay.cancel();
		        	}
		        	// Stopping refreshes the viewer and clears its whole image cache, including
		        	// preloaded slides.
		        	photoViewerGalleryRefresh(false);
		        	m_photoViewerAdapter.imageLoader.clearCache();
                    ((MainActivity) getActivity()).setSlideShowSelected(false);
		            System.gc();
                    Toast.makeText(getActivity(), getString(R.string.STR_IDX_SLIDESHOWOFF), Toast.LENGTH_SHORT).show();
		        }
			}
		});
        return true;
	}
    
    /**
     * The timer counts down once; onTick does nothing, and the next slide and restart come from
     * onFinish.
     */
    protected void setSlideShowTimer( int nMillis, int nStepTime )
	{
        Log.v("AWSENDER", "PhotoViewerFragment:: setTimer2()");
		m_timer_autoPlay = new CountDownTimer( nMillis, nStepTime )
	    {
			@Override
			public void onTick(long millisUntilFinished) {

			}
			
			@Override
			public void onFinish() {
				// A finish after the slideshow was turned off does nothing and does not restart,
				// which ends the loop.
				if(mAutoPlayFlag == true) {
					Log.v("AWSENDER", "PhotoViewerFragment:: setTimer2(), onFinish(), autoPlayFlag: " + mAutoPlayFlag );
					if( pd != null) {
				    	pd.dismiss();
				    	pd = null;
				    }
					// If onFinish runs on the UI thread, runOnUiThread executes playNextPhoto's
					// body at once, so its cancel comes before the start below.
					playNextPhoto();
					int CatchIndex = m_nPlayingPhotoIdx + 1;
					if( CatchIndex >= m_photoViewerAdapter.getCount() ) {        
						CatchIndex = 0;                                          
					}
					m_photoViewerAdapter.addBitmapToCatch( CatchIndex );
					m_timer_autoPlay.start();
	    		}
			}
	    }; 
	}

	/**
	 * Advances one photo and wraps after the last: with 5 images, index 4 becomes 0. Both
	 * galleries move to it so the strip follows the viewer.
	 */
	public void playNextPhoto() {
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run() {
				if( pd != null) {
			    	pd.dismiss();
			    	pd = null;
			    }
				m_nPlayingPhotoIdx++;
				if( m_nPlayingPhotoIdx >= m_photoViewerAdapter.getCount() ) {
					m_nPlayingPhotoIdx = 0;
				}
				m_photoViewerGallery.setSelection(m_nPlayingPhotoIdx);
				m_thumbPhotoGallery.setSelection(m_nPlayingPhotoIdx);
				m_timer_autoPlay.cancel();
			}
		});
	}
}
