/*
 * Pairs an image's integer id with its original path.
 */
package com.dradania.file;

public class PhotoImageId{
	public int 		imgId = 0;
	public String 	originalPath = "";
	public PhotoImageId(int ImgId, String _originalPath)
	{
		imgId 			= ImgId;
		originalPath 	= _originalPath;
	}
}
