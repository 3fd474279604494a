/*
 * Holds shared constants: the log tag, the key-server endpoint, client identification strings,
 * license markers, and numeric codes for app types, client OS types and codecs.
 */
package com.telverel.receiverutil;

public class Define
{
  /**
   * This field is not final, so the log tag used across classes can be replaced at run time.
   */
  public static String szLog = "receiver";
  public static final String AWIND_KEY_SERVER_IP = "203.0.113.10";
  public static final int AWIND_KEY_SERVER_PORT = 8000;

  public static final String KEY_CLIENT_RC4_KEY 				= "RC4_KEY_PLACEHOLDER";
  public static final String KEY_CLIENT_OS_TYPE 				= "AD";
  public static final String KEY_CLIENT_PRODUCT_TYPE 	= "MR";
  
  /**
   * The two license values are distinct markers. m_LicensedType starts at 0, which matches neither
   * of them.
   */
  public static final int LICENSED = 0x2022;
  public static final int NOT_LICENSED = 5885;
  public static int m_LicensedType = 0;
  
  public static final String LICENSETYPE = "LicenseType";
  public static final String LICENSETYPE2 = "LicenseType2";
  
  public static class APPType {
  	
  	/**
  	 * App and OS codes step by 10, with 0 meaning unknown, so new codes fit between existing ones
  	 * only if this spacing is kept.
  	 */
  	public static final int APP_UNKNOWN = 0;
  	public static final int APP_MIRROROP = 10;
  	public static final int APP_MOBISHOW = 20;
  	public static final int APP_WIFIDOC = 30;
  	public static final int APP_PHOTO = 40;
  	public static final int APP_SHOT_AND_SHOW = 50;
  	public static final int APP_DOUSB = 60;
  	public static final int APP_HID_ONLY = 70;
  }
  
  public static class OsType {
  	
  	public static final int OS_UNKNOWN = 0;
  	public static final int OS_Windows = 10;
  	public static final int OS_Android = 20;
  	public static final int OS_iOS = 30;
  	public static final int OS_BlackBerry = 40;
  	public static final int OS_WindowsPhone = 50;
  	public static final int OS_Mac = 60;  
  }
  
  public static class Codec {
  	
  	/**
  	 * Codec codes are gapped (0, 2, 4, 7), so they must be compared against these exact values and
  	 * never treated as a range.
  	 */
  	public static final int CODEC_NONE = 0;
  	public static final int CODEC_LZO = 2;
  	public static final int CODEC_JPEG = 4;
  	public static final int CODEC_H264 = 7;
  }
}
