/*
 * Supplies the views for an image grid or a swipe gallery, built from either plain file paths or
 * PhotoImageId entries, in one of four modes fixed at construction. The mode decides which list
 * (data or photoImageId) backs getCount, getItem and getView, which layout or ZoomImageView is
 * built, and what size bounds go to ImageLoader. Decoding is left to ImageLoader: getView asks for
 * a bitmap only after startToLoadImage has set displayFlag. Rotation angles build up per position
 * in rotateAngle and are passed to the loader in the viewer modes. release() stops loading,
 * recycles the placeholder bitmaps, frees loader memory and empties the path list.
 */
package com.dradania.file;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.wifidocutil.CusImageView;
import com.telverel.zoomgallery.ZoomImageView;

import java.util.List;

import jp.co.casio.cassist.R;

public class PhotoAdapter extends BaseAdapter 
{
	private Activity activity;
    /**
     * Filled by the constructors and emptied by release(); getView does not read it.
     */
    public List<String> items;
    /**
     * Set only in the ID modes; otherwise it stays null.
     */
    public List<PhotoImageId> photoImageId;
    /**
     * Set only in the FILE modes; otherwise it stays null.
     */
    public List<String> data;
    private LayoutInflater inflater = null;
    
    public static final int PHOTO_FILE_THUMBNAILS = 0;
    public static final int PHOTO_FILE_VIEWER = 1;
    public static final int PHOTO_ID_THUMBNAILS = 2;
    public static final int PHOTO_ID_VIEWER = 3;
    private int m_Type = PHOTO_FILE_THUMBNAILS;
    /**
     * While false, getView builds views with their placeholders or labels but requests no bitmap.
     */
    private boolean displayFlag=false;
    /**
     * Degrees per position, kept between -359 and 359 by setImageRotate; it has one slot per
     * source entry.
     */
    public int[] rotateAngle = null;
    /**
     * Size given to each new ZoomImageView; stays 0 with the thumbnails-only constructor unless
     * setGalleryWidthAndHeight is called.
     */
    int m_GalleryWidth = 0;
    int m_GalleryHeight = 0;
    PhotoGenDone m_photoGenDoneListener = null;
    /**
     * Placeholder shown by a file viewer page until the loader replaces it; recycled in release().
     */
    Bitmap mBgDoc = null;
    Bitmap mBgPhoto = null;
    /**
     * Upper bound passed to the loader for ID viewer pages and addBitmapToCatch; file viewer pages
     * pass 0 for both.
     */
    int mPhotoUpBoundWidth = 1280;
    int mPhotoUpBoundHeight = 720;
    int mSelectedPosition = 0;
    /**
     * Most recently built viewer page; release() clears only this one's bitmap.
     */
    ZoomImageView zoomImageView = null;
    /**
     * Visibility of the "P.n" labels in the two thumbnail modes; hidden by default.
     */
    private int mThumbVisibility = View.GONE;

    public List<String>   names;
    
    public ImageLoader imageLoader;
    
    /**
     * setPhotoGenDoneListener hands this to ImageLoader, which holds it.
     */
    public interface PhotoGenDone {
		void onPhotoGenDone(String path);
	}
			
    /**
     * With this constructor, source is taken as PhotoImageId entries only for PHOTO_ID_THUMBNAILS.
     * Every other type takes it as path strings.
     */
    public PhotoAdapter(Activity act, List<?> source, List<String> _items, int _Type, int size) throws Exception
    {
    	// The viewer modes need a gallery size, which this constructor does not take, so they are
    	// rejected here.
    	if(_Type == PHOTO_ID_VIEWER ||
			_Type == PHOTO_FILE_VIEWER)
    	{
    		throw new Exception("it only support thumbnails");
    	}
    	
        activity = act;
        items = _items;
        m_Type = _Type;
        
        rotateAngle = new int[source.size()];
        
        inflater = (LayoutInflater)activity.getSystemService(this.activity.LAYOUT_INFLATER_SERVICE);
        
      	// The loader gets the raw source and type; the unchecked casts below do not check element
      	// types, so a list of the wrong type fails only when an element is read.
      	imageLoader = new ImageLoader(activity.getApplicationContext(), size, source, _Type);
      	
      	
        if(m_Type == PHOTO_ID_THUMBNAILS)
        	photoImageId = (List<PhotoImageId>) source;
        else
        	data = (List<String>) source;
        
        // The gallery item background resource id is read from the theme, and the TypedArray is
        // recycled at once.
        TypedArray attr = act.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = attr.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
        attr.recycle();
        
        mBgDoc = BitmapFactory.decodeResource(act.getResources(), R.drawable.thumbnail_bg_doc);
        mBgPhoto = BitmapFactory.decodeResource(act.getResources(), R.drawable.thumbnail_bg_photos);
    }
    
    /**
     * Accepts all four modes; the gallery size is needed for ZoomImageView pages.
     */
    public PhotoAdapter(Activity act, List<?> source, List<String> _items, int _Type, int size, int _galleryWidth, int _galleryHeight) 
    {
        activity = act;
        m_GalleryWidth = _galleryWidth;
        m_GalleryHeight = _galleryHeight;
        items = _items;
        m_Type = _Type;
        
        imageLoader = new ImageLoader(activity.getApplicationContext(), size, source, _Type);
        rotateAngle = new int[source.size()];
        
        inflater = (LayoutInflater)activity.getSystemService(this.activity.LAYOUT_INFLATER_SERVICE);
        
        // Both ID modes read source as PhotoImageId entries. The FILE modes read it as paths.
        if(m_Type == PHOTO_ID_VIEWER || m_Type == PHOTO_ID_THUMBNAILS)
        	photoImageId = (List<PhotoImageId>) source;
        else
        	data = (List<String>) source;
        
        TypedArray attr = act.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = attr.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
        attr.recycle();
        
        mBgDoc = BitmapFactory.decodeResource(act.getResources(), R.drawable.thumbnail_bg_doc);
        mBgPhoto = BitmapFactory.decodeResource(act.getResources(), R.drawable.thumbnail_bg_photos);
    }
    
    /**
     * Affects only viewer pages that getView builds after the call.
     */
    public void setGalleryWidthAndHeight(int w, int h){
    	m_GalleryWidth = w;
        m_GalleryHeight = h;
    }
    /**
     * Adds angle to the stored rotation and wraps it with %, which keeps the sign: 270 + 180 = 450
     * gives 90, while -90 stays -90.
     */
    public void setImageRotate(int pos, int angle)
    {
    	// An empty source gave a zero-length array, so the array is sized again from the list's
    	// current size.
    	if(rotateAngle.length==0)
    		if(m_Type==PHOTO_ID_VIEWER || m_Type==PHOTO_ID_THUMBNAILS)
    			rotateAngle = new int[photoImageId.size()];
    		else
    			rotateAngle = new int[data.size()];
    	    	
    	// A pos outside the array throws, and the exception is caught and logged, so that rotation
    	// is dropped.
    	try {
			rotateAngle[pos] += angle;
			rotateAngle[pos] = rotateAngle[pos]%360;
		} catch (Exception e) {
			Log.e("AWSENDER", "ImageLoader setImageRotate " + e);
		}
    }
    /**
     * Views already built keep their old visibility; only later getView calls use the new value.
     */
    public void setThumbSubTitleVisibility(int visibility)
	{
		mThumbVisibility = visibility;
	}
    public void setPhotoGenDoneListener(PhotoGenDone _photoGenDoneListener){
    	imageLoader.setPhotoGenDoneListener(_photoGenDoneListener);
    }
    
	/**
	 * This sets the flag only; views already on screen are not reloaded until getView builds them
	 * again.
	 */
	public void startToLoadImage()
	{
		displayFlag = true;
	}
	public void stopToLoadImage()
	{
		displayFlag = false;
	}
    public int getCount() 
    {
    	if(m_Type == PHOTO_ID_VIEWER ||
    			m_Type == PHOTO_ID_THUMBNAILS)
    		return photoImageId.size();
    	else
    		return data.size();
    }
    public Object getItem(int position) 
    {
    	if(m_Type == PHOTO_ID_VIEWER ||
    			m_Type == PHOTO_ID_THUMBNAILS)
    		return photoImageId.get(position);
    	else
    		return data.get(position);
    }
    
    /**
     * Only the two viewer modes queue a bitmap; in the thumbnail modes nothing happens.
     */
    public void addBitmapToCatch(int position)
    {
    	if(m_Type == PHOTO_FILE_VIEWER){
    		imageLoader.addBitmapToCach(data.get(position), 0, 0, 0, 0);
    	}
    	else if(m_Type == PHOTO_ID_VIEWER){
    		imageLoader.addBitmapToCach(photoImageId.get(position).originalPath, mPhotoUpBoundWidth, mPhotoUpBoundHeight, 0, 0);
    	}
    }
    /**
     * The position doubles as the id, so ids change when the list changes.
     */
    public long getItemId(int position){
        return position;
    }
    
    public void setCurrentSelectedItem(int position)
    {
    	Log.i("AWSENDER", "PhotoAdapter::setCurrentSelectedItem() position = " + position);
    	mSelectedPosition = position;
    }
    
    int mGalleryItemBackground;

    /**
     * In three modes a new view is built on every call and convertView is ignored. In
     * PHOTO_ID_VIEWER mode a recycled view is returned as it is. Any exception is logged, and null
     * is returned.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	View vi = convertView;
    	String FileName;
    	String[] tokens ;
    	
    		try {
	    		
	    		ViewHolder holder = new ViewHolder();
	    		
	    		if (m_Type == PHOTO_FILE_THUMBNAILS) { // grid
	    			vi = inflater.inflate(R.layout.galleryitem, null);
	    			holder.text = "";
	    			holder.tv = (TextView) vi.findViewById(R.id.pageText);
	    			holder.image = (CusImageView) vi.findViewById(R.id.image);
	    			vi.setTag(holder);
	    			// Keeps the part after the last "/": "/sdcard/a/b.jpg" gives "b.jpg". It is
	    			// stored in the holder but not shown.
	    			tokens = data.get(position).split("/");
	    			FileName = tokens[tokens.length - 1];
	    			holder.text = FileName;
	    			holder.image.setTag("filethumb");
	    			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    			
	    			// Page label counts from 1, so position 0 reads "P.1".
	    			holder.tv.setText("P." + (position + 1));
	    			holder.tv.setVisibility(mThumbVisibility);
	    			if(displayFlag)
	    				imageLoader.DisplayImage(data.get(position), activity, holder.image, 0, 0, null, position, mSelectedPosition, 0);
	    			
	    		} else if (m_Type== PHOTO_ID_THUMBNAILS) 
	    		{ // grid 
	    			
	    			vi = inflater.inflate(R.layout.pic_item, null);
	    			holder.text = "";
	    			holder.tv = (TextView) vi.findViewById(R.id.pageText);
	    			holder.image = (CusImageView) vi.findViewById(R.id.image);
	    			holder.image.setTag("photothumb");
	    			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    			holder.tv.setText("P." + (position + 1));
	    			holder.tv.setVisibility(mThumbVisibility);
	    			vi.setTag(holder);
	    			if(displayFlag)
	    				imageLoader.DisplayImage(photoImageId.get(position).originalPath, activity, holder.image, 0, 0, photoImageId, position, mSelectedPosition, 0);
	    				
				} else if (m_Type == PHOTO_FILE_VIEWER) 
	    		{
					zoomImageView = new ZoomImageView( activity, m_GalleryWidth, m_GalleryHeight);
					zoomImageView.setImageBitmap(mBgDoc);
					// Pending photo requests are cleared before this page queues its own.
					imageLoader.clearPhotoQueue(2);
					
					zoomImageView.setTag(holder);
					// Each page fills the gallery in both directions.
					zoomImageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
					
					// As in setImageRotate, an array sized while the source was empty is resized
					// before it is indexed.
					if(rotateAngle.length==0)
						rotateAngle = new int[data.size()];
					
					if(displayFlag)
						imageLoader.DisplayImage(data.get(position), activity, zoomImageView, 0, 0, null, position, mSelectedPosition, rotateAngle[position]);
					vi = zoomImageView;
				}
	    		else if(m_Type == PHOTO_ID_VIEWER)
	    		{	
	    			// A recycled page is returned without a new load, so neither this position's
	    			// image nor its rotation is requested.
	    			if(convertView != null)
	    				return convertView;
	    			
					zoomImageView = new ZoomImageView( activity, m_GalleryWidth, m_GalleryHeight);
					zoomImageView.setImageBitmap(mBgPhoto);
					imageLoader.clearPhotoQueue(2);
					zoomImageView.setTag(holder);
					zoomImageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
						
					if(rotateAngle.length==0)
						rotateAngle = new int[photoImageId.size()];
					
					if(displayFlag)
					{
						// ID pages are loaded within the 1280x720 bound, with the stored rotation.
						imageLoader.DisplayImage(photoImageId.get(position).originalPath, activity, zoomImageView, 
												mPhotoUpBoundWidth, mPhotoUpBoundHeight, photoImageId, position, mSelectedPosition, rotateAngle[position]);
					}
						
					vi = zoomImageView;
				}
				
			} 
	    	 catch (Exception e) {
	    		 e.printStackTrace();
	    		 Log.w("AWSENDER", "PhotoAdapter::getView " + e);
				
	    		 vi = null;
	    	 }
		return vi;
    }
    
    
	 public class ViewHolder {
		 public String text;
		 public TextView tv ;
	     public ImageView image;
	 }
	 
	 public class ZoomImageViewHolder {
		 public ZoomImageView ziv = null;
	 }
	 
 
 
	/**
	 * Scales bgBitmap to fit inside bgW by bgH and centres it. Example: a 200x100 area and a 50x50
	 * bitmap give rateW 4 and rateH 2, so the rate is 2, the scaled size is 100x100 and the offset
	 * is (50, 0).
	 */
	public Matrix getBgMatrix(int bgW, int bgH, Bitmap bgBitmap) {
		float rateW = (float) bgW / bgBitmap.getWidth();
		float rateH = (float) bgH / bgBitmap.getHeight();
		float rate = Math.min(rateW, rateH);
	
		float zoomW = bgBitmap.getWidth() * rate;
		float zoomH = bgBitmap.getHeight() * rate;
		Matrix m = new Matrix();
		m.setScale(rate, rate); // 等比縮放
		m.postTranslate((bgW - zoomW) / 2, (bgH - zoomH) / 2); // 置中定位
	
		return m;
	}
	 
 
	/**
	 * Loading is stopped first so no new requests start. The last page's bitmap is cleared before
	 * the placeholders are recycled, so that view does not draw a recycled bitmap.
	 */
	public void release()
	{
		stopToLoadImage();
		if(zoomImageView != null)
			zoomImageView.setImageBitmap(null);
				
		if(mBgDoc != null)
			mBgDoc.recycle();
		if(mBgPhoto != null)
			mBgPhoto.recycle();
		
		mBgDoc = null;
		mBgPhoto = null;
		
		if(imageLoader != null)
			imageLoader.releaseAllMemory();
		
		rotateAngle = null;
		
		// data is the same list object the caller passed in, so the caller's list is emptied too;
		// photoImageId is left as it is.
		if(data != null){
			data.clear();
		}
		if(this.items != null)
			items.clear();
		if(imageLoader != null)
		{
			imageLoader.release();
			imageLoader.clearCache();
		}
	}
}
