/*
 * Stores a license type in the default shared preferences in disguised form and checks it later.
 * Each value is written twice. One copy is offset by a sum taken from the device's hardware
 * address, the other by salts taken from the Android ID, and reading subtracts the same offset, so
 * a stored value decodes correctly only while the device yields the same identifiers. getDeviceId
 * picks the hardware address from the Wi-Fi connection or from sysfs files, in an order set by
 * setIdPriority. validateKeyOnServerThread asks a key server in the background and erases the
 * local record when the server rejects it.
 */
package com.telverel.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.telverel.receiverutil.KeyClient;

import java.io.File;
import java.io.FileReader;
import java.util.regex.Pattern;

public class LicenseTypeTool {
	public static final String TAG = "AWSENDER";
    /**
     * Selectors for the offset scheme passed to the encode and decode helpers; each saved value
     * has one copy per scheme.
     */
    public static final int METHOD_MAC = 0;
    public static final int METHOD_AID = 1;
    /**
     * Values accepted by setIdPriority: ID_WLAN tries the Wi-Fi connection first, ID_ETH reads the
     * eth0 file first.
     */
    public static final int ID_WLAN = 0;
    public static final int ID_ETH  = 1;
    /**
     * Filled lazily and shared by every later call, whichever Context it passes. getSN and getSN2
     * fill only the preference object, so the editor stays null until saveResult or
     * removeLicenseRecord runs.
     */
    private static SharedPreferences mySharePreference = null;
    private static SharedPreferences.Editor editor = null;
    
    /**
     * Starts at ID_WLAN and is read directly by getDeviceId to choose which source is tried first.
     */
    private static int idPriority = 0;
    
    public static void setIdPriority(int mode)
    {
        // Any value other than the two constants is ignored, leaving the previous priority in
        // place.
        if( mode == ID_WLAN ||
            mode == ID_ETH) {
            idPriority = mode;
        }
    }
    
    private static int getIdPriority()
    {
        return idPriority;
    }
    
    /**
     * Adds a device-derived offset to type. decLicenseType subtracts the same offset, so the pair
     * round-trips only while the identifier is unchanged.
     */
    private static int encLicenseType(Context context, int type, int method)
    {
        int sum = 0;

        if (method == METHOD_MAC) {
            try {
                String deviceId = getDeviceId(context);

                if (deviceId != null) {
                    // A MAC such as 00:11:22:33:44:55 splits into six hex pieces, and the step of
                    // 2 sums pieces 0, 2 and 4: 0x00 + 0x22 + 0x44 = 102, so type 7 is stored as
                    // 109.
                    String[] sHexArray = deviceId.split(":");
                    for (int i = 0; i < sHexArray.length; i += 2) {
                        sum = sum + Integer.valueOf(sHexArray[i], 16);
                    }

                    sum = (type + sum);
                }
                else {
                    // Without a readable address the type is stored unshifted. Decoding such a
                    // value still subtracts whatever address is read at that time, or yields 0
                    // when none is.
                    sum = type; // no device id
                }
            } catch (Exception e) {
                Log.e(TAG, "LicenseTypeTool:: RegisterActivity" + e);
                sum = type; // fall back to the plain type
            }
        }
        else if (method == METHOD_AID) {
            // sum stays 0 if the android id cannot be used
            try {
                String sAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Only the last five hex digits are used, so the parsed value is at most 0xFFFFF.
                String sAndroidIdHash5 = sAndroidId.substring(sAndroidId.length()-5);
                long aId = Long.parseLong(sAndroidIdHash5, 16);
                // Worked example: a suffix of 0007b is 123, giving salts 3, 123 and 123 and an
                // offset of 3*123 + 123 = 492. The offset can never exceed 9*199 + 2999 = 4790.
                int salt1 = (int)(aId % 10); //[0-9]
                int salt2 = (int)(aId % 200); //[0-199]
                int salt3 = (int)(aId % 3000); //[0-2999]
                sum = (type + (salt1 * salt2 + salt3));
            } catch (Exception e) {
            }
        }

        return sum;
    }

    /**
     * Inverse of encLicenseType: it subtracts the same offset. Unlike encoding, it returns 0
     * rather than the raw type when the device id is missing or reading it throws.
     */
    private static int decLicenseType(Context context, int type, int method)
    {
        int sum = 0;

        if (method == METHOD_MAC) {
            try {
                String deviceId = getDeviceId(context);

                if (deviceId != null) {
                    String[] sHexArray = deviceId.split(":");
                    for (int i = 0; i < sHexArray.length; i += 2) {
                        sum = sum + Integer.valueOf(sHexArray[i], 16);
                    }

                    sum = (type - sum);
                }
            } catch (Exception e) {
                Log.e(TAG, "LicenseTypeTool:: RegisterActivity" + e);
                sum = 0;
            }
        }
        else if (method == METHOD_AID) {
            // sum stays 0 if the android id cannot be used
            try {
                String sAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String sAndroidIdHash5 = sAndroidId.substring(sAndroidId.length()-5);
                long aId = Long.parseLong(sAndroidIdHash5, 16);
                int salt1 = (int)(aId % 10); //[0-9]
                int salt2 = (int)(aId % 200); //[0-199]
                int salt3 = (int)(aId % 3000); //[0-2999]
                sum = (type - (salt1 * salt2 + salt3));
            } catch (Exception e) {
            }
        }

        return sum;
    }
    
    /**
     * Reads the stored int under key and decodes it with method. When nothing is stored, the
     * default is 5885 encoded with the current identifiers, which decodes straight back to 5885 as
     * long as the identifier can be read.
     */
    public static int getLicenseType(Context context, String key, int method)
    {
        // This local variable shadows the static cache, so this path neither reads nor fills it.
        SharedPreferences mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
        return decLicenseType(context, mySharePreference.getInt(key, encLicenseType(context, 5885, method)),method);
    }
    
    /**
     * True when either stored copy decodes to key, so a changed hardware address still passes
     * through the Android ID copy, and the reverse.
     */
    public static boolean verifyLicenseType(Context context, int key)
    {
        return  (LicenseTypeTool.getLicenseType(context, "LicenseType", METHOD_MAC) == key ||
                        LicenseTypeTool.getLicenseType(context, "LicenseType-LTA", METHOD_AID) == key);
    }

    /**
     * Same check against the LicenseType2 entries, which saveResult writes when given the key
     * LicenseType2.
     */
    public static boolean verifyLicenseType2(Context context, int key)
    {
        return  (LicenseTypeTool.getLicenseType(context, "LicenseType2", METHOD_MAC) == key ||
                        LicenseTypeTool.getLicenseType(context, "LicenseType2-LTA", METHOD_AID) == key);
    }
    
    /**
     * Writes the serial under keySn and the type twice: under key with the MAC offset, and under
     * key + "-LTA" with the Android ID offset, matching the names the verify methods read.
     * commit() writes synchronously before returning.
     */
    public static void saveResult(Context context, String keySn, String sn, String key, int type)
    {
        if (mySharePreference == null || editor == null) {
            mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
            editor = mySharePreference.edit();
        }

        editor.putString(keySn, sn);
        editor.putInt(key, encLicenseType(context, type, METHOD_MAC));
        editor.putInt(key+"-LTA", encLicenseType(context, type, METHOD_AID));
        editor.commit();
    }
    
    /**
     * Returns the serial saved under SN, or an empty string when none was saved.
     */
    public static String getSN(Context context)
    {
        if (mySharePreference == null || editor == null) {
            mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
        }
        
        return mySharePreference.getString("SN", "").toString();
    }

    public static String getSN2(Context context)
    {
        if (mySharePreference == null || editor == null) {
            mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return mySharePreference.getString("SN2", "").toString();
    }
    
    
    /**
     * Returns a hardware address string or null. Priority 0 asks the Wi-Fi connection first, then
     * falls back to the sysfs files for wlan0 and then eth0. Priority 1 reads the files for eth0
     * and then wlan0 first, then falls back to Wi-Fi.
     */
    public static String getDeviceId(Context context) {
        String id = null;
        WifiManager myWifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        boolean bGetIdOK = false;
        try
        {
            if(idPriority == 0)
            {
                WifiInfo ifo = myWifiManager.getConnectionInfo();
                // A network id of -1 means no configured network is connected, so the connection's
                // address is not used.
                if(ifo.getNetworkId() != -1)
                {
                    id = ifo.getMacAddress();
                    if(id.length()>0)
                    {
                        bGetIdOK = true;
                    }else
                    {
                        Log.w(TAG, "LicenseTypeTool:: Device id length = 0. Try to use the other way.");
                    }
                }else
                {
                    Log.w(TAG, "LicenseTypeTool:: Can not get network id. Try to use the other way.");
                }
                
                if(!bGetIdOK)
                {
                    String[] macPath={"/sys/class/net/wlan0/address",
                                           "/sys/class/net/eth0/address"};

                    File macFile = null;
                    boolean bExist = false;
                    // Stops at the first path that exists. If neither exists, macFile still points
                    // at the last path but bExist stays false.
                    for(int mi=0;mi<macPath.length;mi++)
                    {
                        macFile = new File(macPath[mi]);
                        if(macFile.exists())
                        {
                            bExist = true;
                            break;
                        }
                    }

                    if(bExist)
                    {
                        FileReader fr = new FileReader(macFile);
                        // Reads at most 17 characters, the length of six two-digit hex groups
                        // joined by five colons. A trailing newline in the file is left out, and
                        // any slots not filled keep the null character.
                        char[] mac = new char[17];
                        fr.read(mac, 0, 17);
                        id = new String(mac);
                        fr.close();
                        bGetIdOK = true;
                    }
                }
                
            }else if(idPriority == 1)
            {
                String[] macPath={"/sys/class/net/eth0/address",
                        "/sys/class/net/wlan0/address"};

                File macFile = null;
                boolean bExist = false;
                for(int mi=0;mi<macPath.length;mi++)
                {
                    macFile = new File(macPath[mi]);
                    if(macFile.exists())
                    {
                        bExist = true;
                        break;
                    }
                }

                if(bExist)
                {
                    FileReader fr = new FileReader(macFile);
                    char[] mac = new char[17];
                    fr.read(mac, 0, 17);
                    id = new String(mac);
                    fr.close();
                    bGetIdOK = true;
                }
                
                if(!bGetIdOK)
                {
                    WifiInfo ifo = myWifiManager.getConnectionInfo();
                    if(ifo.getNetworkId() != -1)
                    {
                        id = ifo.getMacAddress();
                        if(id.length()>0)
                        {
                            bGetIdOK = true;
                        }else
                        {
                            Log.w(TAG, "LicenseTypeTool:: Device id length = 0. Try to use the other way.");
                        }
                    }else
                    {
                        Log.w(TAG, "LicenseTypeTool:: Can not get network id. Try to use the other way.");
                    }
                }
            }
            
            // Forcing null here also turns an empty Wi-Fi address into null, so callers see a
            // single failure value.
            if(!bGetIdOK)
            {
                Log.e(TAG, "LicenseTypeTool:: Can not get device Id. Failed to register/deregister.");
                id = null;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "LicenseTypeTool:: " + e);
        }
        return id;
    }
    
    /**
     * Removes the primary license entries and the serial; the LicenseType2 entries and SN2 are
     * kept.
     */
    public static void removeLicenseRecord(Context context)
    {
        if(mySharePreference == null || editor == null) {
            mySharePreference = PreferenceManager.getDefaultSharedPreferences(context);
            editor = mySharePreference.edit();
        }
        
        editor.remove("LicenseType");
        editor.remove("LicenseType-LTA");
        editor.remove("SN");
        editor.commit();
    }

    /**
     * Starts a background thread and returns at once. The outcome reaches only the log and, on
     * rejection, the stored record.
     */
    public static void validateKeyOnServerThread(final Context context, final String productType) {
        Thread validateKeyThread = new Thread() {

            public void run() {
                // Placeholder sent when no account name looks like an email address; otherwise the
                // first matching account name is used.
                String szEmail="noemail@sender.example";
                Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                AccountManager mm = AccountManager.get(context);
                Account[] anAcc = mm.getAccounts();
                for (Account account : anAcc) {
                    if (emailPattern.matcher(account.name).matches()) {
                        szEmail = account.name;
                        break;
                    }
                }
                
                boolean valid = true;
                KeyClient kc = null;
                try {
                    String id=getDeviceId(context);
                    // Sends the saved serial, the chosen email and the current device id, which is
                    // null if no address could be read.
                    kc = new KeyClient(KeyClient.getDefaultKeyServerIP(), KeyClient.getDefaultKeyServerPort(), getSN(context), szEmail, id, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), productType);
                    int i;
                    int ret = 0;
                    if(kc.startConn() == 1);
                    {
                        // retry while the server answers with a timeout
                        for (i = 0; i < 3; i++) {
                            // Up to three attempts. A retry happens only when the result is 1 and
                            // the message starts with Timeout.
                            ret = kc.Register(false);
                            if (ret != 1 || kc.getMessage().startsWith("Timeout") == false) {
                                break;
                            }
                        }
                        // A result of 2 is treated as a rejection: the local license record is
                        // erased and the key is logged as invalid. Any other result, or an
                        // exception, leaves valid true.
                        if(ret==2) {
                            removeLicenseRecord(context);
                            valid = false;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error "+e);
                } finally {
                    // The client is closed whether or not registration completed.
                    if (kc!=null)
                        kc.close();
                    if (valid) {
                        Log.i(TAG,"LicenseTypeTool:: Key is valid.");
                    }else {
                        Log.w(TAG,"LicenseTypeTool:: Key is invalid.");
                    }
                }
                return;
            }
        };

        validateKeyThread.start();
    }
}
