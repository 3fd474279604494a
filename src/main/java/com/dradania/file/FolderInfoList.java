/*
 * Plain holder of a folder's path and name as strings.
 */
package com.dradania.file;

public class FolderInfoList {
	public String folder_path;
	public String folder_name;
}
