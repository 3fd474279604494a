/*
 * Stores a license type integer in the default SharedPreferences twice, each copy offset by a
 * device-derived salt: one salt comes from the MAC address and one from ANDROID_ID, stored under
 * the given key and under key+"-LTA". Reading subtracts the same salt, so a value copied to
 * another device decodes to something else. The verify methods accept a value if either copy
 * decodes to it. getDeviceId finds the MAC through Wi-Fi info or sysfs files, in an order set by
 * idPriority.
 */
package com.telverel.receiverutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileReader;

public class LicenseTypeTool {
	public static final String TAG = "AWSENDER";
	public static final int METHOD_MAC = 0;
	public static final int METHOD_AID = 1;
	public static final int ID_WLAN = 0;
	public static final int ID_ETH = 1;
	
	/**
	 * Cached by saveResult and removeLicenseRecord; getSN fills only the preferences, and because
	 * editor stays null, the next writer reloads both.
	 */
	private static SharedPreferences mySharePreference = null;
	private static SharedPreferences.Editor editor=null;
	private static int idPriority = 0;
	
	/**
	 * If you want to change the priority of WLAN/ETH, use this method to do the setting.
	 */
	public static void setIdPriority(int idpri) {
		// 0 tries WLAN first and 1 tries ETH first; any other value is ignored.
		if (idpri == 0 || idpri == 1) idPriority = idpri;
	}
	private static int getIdPriority() {
		return idPriority;
	}
	
	/**
	 * For MAC, the salt is the sum of the 1st, 3rd and 5th hex groups; for example,
	 * "a1:b2:c3:d4:e5:f6" gives 161+195+229 = 585. If no id is found or a group fails to parse,
	 * the value is returned unsalted; for AID, any failure returns 0.
	 */
	private static int encLicenseType(Context context, int licenseType, int method) {
		int enLicenseType = licenseType;
		if (method == LicenseTypeTool.METHOD_MAC) {
			try {
				String id = getDeviceId(context);
				if (id != null) {
					int salt = 0;
					String mac[] = id.split(":");
					for (int i=0; i<mac.length; i+=2) {
						salt += Integer.valueOf(mac[i], 16);
					}
					enLicenseType += salt;
				}
			} catch (Exception e) {
				Log.e(TAG, "LicenseTypeTool:: RegisterActivity" + e);
			}
		}
		else if (method == LicenseTypeTool.METHOD_AID) {
			enLicenseType = 0;
			try {
				String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// Takes the last five hex digits (at most 0xFFFFF, which fits an int); for
				// example, "0007b" = 123 gives 3*123 + 123 = 492.
				long val = Long.parseLong(id.substring(id.length()-5), 16);
				int salt1 = (int)val%10;
				int salt2 = (int)val%200;
				int salt3 = (int)val%3000;
				int salt = (salt1*salt2+salt3);
				enLicenseType = licenseType + salt;
			} catch (Exception e) {
			}
		}
		return enLicenseType;
	}
	/**
	 * Mirrors encLicenseType by subtracting the same salt, but returns 0 whenever the salt cannot
	 * be computed.
	 */
	private static int decLicenseType(Context context, int encLicenseType, int method) {
		int licenseType = 0;
		if (method == LicenseTypeTool.METHOD_MAC) {
			try {
				String id = getDeviceId(context);
				if (id != null) {
					int salt = 0;
					String mac[] = id.split(":");
					for (int i=0; i<mac.length; i+=2) {
						salt += Integer.valueOf(mac[i], 16);
					}
					licenseType = encLicenseType - salt;
				}
			} catch (Exception e) {
				Log.e(TAG, "LicenseTypeTool:: RegisterActivity" + e);
			}
		}
		else if (method == LicenseTypeTool.METHOD_AID) {
			try {
				String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				long val = Long.parseLong(id.substring(id.length()-5), 16);
				int salt1 = (int)val%10;
				int salt2 = (int)val%200;
				int salt3 = (int)val%3000;
				int salt = (salt1*salt2+salt3);
				licenseType = encLicenseType - salt;
			} catch (Exception e) {
			}
		}
		return licenseType;
	}

	public static int getLicenseType(Context context, String keyLicenseType, int method) {
		SharedPreferences mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
		// Because the default is 5885 encoded with this device's salt, a missing entry decodes
		// back to 5885.
		int defLicType = encLicenseType(context, 5885, method);
		int encLicType = mySharePreference.getInt(keyLicenseType, defLicType);
		int licType = decLicenseType(context, encLicType, method);
		return licType;
	}
	
	public static boolean verifyLicenseType(Context context, int licensed) {
		// The MAC copy is checked first and the ANDROID_ID copy second; a match on either one
		// passes.
		if (getLicenseType(context, "LicenseType", METHOD_MAC) == licensed) {
			return true;
		}
		else if (getLicenseType(context, "LicenseType-LTA", METHOD_AID) == licensed) {
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean verifyLicenseType2(Context context, int licensed) {
		if (getLicenseType(context, "LicenseType2", METHOD_MAC) == licensed) {
			return true;
		}
		else if (getLicenseType(context, "LicenseType2-LTA", METHOD_AID) == licensed) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public static void saveResult(Context context, String strKeyNameOfSN, String strSN, String strKeyNameOfLicenseType, int licensed) {
		if(mySharePreference==null || editor==null){
			mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
			editor=mySharePreference.edit();
		}
		editor.putString(strKeyNameOfSN, strSN);
		editor.putInt(strKeyNameOfLicenseType, encLicenseType(context, licensed, LicenseTypeTool.METHOD_MAC));
		editor.putInt(strKeyNameOfLicenseType+"-LTA", encLicenseType(context, licensed, LicenseTypeTool.METHOD_AID));
		// commit writes synchronously and returns only after the values are stored.
		editor.commit();
	}

	public static String getSN(Context context) {
		if(mySharePreference==null||editor==null){
			mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
		}
		String tmp = mySharePreference.getString("SN","").toString();
		return tmp;
	}

	public static String getSN2(Context context) {
		if(mySharePreference==null||editor==null){
			mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
		}
		String tmp = mySharePreference.getString("SN2","").toString();
		return tmp;
	}

	/**
	 * Returns a MAC string in the order given by idPriority: the connected Wi-Fi MAC first, or the
	 * wlan0/eth0 sysfs address files first, with the other source as fallback. It returns null
	 * when neither yields an id.
	 */
	public static String getDeviceId(Context context) {
		String id = null;
		boolean bGetIdOK = false;
		WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		try {
			if (getIdPriority() == ID_WLAN) {
				// Get WiFi MAC
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				// A network id of -1 means there is no connected network, so no MAC is taken from
				// the Wi-Fi info.
				if (wifiInfo.getNetworkId() != -1) {
					id = wifiInfo.getMacAddress();
					if (id.length() > 0) {
						bGetIdOK = true;
					}
					else {
						Log.w(TAG, "LicenseTypeTool:: Device id length = 0. Try to use the other way.");
					}
				}
				else {
					Log.w(TAG, "LicenseTypeTool:: Can not get network id. Try to use the other way.");
				}
				if (!bGetIdOK) {
					// Fall back to the MAC address files in sysfs, WLAN first
					String[] macPath = {"/sys/class/net/wlan0/address", "/sys/class/net/eth0/address"};
					File macFile = null;
					boolean bExist = false;
					for (int i=0; i<macPath.length; i++) {
						macFile = new File(macPath[i]);
						if (macFile.exists()) {
							bExist = true;
							break;
						}
					}
					if (bExist) {
						FileReader fr = new FileReader(macFile);
						char[] mac = new char[17];
						// 17 characters is the length of a colon-separated six-byte MAC such as
						// "00:11:22:33:44:55"; a shorter read leaves NUL characters at the end.
						fr.read(mac, 0, 17);
						id = new String(mac);
						fr.close();
						bGetIdOK = true;
					}
				}
			}
			else if (getIdPriority() == ID_ETH) {
				// Read the MAC address files in sysfs, ETH first
				String[] macPath = {"/sys/class/net/eth0/address", "/sys/class/net/wlan0/address"};
				File macFile = null;
				boolean bExist = false;
				for (int i=0; i<macPath.length; i++) {
					macFile = new File(macPath[i]);
					if (macFile.exists()) {
						bExist = true;
						break;
					}
				}
				if (bExist) {
					FileReader fr = new FileReader(macFile);
					char[] mac = new char[17];
					fr.read(mac, 0, 17);
					id = new String(mac);
					fr.close();
					bGetIdOK = true;
				}
				if (!bGetIdOK) {
					// Get WiFi MAC
					WifiInfo wifiInfo = wifiMan.getConnectionInfo();
					if (wifiInfo.getNetworkId() != -1) {
						id = wifiInfo.getMacAddress();
						if (id.length() > 0) {
							bGetIdOK = true;
						}
						else {
							Log.w(TAG, "LicenseTypeTool:: Device id length = 0. Try to use the other way.");
						}
					}
					else {
						Log.w(TAG, "LicenseTypeTool:: Can not get network id. Try to use the other way.");
					}
				}
			}
	        
			if (!bGetIdOK) {
				Log.e(TAG, "LicenseTypeTool:: Can not get device Id. Failed to register/deregister.");
                id = null;
			}
		}
		catch (Exception e) {
			// On an exception, whatever id held at that point is returned.
			Log.e(TAG, "LicenseTypeTool:: " + e);
		}
		
		return id;
	}

	/**
	 * Removes only the first license pair and SN; the LicenseType2 entries and SN2 remain.
	 */
	public static void removeLicenseRecord(Context context){
		if(mySharePreference==null || editor==null){
			mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
			editor=mySharePreference.edit();
		}
		
		editor.remove("LicenseType");
		editor.remove("LicenseType-LTA");
		editor.remove("SN");
		editor.commit();
	}
}
