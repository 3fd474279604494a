package com.telverel.receiverutil;

import android.util.Base64;

/**
 * Base64 as KeyClient reads the product, OS and customer fields of a key.
 */
public class HBase64
{
	public static byte[] decode(String s)
	{
		return Base64.decode(s, Base64.DEFAULT);
	}
}
