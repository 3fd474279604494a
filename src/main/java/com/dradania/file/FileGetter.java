package com.dradania.file;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists folders that hold files ending in one of the given suffixes, searching the MediaStore
 * Files table on the external and then the internal volume. Folders with a dot-named segment, and
 * folders under one that holds a .nomedia file, are left out.
 */
public class FileGetter {

	static final int WHAT_SEARCH_HIDE_FOLDER = 0x00;
	static final int WHAT_SEARCH_SHOW_FOLDER = 0x01;
	public static final int SEARCH_DOCUMENT = 0x00;
	public static final int SEARCH_PHOTO = 0x01;
	public static final int SEARCH_VIDEO = 0x02;
	
	private Activity activity;
	private ArrayList<FolderInfoList> folderList;
	private ArrayList<FileInfoList> fileList;
	private int mSearchType;
	Cursor cur_qry;
	
	private String[] mFileType = null;
	
	String[] sel_arg, hide_prj =	{MediaStore.Files.FileColumns.DATA};
	String select = "", order = "", hide_sel = MediaStore.Files.FileColumns.DATA + " like '%.nomedia' ";
	String[] projection = new String[] { MediaStore.Files.FileColumns.DATA,
				  MediaStore.Files.FileColumns.SIZE,
				  MediaStore.Files.FileColumns._ID,
				  MediaStore.Files.FileColumns.DATE_MODIFIED,
				  };
	
	ArrayList<String> hideList;
	Uri external_uri, internal_uri;
	long timeCount = 0;
	
	/** Constructor **/
	public FileGetter(Activity mActivity,String[] filetype,int searchType){
		this.activity = mActivity;
		this.mFileType = filetype;
		mSearchType = searchType;
		folderList = new ArrayList<FolderInfoList>();
		fileList = new ArrayList<FileInfoList>();
		hideList = new ArrayList<String>();
		external_uri = MediaStore.Files.getContentUri("external");
		internal_uri = MediaStore.Files.getContentUri("internal");
		
		// Builds one "like ?" clause per suffix, joined with "or", with "%" + suffix as its
		// argument. For example, ".pdf" gives "%.pdf", which matches any path ending in .pdf.
		sel_arg = new String[mFileType.length];
		
		/*searchParameter*/
		for(int i=0;i<mFileType.length;i++){
			select += MediaStore.Files.FileColumns.DATA + " like ?";
			sel_arg[i] = "%" + mFileType[i] ;
			if(i!=mFileType.length -1) select += " or "; 
		}
		
		// Photo searches list the newest first; all other searches are ordered by path.
		if(mSearchType == SEARCH_PHOTO)
			order = MediaStore.Files.FileColumns.DATE_MODIFIED +" DESC";
		else
			order = MediaStore.Files.FileColumns.DATA;
		// hideList must be filled before any folder scan, because isExistFolder checks every path
		// against it.
		getHideFolder();
	}
	
	/**
	 * Collects the parent folder of every .nomedia file on both volumes. The list is sorted only
	 * after both scans.
	 */
	private void getHideFolder(){
		
		cur_qry = activity.getContentResolver().query(
				external_uri,
				hide_prj,
				hide_sel,
				null,
				MediaStore.Files.FileColumns.DATA
				);
		
		scanFolder(cur_qry,WHAT_SEARCH_HIDE_FOLDER);
		
		cur_qry = activity.getContentResolver().query(
				internal_uri,
				hide_prj,
				hide_sel,
				null,
				MediaStore.Files.FileColumns.DATA
				);
		
		scanFolder(cur_qry,WHAT_SEARCH_HIDE_FOLDER);
		Collections.sort(hideList);
	}
	
	/**Search folder that have the file we want.*/
	public ArrayList<FolderInfoList> getFolderList(){ 
		// Each call rebuilds the list from scratch, so earlier results are dropped.
		folderList.clear();
		timeCount = System.currentTimeMillis();
		
		cur_qry = activity.getContentResolver().query(
				external_uri, 
				projection, 
				select,
				sel_arg,
				order);
		Log.d("AWSENDER","File Getter :: external file count = " + cur_qry.getCount());
		
		scanFolder(cur_qry,WHAT_SEARCH_SHOW_FOLDER);
		
		cur_qry = activity.getContentResolver().query(
				internal_uri, 
				projection, 
				select,
				sel_arg,
				order);		
		Log.d("AWSENDER","File Getter :: internal file count = " + cur_qry.getCount());
		
		scanFolder(cur_qry,WHAT_SEARCH_SHOW_FOLDER);
		
		Log.d("AWSENDER","File Getter :: timer = " + (System.currentTimeMillis() - timeCount));
		
		timeCount = System.currentTimeMillis();
		
		Comparator<FolderInfoList> compar = new Comparator<FolderInfoList>(){

			public int compare(FolderInfoList fl1, FolderInfoList fl2) {
					return fl1.folder_name.compareTo(fl2.folder_name);				
			}	
		};
		// Sorted by folder name only; Collections.sort is stable, so folders with equal names keep
		// the order they were found in.
		Collections.sort(folderList,compar);
		
		return folderList;	
	}
	
	/** Search folder that contain the file be search.**/
	private void scanFolder(Cursor cursor,int what){
		String lastFolder = "";
		int index;
		if(cursor.getCount() >0 && cursor.moveToFirst()){
			do{
				Log.d("AWSENDER","FileGetter :: folder path="+cursor.getString(0));
				if(cursor.getString(0).length() > 0){
					
					index = cursor.getString(0).lastIndexOf("/");
					if(index >0){
						String folderPath = cursor.getString(0).substring(0, index);
						String folderName = folderPath.substring(folderPath.lastIndexOf("/")+1);
						if(lastFolder != folderPath && !isExistFolder(folderPath,what)){
							
							if(what == WHAT_SEARCH_HIDE_FOLDER){
								hideList.add(folderPath);
							}else{
								FolderInfoList folderInfo = new FolderInfoList();
								folderInfo.folder_path = folderPath;
								folderInfo.folder_name = folderName;
								folderList.add(folderInfo);
							}
							
							lastFolder = folderPath;
						}
					}
				}
			}while(cursor.moveToNext());
		}
	}

	/**Check weather the folder already exist in the list or not*/
	private boolean isExistFolder(String path,int what){

		String[] items = path.split("/");

		for(String s:items){
			if(s.startsWith(".")){
				return true;
			}
		}
		
		if(hideList.size() != 0){
			for(int i = 0 ; i< hideList.size();i++){
				if(path.startsWith(hideList.get(i).toString())){
					return true;
				}
			}
		}
		
		if(folderList.size() != 0){
			for(int i = 0 ;i<folderList.size();i++){
				if(folderList.get(i).folder_path.equals(path)) 
					return true;
			}
			return false;
		}
		
		return false;
	}
	
	
	/** Search file we want in the folder that used  search **/
	public ArrayList<FileInfoList> getFileList(String folderPath){
		fileList.clear();
		String path = folderPath;
		// Text from the first apostrophe on is dropped so the path cannot end the quoted literal
		// early. The shorter prefix only widens the query, and scanFile keeps exact folder matches
		// only.
		if(folderPath.indexOf("'")>0){
			path = folderPath.substring(0,folderPath.indexOf("'"));
		}
		// sel_arg still fills the "?" placeholders inside select, in the same order.
		String sel = MediaStore.Files.FileColumns.DATA +" like '" + path +"%' and ("+ select +" )";
		cur_qry = activity.getContentResolver().query(
				external_uri, 
				projection, 
				sel,
				sel_arg,
				order);
		Log.d("AWSENDER","File Getter :: external file count = " + cur_qry.getCount());
		scanFile(cur_qry,folderPath);
		cur_qry.close();
		
		cur_qry = activity.getContentResolver().query(
				internal_uri, 
				projection, 
				sel,
				sel_arg,
				order);		
		Log.d("AWSENDER","File Getter :: internal file count = " + cur_qry.getCount());
		scanFile(cur_qry,folderPath);
		cur_qry.close();
		return fileList;
	}
	
	/**
	 * Skips rows that are directories, and keeps only direct children of Path, dropping files in
	 * subfolders matched by the like prefix. The type is the text after the last dot of the whole
	 * path.
	 */
	private void scanFile(Cursor cursor, String Path){
		if(cursor.getCount() >0 && cursor.moveToFirst()){
			do{
				Log.d("AWSENDER","FileGetter :: file path="+cursor.getString(0));
				File file = new File(cursor.getString(0));
				if(file != null && file.isDirectory()){
					Log.w("AWSENDER","FileGetter :: "+cursor.getString(0) +" is a folder skip add to list.");
				}else{
					int lastDot =cursor.getString(0).lastIndexOf(".");
					int lastSlash = cursor.getString(0).lastIndexOf("/");
					String folderPath = cursor.getString(0).substring(0, lastSlash);
					String fileName = cursor.getString(0).substring(lastSlash+1);
					if(Path.equals(folderPath)){
						FileInfoList fileInfo = new FileInfoList();
						fileInfo.ID = cursor.getString(2);
						fileInfo.filePath = cursor.getString(0);
						fileInfo.name = fileName;
						fileInfo.size = getSize(cursor.getLong(1));
						fileInfo.type = cursor.getString(0).substring(lastDot +1);
						fileList.add(fileInfo);
					}		
				}
			}while(cursor.moveToNext());
		}
		
	}
	
	/**
	 * Divides by 1024 while the value is above 1024, stopping at EB, and keeps at most two
	 * decimals. For example, 1536 gives "1.5 KB", while 1024 stays "1024 B" because the test is
	 * strictly greater.
	 */
	private String getSize(long size){
		/* Converts the size to B, KB, MB, GB, TB, PB or EB. */
		float video_size = size;
		int index = 0;
		
		
		String[] unit = {"B","KB","MB","GB","TB","PB","EB"};
		while(video_size > 1024){
			video_size = video_size / 1024;
			index++;
			if(index == unit.length - 1){
				break;
			}
		}
		
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(video_size)+ " " + unit[index];
	}

}
