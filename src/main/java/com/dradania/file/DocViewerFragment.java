/*
 * Shows a document as a gallery of page images that a native engine renders into folders on disk.
 * initThreadFunction loads the document, renders the first large page itself, starts background
 * services to render the rest, fills two path vectors and builds the gallery adapters. Selection
 * handlers start a GenPageWhenItemSelected thread that renders any missing pages near the
 * selection. A pinch zoom past mImageDistortionRate swaps in a 1.5x render. releaseViewer stops
 * the threads and services, deletes the folders and finalises the engine, so it must run before
 * the engine or folders are reused.
 */
package com.dradania.file;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.telverel.wifidocservice.GenAllPageService;
import com.telverel.wifidocservice.GenEvenPageService;
import com.telverel.wifidocservice.GenOddPageService;
import com.telverel.wifidocservice.GenThumbPageService;
import com.telverel.wifidocutil.Cus_Vector;
import com.telverel.wifidocutil.PicselJniWrapper;
import com.telverel.wps.WPSClient;
import com.telverel.zoomgallery.ZoomGallery;
import com.telverel.zoomgallery.ZoomImageView;
import com.dradania.cassist.Global;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jp.co.casio.cassist.R;

public class DocViewerFragment extends GalleryViewerFragment {

	/**
	 * Built on a worker thread and shown through mHandler; mAlertDialog is set only once the
	 * handler has run.
	 */
	private AlertDialog mAlertDialog;
	private AlertDialog.Builder mBuilder;
	/**
	 * Each intent stays null until its service is started, which lets releaseViewer stop only the
	 * services that were actually started.
	 */
	protected Intent m_genOddPageService = null;
	protected Intent m_genEvenPageService = null;
	protected Intent m_genAllPageService = null;
	protected Intent m_genThumbService = null;

	/**
	 * One file path per page index, in the thumbnail folder and the play folder, listed before the
	 * files exist; both are saved to and restored from the instance state.
	 */
	protected Cus_Vector<String> m_vecThumbPhoto = new Cus_Vector<String>();
	protected Cus_Vector<String> m_vecPhotoViewer = new Cus_Vector<String>();
	
	ProgressDialog _pd = null;
	/**
	 * True while the viewer shows the normal-size page, and false after a zoom has swapped in the
	 * enlarged render.
	 */
	boolean isOriginal = true;
	/**
	 * The current page-render thread; each selection stops it and replaces it.
	 */
	GenPageWhenItemSelected genPageWS = null;
	MonitorThumbItemAndRefreshThread mMonitorThumb = null;
	private PicselJniWrapper mPicselEngine = null;
	/**
	 * Stays 1 until onActivityCreated counts cores; it picks whether one or two page services run.
	 */
	private int mCoreNum = 1;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * workers can show the dialog there.
	 */
	private MyHandler mHandler = new MyHandler();
	
	/**
	 * Every message, whatever its contents, creates and shows a dialog from whatever mBuilder
	 * holds at that moment.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(mBuilder != null){
				mAlertDialog = mBuilder.create();
	    		mAlertDialog.show();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The path vectors are restored before super.onActivityCreated so the base class sees
		// them.
		if(savedInstanceState!=null)
		{
			m_vecThumbPhoto = savedInstanceState.getParcelable("thumbVec");
			m_vecPhotoViewer = savedInstanceState.getParcelable("photoVec");
		}
		
		mCoreNum = getNumCores();
		
		m_photoViewerGallery.setOnScaleListener(new ZoomGallery.OnScaleListener()
		{
			@Override
			public boolean onScaleBegin() {
				return false;
			}

			@Override
			public boolean onScaleEnd(final float factor) {
				// Runs off the UI thread because it may poll for a file for up to timeOut
				// milliseconds.
				Thread t = new Thread(){
					@Override
					public void run() {
						ZoomImageView zoomIV = (ZoomImageView)m_photoViewerGallery.getSelectedView();
						File pageFile = null;
						String path = "";
						// The gesture factor is divided by the view's base scale rate; for
						// example, factor 3 on base 2 gives 1.5, which is then compared with
						// mImageDistortionRate.
						if(factor/zoomIV.getBasedScaleRate() > mImageDistortionRate)
						{
							if(isOriginal)
							{
								// Only the first zoom past the rate switches, because isOriginal
								// blocks a repeat until the view returns to normal size.
								path = Global.OfficePlayFolder_Big+formatName(""+m_nPlayingPhotoIdx);
								pageFile = new File(path);
								if(!pageFile.exists())
								{
									// Renders only the current page at 1.5 times the large size:
									// with 1280x800 set in initThreadFunction, that is 1920x1200
									// into the Big folder.
									GenPageWhenItemSelected genVeryBigPage = new GenPageWhenItemSelected(
											m_nPlayingPhotoIdx, m_nPlayingPhotoIdx, (int)(bigPageW*1.5), (int)(bigPageH*1.5), GenPageWhenItemSelected.PAGETYPE_EXBIGPAGE, "onScale genPage ");
									genVeryBigPage.start();
								}
								
								long start = System.currentTimeMillis();
								// Polls every 200 ms until the file appears or timeOut elapses;
								// isOriginal flips only if the file appeared, so a later zoom can
								// retry.
								while(!pageFile.exists())
								{
									try {
										TimeUnit.MILLISECONDS.sleep(200);
										if(System.currentTimeMillis()-start > timeOut)
											break;
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								if(pageFile.exists())
									isOriginal = false;
							}
						}
						else if(factor/zoomIV.getBasedScaleRate() < mImageDistortionRate)
						{
							// Zooming back under the rate picks the normal page again; a ratio
							// exactly equal to the rate changes nothing.
							if(!isOriginal)
							{
								path = Global.OfficePlayFolder+formatName(""+m_nPlayingPhotoIdx);
								pageFile = new File(path);
								isOriginal = true;
							}
						}
						
						
						// pageFile stays null when no switch was chosen, so nothing is redrawn.
						if(pageFile!=null && pageFile.exists())
						{
							final String pagePath = pageFile.getPath();
							// Decoding and swapping the bitmap happen on the UI thread, which owns
							// the view.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Bitmap bm = null;
									try {
										bm = decodeJpgStream(pagePath, bmOption);
										// A null decode of the chosen file falls back to the
										// normal-size page for the same index.
										if(bm == null)
											bm = decodeJpgStream(Global.OfficePlayFolder+formatName(""+m_nPlayingPhotoIdx), bmOption);
										zoomIV.switchImageBitmap(bm);
										
										// The image is pushed again through sendImageBuffer
										// whenever the client status is anything other than
										// STATUS_STOP.
										if(mWPSClientAdapter.GetStatus()!=WPSClient.STATUS.STATUS_STOP)
										{
											sendImageBuffer(false, false, getSplit());
										}
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (OutOfMemoryError oom){
										Log.e("AWSENDER", "OutOfMemoryError when create 2x bitmap");
									} catch (Exception e){
										Log.e("AWSENDER", e+" when create 2x bitmap");
									}
								}
							});
						}
					}
				};
				
				t.start();
				return false;
			}

			@Override
			public boolean onScale() {
				return false;
			}
		});
		
		// The base class runs after the vectors and the scale listener are in place.
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("thumbVec", m_vecThumbPhoto);
		outState.putParcelable("photoVec", m_vecPhotoViewer);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void releaseViewer() {
		Log.i("AWSENDER", "DocViewerFragment::releaseViewer() START");
		try{
			// The flags stop the worker threads before the folders are deleted below; each thread
			// still finishes the page it is on.
			if(mMonitorThumb != null)
				mMonitorThumb.stopMonitor();
			if(genPageWS != null)
				genPageWS.stopGen();
			
			Log.i("AWSENDER", "DocFragment::onDestroy");
			if(m_genOddPageService!=null)
				getActivity().stopService(m_genOddPageService);
			if(m_genEvenPageService!=null)
				getActivity().stopService(m_genEvenPageService);
			if(m_genThumbService!=null)
				getActivity().stopService(m_genThumbService);
			if(m_genAllPageService!=null)
				getActivity().stopService(m_genAllPageService);
		} catch(Exception e){
			Log.e("AWSENDER", "DocViewer::releaseViewer "+e);
		}
		
		genPageWS = null;
		mMonitorThumb = null;
		
		// Removes every rendered page, so a later load starts from empty folders.
		Global.delFile(Global.OfficeThumbFolder);
		Global.delFile(Global.OfficePlayFolder);
		Global.delFile(Global.OfficePlayFolder_Big);
		
		if(m_vecPhotoViewer != null)
			m_vecPhotoViewer.clear();
		if(m_vecThumbPhoto != null)
			m_vecThumbPhoto.clear();
		
		// The vectors are nulled after clearing, so this fragment must not build a photo list
		// again.
		m_vecPhotoViewer = null;
		m_vecThumbPhoto = null;
		
		if(_pd != null)
			_pd.dismiss();
		_pd = null;
		// Waits in 500 ms steps while getPicselState returns 0, for at most timeOut; an interrupt
		// ends the wait early. The engine is finalised either way.
		if(mPicselEngine !=null){
			long start = System.currentTimeMillis();
			while(mPicselEngine.getPicselState()==0 && System.currentTimeMillis()-start<=timeOut){
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
			mPicselEngine.picselFinalise();
			mPicselEngine = null;
		}
		
		// The base class is released last, after this class's threads, services and files.
		super.releaseViewer();
		Log.i("AWSENDER", "DocViewerFragment::releaseViewer() END");
	}

	@Override
	public void initThreadFunction(){
		Log.i("AWSENDER", "DocViewerFragment::initThreadFunction");
		super.initThreadFunction();
		
		int result = 0;
		System.gc();
		Log.d("AWSENDER", "DocViewerFragment::InitDocViewThread File = " + m_szCurMediaPath);
		// An engine that already exists means the document is loaded, so only the progress dialog
		// is dismissed.
		if(mPicselEngine!=null)
		{
			Log.d("AWSENDER", "DocViewerFragment::initThreadFunction mPicselEngine exist so return");
			if(m_pd != null)
				m_pd.dismiss();
			
			return;
		}
		
		// Old renders are removed first so file-existence checks do not find pages from a previous
		// document.
		Global.delFile(Global.OfficeThumbFolder);
		Global.delFile(Global.OfficePlayFolder);
		Global.delFile(Global.OfficePlayFolder_Big);
		
		m_numPage = 0;
		mPicselEngine = new PicselJniWrapper();
		// The returned page count drives everything below; zero or negative is treated as a load
		// failure. The font argument lists the system font folder, then the app font folder,
		// separated by a comma.
		m_numPage = mPicselEngine.picselDocumentLoad(m_szCurMediaPath, "/system/fonts/,"+Global.OfficeFontFolder);
		
		bigPageW = 1280;
		bigPageH = 800;
		
		if(m_numPage > 0)
		{
			long start = System.currentTimeMillis();
			// first page
			File page1 = new File(Global.OfficePlayFolder+formatName("0"));	
			// The first page is rendered synchronously so the viewer has something to show; if it
			// already exists, result stays 0.
			if(!page1.exists())
				result = mPicselEngine.picselGenThumb(100, 0, 0, bigPageW, bigPageH, Global.OfficePlayFolder, true);

			// With four or more cores, two services split the pages; otherwise one service renders
			// them all. The thumbnail service always starts.
			if(mCoreNum >= 4)
			{
				startGenOddPageService(bigPageW, bigPageH, smallPageW, smallPageH, m_szCurMediaPath);
				startGenEvenPageService(bigPageW, bigPageH, smallPageW, smallPageH, m_szCurMediaPath);
			}
			else
				startGenAllPageService(bigPageW, bigPageH, smallPageW, smallPageH, m_szCurMediaPath);
			
			startGenThumbService(bigPageW, bigPageH, smallPageW, smallPageH, m_szCurMediaPath);
			
			Log.e("PERFORMANCE", "load file time = "+(System.currentTimeMillis() - start));
			Log.i("PERFORMANCE", "gen the first page time = "+(System.currentTimeMillis()-start));
			// On success the vectors are rebuilt with a path for every page; for example, 5 pages
			// gives indices 0 to 4 in each folder, whether or not those files exist yet.
			if(result==0)
			{
				if(m_vecThumbPhoto!= null)
					m_vecThumbPhoto.clear();
				if(m_vecPhotoViewer != null)
					m_vecPhotoViewer.clear();
				
				for(int i=0;i<m_numPage;i++)
				{
					m_vecThumbPhoto.addElement(Global.OfficeThumbFolder+formatName(""+i));
					m_vecPhotoViewer.addElement(Global.OfficePlayFolder+formatName(""+i));
				}
			}
			else
			{
				Log.w("AWSENDER", "DocViewerFragment::InitDocViewThread picselGenThumb Error");
				if(m_pd!=null)m_pd.dismiss();
				// The dialog is built here but shown through mHandler, not on this worker thread.
				mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setMessage(R.string.MSG_ID067).setCancelable(false);
				mHandler.sendEmptyMessage(0);
			}

			// At most three thumbnails are rendered here, with a 40 ms pause after each; for
			// example, 2 pages gives indices 0 and 1.
			int smallThumbNum;
			if(m_numPage > 3)
				smallThumbNum = 3;
			else
				smallThumbNum = m_numPage;
			
			for(int i=0; i<smallThumbNum; i++)
			{
				File file = new File(Global.OfficeThumbFolder+formatName(""+i));	
				if(!file.exists())
					mPicselEngine.picselGenThumb(100, i, i, smallPageW, smallPageH, Global.OfficeThumbFolder, true);
				try {
					TimeUnit.MILLISECONDS.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			mMonitorThumb = new MonitorThumbItemAndRefreshThread("onThumbItemSelected mMonitorThumb");
			mMonitorThumb.start();
		}
		else
		{
			// On load failure the message is shown for about one second and then dismissed, but
			// only if the handler has already created the dialog.
			Log.w("AWSENDER", "DocViewerFragment::InitDocViewThread picselDocumentLoad Error");
			mBuilder = new AlertDialog.Builder(getActivity());
			mBuilder.setMessage(R.string.MSG_ID067).setCancelable(false);
			mHandler.sendEmptyMessage(0);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(mAlertDialog!=null)
				mAlertDialog.dismiss();
		}
	
		try{
			// Runs on both the success and the failure path, building adapters from whatever the
			// vectors hold.
			CreatePhotoList();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AWSENDER", "DocViewer::InitDocViewThread "+e);
		}
		photoViewerGalleryRefresh(false);
		
		if(m_pd!=null)m_pd.dismiss();
	}
	
	/**
	 * This and the next three starters each send the same five extras: the large and small page
	 * sizes and the document path.
	 */
	private void startGenOddPageService(int _bigPageW, int _bigPageH, int _smallPageW, int _smallPageH, String _filePath)
	{
		Log.i("AWSENDER", "DocViewerFragment::startGenOddPageService");
		m_genOddPageService = new Intent(getActivity().getApplicationContext(), GenOddPageService.class);

		m_genOddPageService.putExtra("bigPageW", _bigPageW);
		m_genOddPageService.putExtra("bigPageH", _bigPageH);
		m_genOddPageService.putExtra("smallPageW", _smallPageW);
		m_genOddPageService.putExtra("smallPageH", _smallPageH);
		m_genOddPageService.putExtra("filePath", _filePath);

		getActivity().startService(m_genOddPageService);
	}
	
	private void startGenEvenPageService(int _bigPageW, int _bigPageH, int _smallPageW, int _smallPageH, String _filePath)
	{
		Log.i("AWSENDER", "DocViewerFragment::startGenEvenPageService");
		m_genEvenPageService = new Intent(getActivity().getApplicationContext(), GenEvenPageService.class);

		m_genEvenPageService.putExtra("bigPageW", _bigPageW);
		m_genEvenPageService.putExtra("bigPageH", _bigPageH);
		m_genEvenPageService.putExtra("smallPageW", _smallPageW);
		m_genEvenPageService.putExtra("smallPageH", _smallPageH);
		m_genEvenPageService.putExtra("filePath", _filePath);

		getActivity().startService(m_genEvenPageService);
	}
	
	private void startGenAllPageService(int _bigPageW, int _bigPageH, int _smallPageW, int _smallPageH, String _filePath)
	{
		Log.i("AWSENDER", "DocViewerFragment::startGenThumbService");
		m_genAllPageService = new Intent(getActivity().getApplicationContext(), GenAllPageService.class);
		
		m_genAllPageService.putExtra("bigPageW", _bigPageW);
		m_genAllPageService.putExtra("bigPageH", _bigPageH);
		m_genAllPageService.putExtra("smallPageW", _smallPageW);
		m_genAllPageService.putExtra("smallPageH", _smallPageH);
		m_genAllPageService.putExtra("filePath", _filePath);

		getActivity().startService(m_genAllPageService);
	}
	
	private void startGenThumbService(int _bigPageW, int _bigPageH, int _smallPageW, int _smallPageH, String _filePath)
	{
		Log.i("AWSENDER", "DocViewerFragment::startGenThumbService");
		m_genThumbService = new Intent(getActivity().getApplicationContext(), GenThumbPageService.class);
		
		m_genThumbService.putExtra("bigPageW", _bigPageW);
		m_genThumbService.putExtra("bigPageH", _bigPageH);
		m_genThumbService.putExtra("smallPageW", _smallPageW);
		m_genThumbService.putExtra("smallPageH", _smallPageH);
		m_genThumbService.putExtra("filePath", _filePath);

		getActivity().startService(m_genThumbService);
	}
	
	/**
	 * Counts the entries in the sysfs cpu folder named cpu followed by digits, so cpu0 and cpu7
	 * count but cpufreq does not. Any exception, including a null listing, gives 1.
	 */
	private int getNumCores() {
		  class CpuFilter implements FileFilter {
		      @Override
		      public boolean accept(File pathname) {
		         if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
		             return true;
		         }
		         return false;
		      }      
		  }
		
		  try {
		      File dir = new File("/sys/devices/system/cpu/");
		      File[] files = dir.listFiles(new CpuFilter());

		      return files.length;
		  } catch(Exception e) {
		      return 1;
		  }
	}
	
	@Override
	public void onThumbItemSelected(int position) {
		Log.i("AWSENDER", "DocViewerFragment::onThumbItemSelected position = "+position);
		
		// The previous render thread is stopped and given up to one second to finish, so two
		// threads rarely render at once.
		if(genPageWS!=null)
		{
			genPageWS.stopGen();
			try {
				genPageWS.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// The render range is the visible range widened by one on each side: visible 4 to 8
		// renders 3 to 9. A negative start is raised to 0 in run.
		genPageWS = new GenPageWhenItemSelected(
				m_thumbPhotoGallery.getFirstVisiblePosition()-1, 
				m_thumbPhotoGallery.getLastVisiblePosition()+1, 
				smallPageW, smallPageH, 
				GenPageWhenItemSelected.PAGETYPE_SMALLPAGE, "onThumbItemSelected genPage");
		
		genPageWS.start();
		
		// Evicts cached thumbnails more than two outside the visible range: visible 4 to 8 clears
		// 0 and 1 and everything from 10 on, keeping 2 to 9.
		if(m_thumbPhotoAdapter!=null)
		{
			for(int i=0; i < m_thumbPhotoGallery.getFirstVisiblePosition()-2; i++)
				m_thumbPhotoAdapter.imageLoader.clearCacheFromUrl(m_thumbPhotoAdapter.data.get(i));
			for(int i=m_thumbPhotoGallery.getLastVisiblePosition()+2; i < m_thumbPhotoAdapter.data.size(); i++)
				m_thumbPhotoAdapter.imageLoader.clearCacheFromUrl(m_thumbPhotoAdapter.data.get(i));
		}

		if(mMonitorThumb!=null)
		{
			mMonitorThumb.stopMonitor();
			mMonitorThumb = null;
		}
		
		File file = new File(Global.OfficeThumbFolder);
		File[] files = file.listFiles();
		
		// The monitor restarts only while the thumbnail folder holds fewer files than there are
		// pages.
		if(files.length < m_numPage)
		{
			mMonitorThumb = new MonitorThumbItemAndRefreshThread("onThumbItemSelected::monitor thumbnails");
			mMonitorThumb.start();
		}
		else
			Log.i("AWSENDER", "DocViewerFragment::onThumbItemSelected thumb are already generated done.");
		
		super.onThumbItemSelected(position);
	}
	
	@Override
	public void onPhotoItemSelected(int position) {
		Log.i("AWSENDER", "DocViewerFragment::onPhotoItemSelected position = "+position);
		
		// The previous thread is only flagged, not joined, so its current page may still finish
		// alongside the new one.
		if(genPageWS != null)
			genPageWS.stopGen();
		
		if(m_numPage>=0)
		{
			genPageWS = new GenPageWhenItemSelected(position, position, bigPageW, bigPageH, GenPageWhenItemSelected.PAGETYPE_BIGPAGE, "onPhotoItemSelected genPage");
			genPageWS.start();
		}

		// Keeps only the neighbours of the selection cached: position 5 clears 0 to 3 and
		// everything from 7 on, keeping 4 to 6.
		if(m_photoViewerAdapter!=null)
		{
			for(int i=0; i < position-1; i++)
				m_photoViewerAdapter.imageLoader.clearCacheFromUrl(m_photoViewerAdapter.data.get(i));
			for(int i=position+2; i < m_photoViewerAdapter.data.size(); i++)
				m_photoViewerAdapter.imageLoader.clearCacheFromUrl(m_photoViewerAdapter.data.get(i));
		}
		
		// A newly selected page is shown at normal size, so the zoom state resets.
		isOriginal = true;
		photoViewerGalleryRefresh(true);
		
		super.onPhotoItemSelected(position);
	}
	
	@Override
	protected void hideThumbnailLayout()
	{
		if(mMonitorThumb != null){
			mMonitorThumb.stopMonitor();
			mMonitorThumb = null;
		}
		
		super.hideThumbnailLayout();
	}
	
	@Override
	protected boolean CreatePhotoList() throws Exception {
		Log.v("AWSENDER", "DocViewerFragment:: CreatePhotoList()");
		m_thumbPhotoGallery.setVisibility(View.VISIBLE);
		m_thumbPhotoAdapter = new PhotoAdapter(getActivity(), m_vecThumbPhoto, null, PhotoAdapter.PHOTO_FILE_THUMBNAILS, 1);
		m_photoViewerAdapter = new PhotoAdapter(getActivity(), m_vecPhotoViewer, null, PhotoAdapter.PHOTO_FILE_VIEWER, 1, galleryWidth, galleryHeight);
		
        m_thumbPhotoAdapter.setThumbSubTitleVisibility(View.VISIBLE);
       
        getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				m_thumbPhotoGallery.setAdapter(m_thumbPhotoAdapter);
				m_thumbPhotoGallery.setSelection(m_nPlayingPhotoIdx);
				m_thumbPhotoGallery.getLastVisiblePosition();
				thumbGalleryRefresh();
				if(m_photoViewerGallery!=null)
				{
					m_photoViewerGallery.setVisibility(View.VISIBLE);
					m_photoViewerGallery.setWidthHeight(galleryWidth, galleryHeight);
					
					m_photoViewerAdapter.startToLoadImage();
					m_photoViewerGallery.setAdapter(m_photoViewerAdapter);		 	
			        m_photoViewerGallery.setSelection(m_nPlayingPhotoIdx);
			        photoViewerGalleryRefresh(false);
			        
			        // The viewer refreshes only when the finished file is the current page's
			        // normal-size render; other pages are ignored.
			        m_photoViewerAdapter.setPhotoGenDoneListener(new PhotoAdapter.PhotoGenDone() {
						
						@Override
						public void onPhotoGenDone(String path) {
							if(path.equals(Global.OfficePlayFolder+formatName(""+m_nPlayingPhotoIdx)))
							{
								photoViewerGalleryRefresh(false);
							}
						}
					});
				}
				else
				{
					Log.e("AWSENDER", "DocViewerFragment::CreatePhotoList photoViewerGallery is null!!");
				}
			}
        });
        
		return true;
	}
	
	
	/**
	 * Renders every page index from firstPosition to lastPosition inclusive into the folder chosen
	 * by pageType, skipping files that already exist. stopGen sets a flag that is checked only
	 * between pages.
	 */
	class GenPageWhenItemSelected extends Thread{
		public static final int PAGETYPE_SMALLPAGE = 0;
		public static final int PAGETYPE_BIGPAGE = 1;
		public static final int PAGETYPE_EXBIGPAGE = 2;
		
		int pageType = PAGETYPE_SMALLPAGE;
		boolean breakGenPhoto = false;
		int width;
		int height;
		int firstPosition;
		int lastPosition;
		String folderPath;
		
		GenPageWhenItemSelected(int _firstPosition, int _lastPosition, int _width, int _height, int _pageType, String threadName){
			setName(threadName);
			width = _width;
			height = _height;
			firstPosition = _firstPosition;
			lastPosition = _lastPosition;
			breakGenPhoto = false;
			pageType = _pageType;
			
			// Small pages go to the thumbnail folder, extra-big pages to the Big folder, and
			// anything else to the play folder.
			if(pageType==PAGETYPE_SMALLPAGE)
				folderPath = Global.OfficeThumbFolder;
			else if(pageType==PAGETYPE_EXBIGPAGE)
				folderPath = Global.OfficePlayFolder_Big;
			else
				folderPath = Global.OfficePlayFolder;
		}
		
		public void stopGen(){
			breakGenPhoto = true;
		}
		
		@Override
    	public void run(){
			// The range checks sit in the loop condition, so the first out-of-range index ends the
			// loop. A negative firstPosition is treated as 0.
			for(int i=Math.max(firstPosition, 0);i<=lastPosition&&!breakGenPhoto && i>=0 && i<m_numPage;i++)
			{
				try{
					genGivenPage(i, width, height, folderPath);
				}catch(Exception e){
					Log.e("AWSENDER", "photoGallery::onItemSelected "+e+" index = "+i);
				}
			}
    	}
		
		/**
		 * Renders one page only if its file is absent, then pauses 40 ms; the engine's result is
		 * only logged.
		 */
		public void genGivenPage(int _pageIndex, int _width, int _height, String _folderPath)
		{
			int result = 0;
			File pageFile = null;
			
    		String curPage = _folderPath+formatName(""+_pageIndex);
    		pageFile = new File(curPage);
    		
    		if(!pageFile.exists())
    		{
    			result = mPicselEngine.picselGenThumb(100, _pageIndex, _pageIndex, _width, _height, _folderPath, false);
    			Log.i("AWSENDER", "DocViewerFragment::genGivenPage index = "+_pageIndex+" _width = "+_width+" _height = "+_height+" _folderPath = "+_folderPath+" result = "+result);
    			
    			try {
    				TimeUnit.MILLISECONDS.sleep(40);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
		}
	}
	
	/**
	 * Waits up to 10 s for the thumbnail gallery to lay out, then up to 8 s for one thumbnail
	 * file, and refreshes the thumbnails once. mStop is read only while waiting for the layout.
	 */
	class MonitorThumbItemAndRefreshThread extends Thread{
		boolean mStop = false;

		public MonitorThumbItemAndRefreshThread(String threadName)
		{
			mStop = false;
			setName(threadName);
		}
		
		public void stopMonitor()
		{
			mStop = true;
		}
		
		public void run()
		{
			if(m_thumbPhotoGallery!=null)
			{
				int lastPosition;
				try {
					long start = System.currentTimeMillis();
					while(m_thumbPhotoGallery.getFirstVisiblePosition()<0)
					{
						Log.w("AWSENDER", "DocViewerFragment::wait for last position of thumbnails....");
						try {
							TimeUnit.MILLISECONDS.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(mStop || (System.currentTimeMillis()-start)>10000)
						{
							Log.i("AWSENDER", "DocViewerFragment::wait for last position of thumbnails timeout!");
							break;
						}
					}
					
					// Read after the first wait, which may have ended on timeout or stop with the
					// gallery still not laid out.
					lastPosition = m_thumbPhotoGallery.getLastVisiblePosition();

					// Shares start with the first wait, so the two layout waits together stay
					// within 10 seconds.
					while(lastPosition < 0 && m_thumbPhotoGallery!=null && !mStop && (System.currentTimeMillis()-start)<=10000)
					{
						try {
							TimeUnit.MILLISECONDS.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						lastPosition = m_thumbPhotoGallery.getLastVisiblePosition();
					}
					
					// Waits for thumbnail index 3 or later when there are more than three pages.
					// With three or fewer pages it uses the last page.
					if(lastPosition < 3 && m_numPage>3)
					{
						lastPosition = 3;
					}
					else if(m_numPage<=3){
						lastPosition = m_numPage-1;
					}
					
					// Polls every 500 ms for up to 8 seconds, and stops early once the fragment is
					// no longer added.
					File file = new File(Global.OfficeThumbFolder+formatName(""+lastPosition));
					start = System.currentTimeMillis();
					while(!file.exists())
					{
						Log.w("AWSENDER", "wait for "+file.getAbsolutePath()+"...");
						try {
							TimeUnit.MILLISECONDS.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(!isAdded() || (System.currentTimeMillis()-start)>=8000)
						{
							Log.w("AWSENDER", "DocViewerFragment::wait for "+file.getAbsolutePath()+" timeout!!!");
							break;
						}
					}
					
					Log.i("AWSENDER", "DocViewerFragment::MonitorThumbItemAndRefreshThread "+file.getAbsolutePath()+" exists!!!!!!");
					// The refresh is skipped if the fragment was detached during the wait.
					if(isAdded())
						thumbGalleryRefresh();
					
				} catch (Exception e) {
					Log.e("AWSENDER", "DocViewerFragment::MonitorThumbItemAndRefreshThread MonitorThumbItemAndRefreshThread "+e);
				}
			}
		}
	}
}
