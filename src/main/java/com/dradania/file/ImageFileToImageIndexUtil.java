/*
 * Collects MediaStore image entries that sit in the same folder as a given file and finds that
 * file's position among them. getOriginalPathFunc queries the external image store and then the
 * internal one, filters each cursor through scanImageList, and sets mSelectedIndex.
 * getSelectedIndex only reports what that call found, and returns 0 before it.
 */
package com.dradania.file;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import com.telverel.wifidocutil.Cus_Vector;

public class ImageFileToImageIndexUtil {

	private String			mFileName= "";
	private String			mFilePath= "";
	private String			mFolderName;
	private Activity 		mActivity=null;
	private Cus_Vector<PhotoImageId> mImageIdArrayList=new Cus_Vector<PhotoImageId>();
	private int				mSelectedIndex=0;
	public ImageFileToImageIndexUtil(Activity activity, String filePath) {
		mFilePath = filePath;

		// filePath must contain a slash; e.g. "/sdcard/DCIM/a.jpg" gives mFileName "/a.jpg" and
		// mFolderName "/DCIM", both keeping the leading slash.
		int folderIndex=filePath.lastIndexOf("/");
		mFileName =filePath.substring(folderIndex);
		String tempFullPathFolderName=filePath.substring(0,folderIndex);
		int index=tempFullPathFolderName.lastIndexOf("/");
		mFolderName =tempFullPathFolderName.substring(index);
		
		mActivity =activity;

	}
	
	public int getSelectedIndex(){
		return mSelectedIndex;
	}

	public Cus_Vector<PhotoImageId> getOriginalPathFunc() {

		// Clearing first means each call rebuilds the list; mSelectedIndex is not reset, so with
		// no match it keeps its previous value.
		mImageIdArrayList.clear();
		String[] columns = new String[] { MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA };
		Cursor imageCursor = mActivity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
		scanImageList(imageCursor);

		imageCursor = mActivity.managedQuery(MediaStore.Images.Media.INTERNAL_CONTENT_URI, columns, null, null, null);
		scanImageList(imageCursor);
		
		// When no images match, the given file alone is returned with id 0, so index 0 selects it.
		if(mImageIdArrayList.size()==0){
			mImageIdArrayList.add(new PhotoImageId(0, mFilePath));
		}
		for(int i=0;  i<mImageIdArrayList.size(); i++){
			// Matches by the end of the path, so the entry for the given file is selected.
			if(mImageIdArrayList.get(i).originalPath.toLowerCase().endsWith(mFilePath.toLowerCase())){
				mSelectedIndex=i;
				break;
			}
		}
			
		return mImageIdArrayList;
	}

	private int scanImageList(Cursor cursor) {
		int index=0;
		String tempFullPathFolderName ="";
		String tempFolderName;
		String filePath="";
		
		while (cursor.moveToNext()) {
			
			// Column 1 is DATA and column 0 is _ID, following the order of the columns array.
			filePath =cursor.getString(1);
			// keep only images from the same folder as the selected file
			if(filePath.length() > 0){
				index=filePath.lastIndexOf("/");
				// index>0 skips paths whose only slash is the first character.
				if(index>0){
					tempFullPathFolderName =filePath.substring(0,index);
					index=tempFullPathFolderName.lastIndexOf("/");
					tempFolderName =tempFullPathFolderName.substring(index);
					// The full folder path is compared, so folders with the same name
					// elsewhere do not match.
					if(tempFullPathFolderName.equals(mFilePath.substring(0, mFilePath.lastIndexOf("/")))){
						// The extensions match case-insensitively anywhere in the path.
						if((filePath.toLowerCase().contains(".jpg") 
								|| filePath.toLowerCase().contains(".jpeg") 
								|| filePath.toLowerCase().contains(".png")
								)){
							mImageIdArrayList.add(new PhotoImageId(Integer.valueOf(cursor.getString(0)), cursor.getString(1)));
							
						}
					}
				}
			}


		}
		// Returns the whole list's size, which includes entries added by the earlier scan in the
		// same call.
		return mImageIdArrayList.size();
	}


}
