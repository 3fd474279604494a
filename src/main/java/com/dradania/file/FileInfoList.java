/*
 * Plain holder of a file's ID, path, name, size and type as strings.
 */
package com.dradania.file;

public class FileInfoList {

	public String ID;
	public String filePath;
	public String name;
	public String size;
	public String type;
}
