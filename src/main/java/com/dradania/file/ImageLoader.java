/*
 * Loads thumbnails into ImageViews on one background thread and keeps decoded bitmaps in a map
 * keyed by file path. DisplayImage records the requested rotation for a path, then either shows
 * the cached bitmap at once or pushes a request onto a stack. The loader thread pops the newest
 * request, decodes it by photo type through BitmapUtil or the media store, and hands the result to
 * BitmapDisplayer on the UI thread, which sets the view and tells the listener. The photo type
 * given to the constructor decides whether the input list holds PhotoImageId entries or path
 * strings. release stops the thread, and clearCache and releaseAllMemory recycle cached bitmaps.
 */
package com.dradania.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.telverel.receiverutil.Global;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import jp.co.casio.cassist.R;

public class ImageLoader  {

   String TAG = Global.szLog ;
  
   /**
    * Called with the path after BitmapDisplayer has put a non-null bitmap into its view.
    */
   PhotoAdapter.PhotoGenDone m_photoGenDoneListener = null;

   private BitmapUtil mBitmapUtil = null;
   private int size = 0;
   private Context mContext = null;

   /**
    * Read and written by the UI thread, the loader thread and every addBitmapToCach thread; each
    * single call is synchronized, but a containsKey followed by get is two separate locked calls.
    */
   public HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>() {
      @Override
      public synchronized Bitmap get(Object key) { return super.get(key); }
      @Override
      public synchronized Bitmap put(String key, Bitmap value) { return super.put(key, value); }
      @Override
      public synchronized Bitmap remove(Object key) { return super.remove(key); }
      @Override
      public synchronized boolean containsKey(Object key) { return super.containsKey(key); }
      @Override
      public synchronized void clear() { super.clear(); }
      @Override
      public synchronized int size() { return super.size(); }
   };
   /**
    * Filled by DisplayImage and passed whole to bitmapGen on every decode, so a decode uses the
    * angle most recently requested for its path.
    */
   public HashMap<String, Integer> cacheRotateAngle = new HashMap<String, Integer>(); // photo angle cache
   public ArrayList<PhotoImageId> m_imageIdArrayList = new ArrayList<PhotoImageId>();
   public ArrayList<String> urlList = new ArrayList<String>();
   /**
    * Selects both the constructor's list type and the decode path: 2 decodes by media store id
    * without caching, 1 and 3 use bitmapGen with 800 and cache the result, and 0 uses bitmapGen
    * with 0 and does not cache.
    */
   int m_PhotoType = 0;
   int m_cache_num = 0;
   /**
    * Last bitmap produced by the loader thread; overwritten on every iteration and recycled by
    * releaseAllMemory.
    */
   Bitmap mBmp = null;

   /**
    * The single worker for all queued requests, started by the first queuePhoto call.
    */
   PhotosLoader photoLoaderThread = new PhotosLoader("Photo loader");

   PhotosQueue photosQueue = new PhotosQueue();

   int stub_id = R.drawable.thumbnail_bg_doc;

   public ImageLoader(Context context , int size, List<?> urlDatas, int _PhotoType) {
      // Below normal priority, so decoding yields to the UI thread.
      photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

      this.size = size;
      mContext = context;
      m_PhotoType = _PhotoType;

      mBitmapUtil = BitmapUtil.getInstance();

      // types 2 and 3 hold PhotoImageId entries, the others hold paths
      if(m_PhotoType == 2 || m_PhotoType == 3 ){
         // An element of the wrong type throws ClassCastException here.
         for (int i = 0; i < urlDatas.size(); i++) {
            m_imageIdArrayList.add((PhotoImageId) urlDatas.get(i));
         }
      }else{
         for (int i = 0; i < urlDatas.size(); i++) {
            this.urlList.add((String) urlDatas.get(i));
         }
      }
   }

   /**
    * For type 1 only the gallery's selected position is queued. For example, position 3 with
    * selected position 5 queues nothing, and the view keeps whatever it showed before.
    */
   public void DisplayImage(String url, Activity activity, ImageView image, int imageWidth, int imageHeight, List<PhotoImageId> urlList, int position, int gallerySelectedPosition, int angle) {
     
        // put photo angle cache before check if the same url is already in cache
        if(cacheRotateAngle.containsKey(url)){
           // The angle is replaced before the cache check, and the cache lookup ignores the angle,
           // so an already cached bitmap is still shown unrotated while later decodes use the new
           // angle.
           if(cacheRotateAngle.get(url).intValue()!=angle){
              cacheRotateAngle.remove(url);
              cacheRotateAngle.put(url, new Integer(angle));
           }
        }else{
           cacheRotateAngle.put(url, new Integer(angle));
        } 
 
      if (cache.containsKey(url)) {
          image.setImageBitmap(cache.get(url));
      } else {
         
         if(m_PhotoType == 1 ){
            if(position==gallerySelectedPosition){
               Log.i(Global.szLog, "ImageLoader::PhotoLoader the position is selected so let's gen it ");
               queuePhoto(url, activity, image, imageWidth, imageHeight, position,angle);
            }else{
               Log.w(Global.szLog, "ImageLoader::PhotoLoader the position is not selected");
            }
         }else{
            queuePhoto(url, activity, image, imageWidth, imageHeight, position,angle);
         }
      }
   }

   private void queuePhoto(String url, Activity activity, ImageView imageView, int imageWidth, int imageHeight, int position, int angle) {
      // Drops older pending requests for the same view, so a reused row view loads only its latest
      // path.
      photosQueue.Clean(imageView);
      PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView, imageWidth, imageHeight, position,angle);
      synchronized (photosQueue.photosToLoad) {
         // The stack is LIFO, so the most recently requested view is decoded first. The loader
         // polls rather than waiting, so it picks the request up within about 100 ms.
         photosQueue.photosToLoad.push(photoToLoad);
         photosQueue.photosToLoad.notifyAll();
      }
      // A Thread can be started once; a second start would throw IllegalThreadStateException.
      if (photoLoaderThread.getState() == Thread.State.NEW) {
         photoLoaderThread.start(); // start thread only once
      }
   }

   /**
    * Releases the views of pending requests, recycles each cached bitmap whose key is in urlList
    * or is an id's originalPath, then empties the map. Bitmaps stored under any other key are
    * dropped without being recycled.
    */
   public void clearCache() {
      for (int i = 0; i < photosQueue.photosToLoad.size(); i++) {
         if (photosQueue.photosToLoad.get(i) != null) {
            photosQueue.photosToLoad.get(i).releaseImageView();
            // Stepping i back keeps the index on the element that shifted into slot i.
            photosQueue.photosToLoad.remove(i);
            i--;
         }
      }
      photosQueue.photosToLoad.clear();
      if (cache.size() > 0) {

         // The null checks matter because releaseAllMemory sets these lists to null.
         if (urlList != null) {
            for (int i = 0; i < urlList.size(); i++) {
               String url = urlList.get(i);
               if (cache.get(url) != null) {
                  cache.get(url).recycle();
                  cache.remove(url);
               }
            }
         }

         if (m_imageIdArrayList != null) {
            for (int i = 0; i < m_imageIdArrayList.size(); i++) {
               String url = m_imageIdArrayList.get(i).originalPath;
               if (cache.get(url) != null) {
                  cache.get(url).recycle();
                  cache.remove(url);
               }
            }
         }
      }
      cache.clear();
   }

   public void clearPhotoQueue() {
      photosQueue.photosToLoad.clear();
   }

   /**
    * Removal always hits index 0, the oldest entry at the stack bottom, until only restNum remain.
    * For example, 10 queued with restNum 3 removes the 7 oldest and keeps the 3 newest. If restNum
    * is at least the size, nothing is removed.
    */
   public void clearPhotoQueue(int restNum) {
      for (int i = 0; i < (photosQueue.photosToLoad.size() - restNum); i++) {
         photosQueue.photosToLoad.get(i).releaseImageView();
         photosQueue.photosToLoad.remove(i);
         i--;
      }
   }

   /**
    * Returns true only when a bitmap was cached for the path; it is recycled before being removed.
    */
   public boolean clearCacheFromUrl(String url) {
      if (cache.get(url) != null) {
         Log.d(Global.szLog, "ImageLoader::clearCacheFromUrl clearCacheFromUrl url = " + url);
         cache.get(url).recycle();
         if (cache.remove(url) != null) {
            return true;
         } else {
            return false;
         }
      }
      return false;
   }

   /**
    * The lists and the angle map end up null, and DisplayImage dereferences cacheRotateAngle, so
    * this instance cannot display images afterwards.
    */
   public void releaseAllMemory() {

      // release queue,cache memory
      clearPhotoQueue();
      clearCache();

      if (mBmp != null) {
         Log.e(Global.szLog, "ImageLoader::mBmp is not null , recycle action");
         mBmp.recycle();
         mBmp = null;
      } else {
         Log.w(Global.szLog, "ImageLoader::mBmp is null , doesn't do recycle action");
      }

      if (m_imageIdArrayList != null) {
         m_imageIdArrayList.clear();
      }
      if (cacheRotateAngle != null) {
         cacheRotateAngle.clear();
      }
      if (urlList != null) {
         urlList.clear();
      }
      m_imageIdArrayList = null;
      cacheRotateAngle = null;
      urlList = null;
   }

   /**
    * One pending request; it holds the view reference until it is popped or released.
    */
   private class PhotoToLoad {
      public String url;
      public ImageView imageView;
      public int imageWidth;
      public int imageHeight;
      public int position = -1;
      public int angle = 0; // photo angle

      public PhotoToLoad(String url, ImageView imageView, int _imageWidth, int _imageHeight, int _position, int _angle) {
         this.url = url;
         this.imageView = imageView;
         this.imageWidth = _imageWidth;
         this.imageHeight = _imageHeight;
         this.position = _position;
         this.angle = _angle;
      }

      /**
       * Blanks the view so it stops drawing a bitmap that clearCache is about to recycle.
       */
      public void releaseImageView() {
         if (imageView != null) {
            imageView.setImageBitmap(null);
         }
         imageView = null;
      }

      public String getUrl() {
         return url;
      }
   }

   /**
    * Sleeps 100 ms whenever the stack is empty. kill only clears the flag: a decode already under
    * way finishes, but its result is not posted.
    */
   class PhotosLoader extends Thread {

      boolean run = true;

      public PhotosLoader(String Name) {
         run = true;
         setName(Name);
      }

      public void kill() {
         run = false;
      }

      public void run() {

         try {

            while (run) {
               if (photosQueue.photosToLoad.size() == 0) {
                  TimeUnit.MILLISECONDS.sleep(100);
               }else{
                  
                if (photosQueue.photosToLoad.size() != 0) {
   
                   try {
                      PhotoToLoad photoToLoad;
                      synchronized (photosQueue.photosToLoad) {
                         // The pop is locked because the UI thread pushes. The size check above is
                         // not locked, so an empty-stack exception can still occur here; the catch
                         // below logs it.
                         photoToLoad = photosQueue.photosToLoad.pop();
                      }

                      // A path queued twice before its first decode finished is served from the
                      // cache the second time.
                      if (cache.containsKey(photoToLoad.url)) {
                         Log.i(Global.szLog, "ImageLoader:: the bitmap " + photoToLoad.url + " is already in cache");
                         mBmp = cache.get(photoToLoad.url);
                      } else {

                         if (m_PhotoType == 2) {
                            // Type 2 looks up the entry by list position, not by path, and stores
                            // nothing in the cache.
                            mBmp = getThumbByID(photoToLoad.position, 0);

                         } else if (m_PhotoType == 3) {
                            stub_id = R.drawable.thumbnail_bg_photos;

                            mBmp = mBitmapUtil.bitmapGen(photoToLoad.url, photoToLoad.imageWidth, photoToLoad.imageHeight, 800 , cacheRotateAngle);
                            if (mBmp != null) {
                               cache.put(photoToLoad.url, mBmp);
                            } else {
                               Log.w(Global.szLog, "ImageLoader url = " + photoToLoad.url + " bm is null ");
                            }
                         } else if(m_PhotoType == 0) {
                            stub_id = R.drawable.thumbnail_bg_doc;
                            // Type 0 passes 0 and skips the cache, so every display of the same
                            // path decodes again.
                            mBmp = mBitmapUtil.bitmapGen(photoToLoad.url, photoToLoad.imageWidth, photoToLoad.imageHeight, 0 , cacheRotateAngle);

                         } else if (m_PhotoType == 1) {
                            stub_id = R.drawable.thumbnail_bg_doc;
                            mBmp = mBitmapUtil.bitmapGen(photoToLoad.url, photoToLoad.imageWidth, photoToLoad.imageHeight, 800 , cacheRotateAngle);
                            if (mBmp != null) {
                               cache.put(photoToLoad.url, mBmp);
                            } else {
                               Log.w(Global.szLog, "ImageLoader url = " + photoToLoad.url + " bm is null ");
                            }
                         }
                      }

                      // Checked after the slow decode so that a kill during decoding prevents the
                      // post.
                      if (!run) {
                         return;
                      }
                      // A null bitmap reaches BitmapDisplayer, which logs it and leaves the view
                      // unchanged.
                      BitmapDisplayer bd = new BitmapDisplayer(mBmp, photoToLoad.imageView, photoToLoad.url);
                      ((Activity) photoToLoad.imageView.getContext()).runOnUiThread(bd);
                        
                   } catch (Exception e) {
                       Log.e(Global.szLog,"ImageLoader::PhotosLoader " + e);
                   } catch (OutOfMemoryError err) {
                       Log.e(Global.szLog,"ImageLoader::PhotosLoader OutOfMemoryError "+err);
                       clearPhotoQueue();
                       clearCache();
                   }
                }
                Log.d(Global.szLog,"ImageLoader::PhotosLoader cache size = "+cache.size());
               }
            }

         } catch (Exception ex) {

         }
      }
   }

   /**
    * Tries the media store micro thumbnail for the entry's imgId and falls back to a 90x90
    * bitmapGen of originalPath. It then reads the EXIF orientation of the original file and
    * rotates, for example ORIENTATION_ROTATE_90 gives 90. Other non-normal values pass angle 0. An
    * EXIF read failure returns the unrotated bitmap. The method is synchronized because exifReader
    * is a shared field.
    */
   public synchronized Bitmap getThumbByID(int idPosition, int minTime) {
      
       Bitmap bitmap = null;
       try{
           bitmap = getThumbnailBitmap(mContext, m_imageIdArrayList.get(idPosition).imgId);

         if (bitmap == null) {
            bitmap = mBitmapUtil.bitmapGen(m_imageIdArrayList.get(idPosition).originalPath , 90 , 90 , minTime, cacheRotateAngle);
         }
       }catch(OutOfMemoryError oomE){
           Log.e(Global.szLog, "getBitmapById getThumbnailBitmap" + oomE);
           return null;
       }

         try {
            exifReader = new ExifInterface(m_imageIdArrayList.get(idPosition).originalPath);
         } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
         }
         int ExifInfo = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
         // The non-short-circuit & evaluates both comparisons, which gives the same result as &&
         // here.
         if (ExifInfo != ExifInterface.ORIENTATION_NORMAL & ExifInfo != ExifInterface.ORIENTATION_UNDEFINED) {
            int angle = 0;
            if (ExifInfo == ExifInterface.ORIENTATION_ROTATE_180) {
               angle = 180;
            } else if (ExifInfo == ExifInterface.ORIENTATION_ROTATE_90) {
               angle = 90;
            } else if (ExifInfo == ExifInterface.ORIENTATION_ROTATE_270) {
               angle = 270;
            }
            bitmap = mBitmapUtil.ChangePicOrientation(bitmap, angle);
         }

      return bitmap;
   }

   /**
    * inNativeAlloc is set by reflection; if the field is missing, the exception is swallowed and
    * default options are used.
    */
   private Bitmap getThumbnailBitmap(Context context, int ImgId) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      try {
         BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
      } catch (Exception ex) {
      }
      return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), ImgId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
   }

   /**
    * Posted to the UI thread, because ImageView may only be changed there.
    */
   class BitmapDisplayer implements Runnable {
      Bitmap bitmap;
      ImageView imageView;
      String url = "";

      public BitmapDisplayer(Bitmap bitmap, ImageView imageView, String _url) {
         this.bitmap = bitmap;
         this.imageView = imageView;
         url = _url;
      }

      public void run() {
         if (bitmap != null) {
            imageView.setImageBitmap(bitmap);

            if (m_photoGenDoneListener != null) {
               m_photoGenDoneListener.onPhotoGenDone(url);
            }
         } else {
            Log.d(Global.szLog, "ImageLoader:: bitmap is null");
         }
      }
   }

   /**
    * Decodes ahead of display on a new thread for each call and only fills the cache. Type 0
    * decodes nothing, type 1 passes 0x0 as the size, and two calls for the same path may both
    * decode, with the last put winning.
    */
   public void addBitmapToCach(final String url, final int imageWidth, final int imageHeight, final int position, final int minTime) {
   // add bitmap to cache on a worker thread
      Thread thread = new Thread() 
      {
        public void run()
        {
        Bitmap bmp = null;
        if (!cache.containsKey(url)) {
           
           if (m_PhotoType == 2) {
              bmp = getThumbByID(position, minTime);

           } else if (m_PhotoType == 3) {
              bmp = mBitmapUtil.bitmapGen(url, imageWidth, imageHeight, minTime , cacheRotateAngle);  
           } else if (m_PhotoType == 1) {
              bmp = mBitmapUtil.bitmapGen(url, 0, 0, minTime , cacheRotateAngle);

           }
           if (bmp != null) {
              cache.put(url, bmp);
           } else {
              Log.e(Global.szLog,"ImageLoader::addBitmapToCach url = "+url+" is null");
           }
        } 
        }
      };
      thread.start();
   }

   class PhotosQueue {
      private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

      /**
       * Matches by reference and removes every entry for the view, advancing the index only when
       * nothing was removed. It runs without the stack lock, so a concurrent pop can throw, which
       * the catch logs.
       */
      public void Clean(ImageView image) {
         Log.i(Global.szLog, "ImageLoader::PhotosQueue Clean");
         try {
            for (int j = 0; j < photosToLoad.size();) {
               if (photosToLoad.get(j).imageView == image) {
                  photosToLoad.remove(j);
               } else {
                  ++j;
               }
            }
         }catch(Exception e ){
            Log.e(TAG,"ImageLoader::PhotosQueue Clean"+e);
         }
      }
      
   }


   public void setPhotoGenDoneListener(PhotoAdapter.PhotoGenDone _photoGenDoneListener) {
      m_photoGenDoneListener = _photoGenDoneListener;
   }

   /**
    * A killed thread is never NEW again, so requests queued after this are never processed.
    */
   public void release() {
      Log.i(Global.szLog, "ImageLoader::setPhotoGenDoneListener release photo loader");

      if (photoLoaderThread != null) {
         photoLoaderThread.kill();
      }
      clearCache(); 
   }


   /**
    * Shared by getThumbByID callers; used only inside that synchronized method.
    */
   ExifInterface  exifReader; 
}
