/*
 * Keeps app settings in two Android SharedPreferences files behind one lazily created shared
 * instance. The first getInstance call builds the object, and init opens both files with one
 * editor each; every later call returns that object and ignores its context. All getters and
 * setters work on the app's own file, except getUserName, which reads the second file. Setters
 * write through the shared editor, and then either commit, which writes before returning, or
 * apply, which the colour setters use and which returns at once and writes in the background.
 */
package com.dradania.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 設定変更を保存。<p>
 * getInstance()でインスタンスを取得して利用。
 */
public class SettingsPreference {
	/**
	 * App-owned file: login flag, colour flags, size, bookmarks, title, input source, connection
	 * mode, login IP and name all live here.
	 */
	private String PREF_NAME = "casio_pref";
    /**
     * Second file, read here only by getUserName under key "user_name".
     */
    private String PREF_NATIVE_NAME = "jp.co.casio.cassist_preferences";

	/**
	 * Created on the first getInstance call and kept for the life of the process; nothing in this
	 * class resets it.
	 */
	private static SettingsPreference mSettingsPreference =  null;
	private static SharedPreferences	mSettings = null;
    private static SharedPreferences    mSysSettingsPreference = null;
	private SharedPreferences.Editor mEditor = null;
    private SharedPreferences.Editor  mSysEditor = null;

	private SettingsPreference(Context context) {
		init(context);
	}/* end constructor */

	public static SettingsPreference getInstance(Context context) {
		// Only the first caller's context is used to open the files; later contexts are ignored.
		if(mSettingsPreference == null)
			mSettingsPreference = new SettingsPreference(context);

		return mSettingsPreference;
	}/* end getInstance */

	/**
	 * One editor per file is kept and reused by every setter, so an edit left pending by one
	 * setter is written with the next commit or apply.
	 */
	private void init(Context context) {
		mSettings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mEditor = mSettings.edit();
        mSysSettingsPreference = context.getSharedPreferences(PREF_NATIVE_NAME, Context.MODE_PRIVATE);
        mSysEditor = mSysSettingsPreference.edit();
	}/* end init */

	public void setLoginKey(boolean bLogin){
		mEditor.putBoolean("login_key", bLogin);
		mEditor.commit();
	}

	/* Sets Get Color Preferences */
	public void setBlackColorKey(boolean blackColorkey){
		// Each colour has its own boolean key; unlike most setters here, these use apply, so the
		// write finishes in the background after the method returns.
		mEditor.putBoolean("black_color_key",blackColorkey);
		mEditor.apply();
	}
	public void setWhiteColorKey(boolean whiteColorkey){
		mEditor.putBoolean("white_color_key",whiteColorkey);
		mEditor.apply();
	}
	public void setRedColorKey(boolean redColorkey){
		mEditor.putBoolean("red_color_key",redColorkey);
		mEditor.apply();
	}
	public void setBlueColorKey(boolean blueColorkey){
		mEditor.putBoolean("blue_color_key",blueColorkey);
		mEditor.apply();
	}
	public void setGreenColorKey(boolean greenColorkey){
		mEditor.putBoolean("green_color_key",greenColorkey);
		mEditor.apply();
	}
	public void setYellowColorKey(boolean yelloColorkey){
		mEditor.putBoolean("yellow_color_key",yelloColorkey);
		mEditor.apply();
	}

	public void setMagentaColorKey(boolean magentaColorkey){
		mEditor.putBoolean("magenta_color_key",magentaColorkey);
		mEditor.apply();
	}
	public void setCyanColorKey(boolean cyanColorkey){
		mEditor.putBoolean("cyan_color_key",cyanColorkey);
		mEditor.apply();
	}

	public boolean getBlackColorKey(){
		// Every colour getter defaults to false, so a colour never set reads as off.
		return mSettings.getBoolean("black_color_key",false);
	}
	public boolean getWhiteColorKey(){
		return mSettings.getBoolean("white_color_key",false);
	}
	public boolean getRedColorKey(){
		return mSettings.getBoolean("red_color_key",false);
	}

	public boolean getBlueColorKey(){
		return mSettings.getBoolean("blue_color_key",false);
	}

	public boolean getGreenColorKey(){
		return mSettings.getBoolean("green_color_key",false);
	}
	public boolean getYellowColorKey(){
		return mSettings.getBoolean("yellow_color_key",false);
	}
	public boolean getMagentaColorKey(){
		return mSettings.getBoolean("magenta_color_key",false);
	}
	public boolean getCyanColorKey(){
		return mSettings.getBoolean("cyan_color_key",false);
	}

	/*Size Functions*/
	public void setBiggestSizeKey(){
		// All four size setters share one string key, so each call replaces the previous choice.
		mEditor.putString("size_key","biggest");
		mEditor.commit();
	}

	public void setBigSizeKey(){
		mEditor.putString("size_key","big");
		mEditor.commit();
	}

	public void setMediumSizeKey(){
		mEditor.putString("size_key","medium");
		mEditor.commit();
	}

	public void setSmallSizeKey(){
		mEditor.putString("size_key","small");
		mEditor.commit();
	}

	public String getSizeKey(){
		// Falls back to "small" when no size was ever stored.
		return mSettings.getString("size_key","small");
	}

	/*Webブックマークの設定関数*/
	public void addBookMark(String url){
		// Bookmarks are one string with a comma after every URL: adding "a" and then "b" stores
		// "a,b,". Duplicates are not checked, so adding the same URL twice stores it twice.
		String aBookMarks = getBookMarks();
		if(aBookMarks != null)
			aBookMarks = aBookMarks+url+",";
		else
			aBookMarks = url+",";

		mEditor.putString("bookmark_urls",aBookMarks);
		mEditor.commit();
	}

	//Clear : remove all saved bookmark url
	public void clearBookMarks(){
		// Putting null for a key removes it, so getBookMarks returns null afterwards and the next
		// add starts a fresh list.
		mEditor.putString("bookmark_urls",null);
		mEditor.commit();
	}

	//保存されたブックマーク(カンマ区切り)を取得する
	public String getBookMarks(){
		return mSettings.getString("bookmark_urls",null);
	}


	public void setTitle(String title){
		mEditor.putString("title", title);
		mEditor.commit();

	}
	public String getTitle(){
		return mSettings.getString("title",null);
	}

	public void setInputSource(int pos){
		mEditor.putInt("input_source", pos);
		mEditor.commit();
	}

	public int getInputSource(){
		// Defaults to position 0 when nothing was stored.
		return mSettings.getInt("input_source", 0);
	}

	public void setUseWithoutConnecting(boolean useWithoutTrue){
		mEditor.putBoolean("pref_use_without_connecting", useWithoutTrue);
		mEditor.commit();
	}

	public boolean getUseWithoutConnecting(){
		return mSettings.getBoolean("pref_use_without_connecting", false);
	}

	public void setLoginIP(String loginIP){
		mEditor.putString("pref_login_ip", loginIP);
		mEditor.commit();
	}

	public String getLoginIP(){
		return mSettings.getString("pref_login_ip", null);
	}

	public void setLoginName(String loginName){
		mEditor.putString("pref_login_name", loginName);
		mEditor.commit();
	}

	public String getLoginName(){
		return mSettings.getString("pref_login_name", null);
	}

    /**
     * Falls back to the device model string from Build.MODEL when the second file has no
     * "user_name".
     */
    public String getUserName() {
        return mSysSettingsPreference.getString("user_name", Build.MODEL);
    }
}
