/*
 * Chooses and sets up how screens are captured, then tears that setup down again. initCapMethod
 * first tries to start an add-on service. If that fails, it picks "sh" or "su" from the app's UID
 * and calls prepareFBServer. prepareFBServer applies per-model settings, then either reads the
 * framebuffer through FbJni or launches the native awscreencap and awaudiocap binaries from a
 * shell and probes them in server type 1. All state is static and shared across calls: the shell
 * choice, the read-first and force-server flags, the capture size, FPS and queue settings, and the
 * shell kept open in shScreencap. Settings must be made before prepareFBServer runs. The binaries
 * must already be executable, which installCapMethodForGingerbreadAbove arranges, before
 * startFBServer can launch them.
 */
package com.telverel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.telverel.wps.Global;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so a setting changed by one caller is seen by every later call in the
 * process.
 */
public class Tools {
    private static final String tag = "AWSENDER";
    /**
     * Shell process left open by startFBServer so the background capture commands stay attached to
     * it. It stays null until that method's permission test succeeds, and closeScreencapShell
     * sends it "exit".
     */
    static Process shScreencap;
    /**
     * Starts false, so SHELL_COMMAND is "su" when the class loads; initCapMethod later reassigns
     * both from the app's UID.
     */
    static boolean bSignPlatformKey = false;
    static String SHELL_COMMAND = bSignPlatformKey? "sh" : "su";
    //Prefer to read fb first.
    private static boolean bAlwaysReadFBFirst = false;  

    //Use the SurfaceFlinger based capture server instead of reading fb directly.
    private static boolean bForceToUseSF = false;

    /**
     * Resolution tiers, largest first, that setSFMaxResolution snaps a request down to. The
     * setters below can change them, and the snapping compares them in this order, so they should
     * stay descending.
     */
    public static int RES_VERYHIGH_VALUE    = 960;
    public static int RES_HIGH_VALUE        = 800;
    public static int RES_MEDIUM_VALUE      = 640;
    public static int RES_LOW_VALUE         = 480;

    /**
     * Size, frame rate and queue depth handed to awscreencap when prepareSFFBServer launches it.
     */
    private static int mSFMaxResolution     = RES_HIGH_VALUE;
    /**
     * The forward reference to DEF_SF_MAX_FPS and DEF_SF_QUEUE_SIZE works because both are
     * compile-time constants, so these fields start at 50 and 1.
     */
    private static int mSFMaxFPS            = Tools.DEF_SF_MAX_FPS;
    private static int mSFQueueSize         = Tools.DEF_SF_QUEUE_SIZE;
    /**
     * Appended to the awscreencap command line only on API 17 and above.
     */
    public static int mDisplayId            = 0;

    public static final int DEF_SF_MAX_FPS = 50;
    public static final int DEF_SF_QUEUE_SIZE = 1;
    
    /**
     * Returns whether a capture method is ready. The virtual path selects server type 3 and
     * reports success without any shell or permission work. The physical path succeeds immediately
     * if the add-on service starts; otherwise it picks the shell from the UID and returns
     * prepareFBServer's result.
     */
    public static boolean  initCapMethod(Context context, boolean isVirtualFB)
    {
        boolean bprepareOK = false;
        if(isVirtualFB==false) {// Start to init the physical frame buffer

            //I. Start AddOn service if possible
            if (runAddOn(context)) {
                bprepareOK = true;
            }else {
                //II. Check whether we are running as system app or as common app.
                //We use UID to decide which shell to use.
                //
                String appPackageName = context.getPackageName();
                PackageManager pkgMgr = context.getPackageManager();
                int appUid = 0;
                try {
                    ApplicationInfo info = pkgMgr.getApplicationInfo(appPackageName, 0);
                    appUid = info.uid;
                    Log.i(tag, "Tools:: app uid = " + appUid);
                    // UID 1000 is the Android system UID. Such an app can run a plain "sh" with
                    // enough rights, while any other UID needs "su" for root.
                    if (appUid == 1000) {
                        Log.d(tag, "Tools:: app is running as system.");
                        bSignPlatformKey = true;
                        SHELL_COMMAND = "sh";
                    } else {
                        Log.d(tag, "Tools:: app is running as common app. Need root.");
                        bSignPlatformKey = false;
                        SHELL_COMMAND = "su";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // When the lookup fails, bSignPlatformKey and SHELL_COMMAND keep their
                    // previous values and prepareFBServer still runs with them.
                    e.printStackTrace();
                }
                //III. Check phone models.
                bprepareOK = prepareFBServer(context);
            }
        }
        else { //This is for a virtual frame buffer;
            FbJni.setFbServerType(3);
            bprepareOK = true;
        }
        return bprepareOK;
    }

    /**
     * Native servers are stopped only when awscreencap appears in the process list. The add-on
     * stop is attempted in every case, and the result is always true.
     */
    public static boolean  releaseCapMethod(Context context)
    {
        if (isFBServerRunning(context)) {
            FbJni.stopFbServer();
            AudioJni.stopAudioServer();
            try{
                // Gives the native servers half a second to stop before the shell that launched
                // them is told to exit.
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                Log.e(tag, "Tools:: " + e);
            }                
            closeScreencapShell();
        }
        //Stop the AddOn service.
        stopAddOn(context);

        return true;
    }

    /**
     * Runs the chmods through an unprivileged "sh" on the files in the app's files directory. The
     * shell is not waited for, so the permissions may change after this method returns.
     */
    public static void  installCapMethodForGingerbreadAbove(Context context)
    {
        Log.v(tag, "installCapMethodForGingerbreadAbove()");
        //Check Api version
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        String cup_abi = Build.CPU_ABI;

        //On x86, API 10~13 is not supported.
        if (cup_abi.toLowerCase().contains("x86")) {
            // Non-x86 ABIs always continue. On x86, API 10 to 13 logs and returns without
            // changing permissions, while every other API level continues.
            if ((apiVersion >= 10) && (apiVersion <= 13)) {
                Log.e(tag, "Tools:: Not support 2.3.3~3.x on x86 arch system.");
                return;
            }
        }

        try {
            Process process = Runtime.getRuntime().exec("sh");
            OutputStream os = process.getOutputStream();

            writeCommand(os, "chmod 777 " + context.getFilesDir().getAbsolutePath() + "/awscreencap");

            // awaudiocap is made executable only on API 19 and above, matching the level at which
            // startFBServer launches it.
            if (apiVersion >= 19) {
                writeCommand(os, "chmod 777 " + context.getFilesDir().getAbsolutePath() + "/awaudiocap");
            }

            writeCommand(os, "chmod 777 " + context.getFilesDir().getAbsolutePath() + "/busybox");
            writeCommand(os, "chmod 777 " + context.getFilesDir().getAbsolutePath() + "/qwerty_awind.idc");
            // "exit" ends the shell once the queued chmods have run; IO failures are only logged.
            writeCommand(os, "exit");
            os.flush();
            os.close();
            
        } catch (IOException e) {
            Log.e(tag, e.getMessage());
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        }
    }

    public static void setResVeryHighValue(int value) {
        RES_VERYHIGH_VALUE = value;
    }

    public static void setResHighValue(int value) {
        RES_HIGH_VALUE = value;
    }

    public static void setResMediumValue(int value) {
        RES_MEDIUM_VALUE = value;
    }

    public static void setResLowValue(int value) {
        RES_LOW_VALUE = value;
    }

    /**
     * Snaps the request to the largest tier not above it, with the low tier as the floor. With the
     * default tiers, 720 gives 640, 1080 gives 960, 800 gives 800 and 100 gives 480. Returns the
     * stored value.
     */
    public static int setSFMaxResolution(int res) {
        if (res >= RES_VERYHIGH_VALUE) {
            mSFMaxResolution = RES_VERYHIGH_VALUE;
        } else if (res >= RES_HIGH_VALUE) {
            mSFMaxResolution = RES_HIGH_VALUE;
        } else if (res >= RES_MEDIUM_VALUE) {
            mSFMaxResolution = RES_MEDIUM_VALUE;
        } else {
            mSFMaxResolution = RES_LOW_VALUE;
        }

        return mSFMaxResolution;
    }
    
    /**
     * Stored without any range check; the value takes effect the next time prepareSFFBServer
     * launches the server.
     */
    public static int setSFMaxFPS(int maxFps ) {
        mSFMaxFPS = maxFps;
        return mSFMaxFPS;
    }

    public static int getSFMaxFPS() {
        return mSFMaxFPS;
    }
    
    /**
     * Also unchecked, and read only when the capture server is launched.
     */
    public static int setSFQueueSize(int queueSize) {
        mSFQueueSize = queueSize;
        return mSFQueueSize;
    }

    /**
     * Must be set before prepareFBServer runs, since configDevices and prepareFBServer read it
     * there. configDevices may still force it to true or false for some models.
     */
    public static void setAlwaysReadFBFirst(boolean value){
        bAlwaysReadFBFirst = value;
    }

    /**
     * Returns true if the framebuffer is already readable, or if the shell could be started and a
     * chmod 664 was sent. Returns false if the file is missing, the test shell exits non-zero, or
     * an exception is thrown.
     */
    static boolean TryToEnableScreen(Context context, String SHELL){
        Log.v(tag, "Tools:: TryToEnableScreen()");
        boolean bEnabled = false;
        try{
            File fb0 = new File(FbJni.FB_DEF_PATH);
            if (fb0.canRead()){
                bEnabled = true;
            }else{
                if (fb0.exists() == false){
                    bEnabled = false; 
                }
                else{
                    //If fb can't be read by all, change the file attribute.
                    Log.i(tag, "Tools:: Can't read/write fb0. Try to change the permission.");
                    Process process = Runtime.getRuntime().exec(SHELL);
                    OutputStream os = process.getOutputStream();
                    //Use the two separate processes, first process is used for test. Second is used for running command after granting su.
                    writeCommand(os, "exit");
                    os.flush();
                    os.close();
                    int suProcessRetval = process.waitFor();
                    if (suProcessRetval == 0) {
                        process = Runtime.getRuntime().exec(SHELL);
                        os = process.getOutputStream();                     
                        String cmd = "chmod 664 " + FbJni.FB_DEF_PATH;
                        Log.d(tag, cmd);
                        writeCommand(os, cmd);
                        os.flush();
                        writeCommand(os, "exit");
                        os.flush();
                        os.close();
                        //But the system needs time to recognize it.
                        int waiting = 0;
                        do{
                            if (fb0.canRead() == true){
                                break;
                            }
                            TimeUnit.MILLISECONDS.sleep(1000);
                            waiting ++;
                        } while(waiting < 30);  //Max 30s.                       

                        bEnabled = true;
                    }else{
                        bEnabled = false;
                    }
                }
            }
         }
        catch(Exception e)
        {
            Log.e(tag, "Tools:: ", e);
           
        }

        return bEnabled;
    }

    /**
     * Reports true only when the shell can be started, /dev/input/event0 becomes readable, and the
     * native multitouch open returns a non-negative value. Any exception, including an interrupted
     * sleep, gives false.
     */
    public static boolean IsMutiTouchDevice(Context context){
        boolean bIsMutiTouchDevice = false;
        try{
            //Test whether the shell can be started.
            Process process = Runtime.getRuntime().exec(SHELL_COMMAND);
            OutputStream os = process.getOutputStream();
            
            writeCommand(os, "exit");
            os.flush();
            os.close();
            int suProcessRetval = process.waitFor();
            if (suProcessRetval == 0) {
                File event0 = new File("/dev/input/event0");

                //If we can't start AddOn service, we change the permission through the shell.
                if(!runAddOn(context)) {
                    process = Runtime.getRuntime().exec(SHELL_COMMAND);
                    os = process.getOutputStream();                     
                    String cmd = "chmod 666 /dev/input/*";
                    Log.d(tag, cmd);
                    writeCommand(os, cmd);
                    os.flush();
                    writeCommand(os, "exit");
                    os.flush();
                    os.close();
                }
                
                // Waits up to 10 seconds, checking once a second, for event0 to become readable.
                // The first time it is readable, a single openMtEvent attempt decides the result
                // and the loop ends; cleanUp releases what that open acquired.
                for (int i = 0; i < 10 ; i++){
                    if (event0.canRead() == true){
                        if(InputUtilJni.openMtEvent() >= 0)
                        {
                            InputUtilJni.cleanUp();
                            bIsMutiTouchDevice = true;
                        }
                        break;
                    }
                    TimeUnit.MILLISECONDS.sleep(1000);
                }
            }     
        }catch(Exception e)
        {
            bIsMutiTouchDevice = false;
        }

        return bIsMutiTouchDevice; 
    }

    /**
     * Sends every command through one shell without waiting for it or reading its output. The
     * result is true once the commands are written, not once they have succeeded.
     */
    static boolean TryToEnableInput(Context context, String SHELL){
        Log.v(tag, "Tools:: TryToEnableInput()");
        Runtime runtime = Runtime.getRuntime();
        boolean bEnabled = false;
        
        try {
            Process process = runtime.exec(SHELL);
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            os.writeBytes("chmod 666 /dev/input/*\n");
            os.flush();
            
            os.writeBytes("chmod 777 /dev/uinput\n");
            os.flush();
            
            // Install qwerty_awind.idc if it's missing or empty.
            String idcfile = "/system/usr/idc/qwerty_awind.idc";
            File f = new File(idcfile);
            // The idc file is installed only when it is missing or empty. /system is remounted
            // read-write for the copy and chmod, then remounted read-only.
            if (!f.exists() || f.length() == 0) {
                os.writeBytes("mount -o remount,rw /system\n");
                os.flush();
                
                os.writeBytes("cat " + context.getFilesDir().getAbsolutePath() + "/qwerty_awind.idc" + " > " + idcfile + "\n");
                os.flush();            
    
                os.writeBytes("chmod 644 " + idcfile + "\n");
                
                os.writeBytes("mount -o remount,ro /system\n");
                os.flush();
            }            
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            
            bEnabled = true;
         }
        catch(Exception e)
        {
            Log.e(tag, "Tools:: ", e);
           
        }

        return bEnabled;
    }
    
    /**
     * Each command is terminated with a newline so the shell runs it as one line. Encoding
     * failures and IO failures propagate to the caller, which is why callers catch Exception.
     */
    static void writeCommand(OutputStream os, String command) throws Exception {
        String line = command + "\n";
        os.write(line.getBytes("ASCII"));
    }
    
    /**
     * Only checks whether an su binary exists in /system/bin or /system/xbin; it never runs it. As
     * a result, a true return does not mean root will be granted.
     */
    static boolean hasRootPermission()
    {
        boolean rooted = true;
        try
        {
            File su = new File("/system/bin/su");
            if(!su.exists()) {
                su = new File("/system/xbin/su");
                if(!su.exists()) {
                    rooted = false;
                }
            }

        }
        catch(Exception e)
        {
            Log.e(tag, "Tools:: hasRootPermission: Can't obtain root : "+e);
            rooted = false;
        }
        
        return rooted;
    }

    /**
     * For example, "ps" is found if /system/bin/ps or /system/xbin/ps exists. No other directory
     * is searched, and any exception is reported as not found.
     */
    static boolean hasExecutable(String exec)
    {
        boolean found = true;
        try
        {
            File file = new File("/system/bin/"+exec);
            if(!file.exists()) {
                file = new File("/system/xbin/"+exec);
                if(!file.exists()) {
                    found = false;
                }
            }
        }
        catch(Exception e)
        {
          return false;
        }
        return found;
    }    

    //check whether awscreencap is running.
    static boolean isFBServerRunning(Context context) {
        boolean bRunning = false;
        try
        {
              Process process = null;
              String line = "";
              String result = "";
              
              if(hasExecutable("ps")) {
                  process = Runtime.getRuntime().exec("ps");
              }
              else {
                  process = Runtime.getRuntime().exec(context.getFilesDir().getAbsolutePath() + "/busybox ps w");
              }
              
              InputStream inStream = process.getInputStream();
              InputStreamReader inStreamReader = new InputStreamReader(inStream);
              BufferedReader buffReader = new BufferedReader(inStreamReader);

              while ((line = buffReader.readLine()) != null) {
                  result += line;
                  if (result.indexOf("awscreencap") > 0) {
                      bRunning = true;
                      break;
                  }
              }

              inStreamReader.close();
              inStream.close();
        } catch (IOException e) {
            Log.e(tag, "Tools:: isFBServerRunning():"+e);
        }
        catch (Exception ex) {
            Log.e(tag, "Tools:: isFBServerRunning():"+ex);
        }

        Log.d(tag, "Tools:: " + "isFBServerRunning = " + bRunning);
        return bRunning;
    }

    /**
     * Uses the same two-shell pattern as TryToEnableScreen. The test shell must exit with 0 before
     * the second shell, kept in shScreencap, is started. True means the launch commands were
     * written, not that the server runs, so prepareSFFBServer polls afterwards.
     */
    static boolean startFBServer(Context context, int maxAllowedSize, int maxFPS, int queueSize, int priority, String SHELL) {

        boolean bStarted = false;
        Log.v(tag, "Tools:: startFBServer()");    
        
        try{

            Process process = Runtime.getRuntime().exec(SHELL);
            OutputStream os = process.getOutputStream();
            
            writeCommand(os, "exit");
            os.flush();
            os.close();
            int suProcessRetval = process.waitFor();
            if (suProcessRetval == 0) {
                // Use the two separate processes, first process is used for test. Second is used for running command after granting su.
                // The second shell is kept open in shScreencap.
                shScreencap = Runtime.getRuntime().exec(SHELL);
                os = shScreencap.getOutputStream();                 
                // With size 800, FPS 50, queue 1 and display 0 on API 17 or above, this builds
                // "<files dir>/awscreencap 800 800 50 1 0 &". The requested size is passed as both
                // dimensions.
                String cmd = context.getFilesDir().getAbsolutePath() + "/awscreencap " + maxAllowedSize + " " + maxAllowedSize + " " + maxFPS + " " + queueSize;
                if (Build.VERSION.SDK_INT >= 17) {
                    cmd += " " + Tools.mDisplayId; 
                }

                // The trailing "&" backgrounds the binary, so the write returns at once and the
                // shell can accept the audio command next.
                cmd += " &";
                Log.d(tag, cmd);
                writeCommand(os, cmd);

                //KK, 4.4 version support audio capture.
                if(Build.VERSION.SDK_INT >= 19) {
                    String audioCmd = context.getFilesDir().getAbsolutePath() + "/awaudiocap &";
                    Log.d(tag, audioCmd);
                    writeCommand(os, audioCmd);
                }
                // The stream is flushed but not closed, so shScreencap stays alive until
                // closeScreencapShell sends it "exit".
                os.flush();

                bStarted = true;
            }else{
                Log.w(tag, "Tools:: startFBServer(): suRet == "+suProcessRetval + " Not grant su.");
            }
        } catch (IOException e) {
                Log.e(tag, "Tools:: startFBServer():"+e);
        }
        catch (Exception ex) {
                Log.e(tag, "Tools:: startFBServer():" + ex);
        }

        return bStarted;
    }

    /**
     * Does nothing when startFBServer never opened the shell. Failures while writing "exit" are
     * logged and swallowed.
     */
    static void closeScreencapShell(){
        if (shScreencap != null){
            OutputStream os = shScreencap.getOutputStream();  
            try{
            writeCommand(os, "exit");
            os.flush();
            os.close();
            }catch(Exception e)
            {
                Log.e(tag, "Tools:: closeScreencapShell");
            }
        }
    }

    /**
     * For each binary, a plain killall is sent first, then a killall -KILL for anything still
     * running. When no system killall is found, the bundled busybox applet is used instead.
     */
    static void stopFBServer(Context context, String SHELL) {
        Log.v(tag, "Tools:: stopFBServer(): Force to kill old running server.");

        try{
            Process process = Runtime.getRuntime().exec(SHELL);
            OutputStream os = process.getOutputStream();

            if(hasExecutable("killall")) {
                writeCommand(os, "killall awscreencap");
                writeCommand(os, "killall awaudiocap");
                writeCommand(os, "killall -KILL awscreencap");
                writeCommand(os, "killall -KILL awaudiocap");
            }
            else {
                //Fall back to busybox killall.
                writeCommand(os, context.getFilesDir().getAbsolutePath() + "/busybox killall awscreencap");
                writeCommand(os, context.getFilesDir().getAbsolutePath() + "/busybox killall -KILL awscreencap");
                writeCommand(os, context.getFilesDir().getAbsolutePath() + "/busybox killall awaudiocap");
                writeCommand(os, context.getFilesDir().getAbsolutePath() + "/busybox killall -KILL awaudiocap");
            }

            writeCommand(os, "exit");
            os.flush();
            os.close();

        } catch (IOException e) { 
                Log.e(tag, "Tools:: stopFBServer()" + e);
        }
        catch (Exception ex) {
            Log.e(tag, "Tools:: stopFBServer()" + ex);
        }
        
    }
    
    /**
     * Only acts on API 10 and above, and only when awscreencap is listed by ps. The 400 ms pause
     * gives the killed processes time to exit before the caller continues.
     */
    public static void StopRunningFBServer(Context context)
    {
        if (android.os.Build.VERSION.SDK_INT >= 10) {
            if (isFBServerRunning(context)) {
                stopFBServer(context, Tools.SHELL_COMMAND);
                try{
                    TimeUnit.MILLISECONDS.sleep(400);
                } catch (Exception e) {
                    Log.e(tag, "MainApplication:: " + e);
                }                
            }
        }    
    }

    /**
     * Applies per-model overrides in order, so later checks win. A model matching both the "wm"
     * rule and the "galaxy nexus" rule ends with read-first off and the server forced. The mi-one
     * plus rule is skipped when read-first was already set by the caller. The chosen framebuffer
     * path is handed to the native layer last.
     */
    static void configDevices(){

        int apiVersion = android.os.Build.VERSION.SDK_INT;
        
        if (Build.MODEL.toLowerCase().contains("hi3716") || Build.MODEL.toLowerCase().contains("godbox") || Build.HARDWARE.toLowerCase().contains("godbox")) {
            FbJni.FB_DEF_PATH = "/dev/graphics/fb2";
        }

        if (!bAlwaysReadFBFirst && Build.MODEL.toLowerCase().contains("mi-one plus"))  {
            bForceToUseSF = true;
        }

        if (Build.MODEL.toLowerCase().startsWith("wm") && Build.BRAND.equalsIgnoreCase("wondermedia")) {
        	bAlwaysReadFBFirst = true;
        }

        if (Build.MODEL.toLowerCase().contains("galaxy nexus") && apiVersion >= 14) {
            bAlwaysReadFBFirst = false;
            bForceToUseSF = true;
            FbJni.setFbServerType(1);
        }

        FbJni.setFbPath(FbJni.FB_DEF_PATH);
    }

    /**
     * Returns whether any capture path initialised. System-signed apps start in server type 0 and
     * fall between direct reads and the capture server according to the flags. Other apps first
     * try to make the framebuffer readable through SHELL_COMMAND. Every route that tries the
     * server falls back to a direct read in type 0 if the server cannot be reached.
     */
    static boolean prepareFBServer(Context context){
        boolean bIsScreenCapOK = false;
        int apiVersion = android.os.Build.VERSION.SDK_INT;

        configDevices();

        if(bSignPlatformKey) { // For the apk running as system app
            Log.i(tag, "Tools:: prepareFBServer This is an apk for signing platform key to enable SF server using on 2.3.3 or later.");
            FbJni.setFbServerType(0); // Default to FB0

            // On API 14 and above the server is forced unless read-first was requested, so the
            // direct-read-first branch below is mainly taken on older levels or with read-first
            // set.
            if (!bAlwaysReadFBFirst && (apiVersion >= 14)) {
                bForceToUseSF = true;
            }

            if (bForceToUseSF && bAlwaysReadFBFirst == false) {
                Log.w(tag, "Tools:: Force to use FB_SERVER_SF for gingerbread or above.");
                bIsScreenCapOK = prepareSFFBServer(context);
                if (bIsScreenCapOK == false) {
                    Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
                    FbJni.setFbServerType(0);
                    if (FbJni.initFb() >= 0) {
                        bIsScreenCapOK = true;
                        Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
                    }
                }
            } else {
                //First to check FB0.
                if (FbJni.initFb() >= 0) {
                    bIsScreenCapOK = true;
                    Log.i(tag, "Tools:: Use FB_SERVER_FB0.");                    
                } else {
                    Log.w(tag, "Tools:: Failed in initFb() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
                    bIsScreenCapOK = prepareSFFBServer(context);
                    if (bIsScreenCapOK == false) {
                        Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
                        FbJni.setFbServerType(0);
                        if (FbJni.initFb() >= 0) {
                            bIsScreenCapOK = true;
                            Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
                        }
                    }
                }
            }

            // Input devices are opened up only when capture is ready and remote control is
            // enabled; the one-second pause gives the permission changes time to apply.
            if (bIsScreenCapOK && Global.bEnableRemoteControl) {
                TryToEnableInput(context, "sh"); // Open up /dev/input/* permissions
                try{
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(tag, "Tools:: " + e);
                }                
            }
        }  else { //For the self or unknown signed apk
            Log.i(tag, "Tools:: prepareFBServer This is a self-signed apk.");
            // bIsScreenCapOK is still false here, so this block always runs for apps that are not
            // system-signed.
            if (bIsScreenCapOK == false) {
                // Try to make fb readable first, otherwise fall back to the SF server.
                if(TryToEnableScreen(context, Tools.SHELL_COMMAND)){
                    FbJni.setFbServerType(0); // Default to FB0
                    if (bAlwaysReadFBFirst == false && (apiVersion >= 14)) {
                         bForceToUseSF = true;
                    }

                    if (bForceToUseSF == true) {
                        Log.w(tag, "Tools:: Force to use FB_SERVER_SF for gingerbread or above.");
                        bIsScreenCapOK = prepareSFFBServer(context);
                        if (bIsScreenCapOK == false) {
                            Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
                            FbJni.setFbServerType(0);
                            if (FbJni.initFb() >= 0) {
                                bIsScreenCapOK = true;
                                Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
                            }
                        }
                    } else {
                        if (FbJni.initFb() >= 0) {
                            bIsScreenCapOK = true;
                            Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
                        } else {
                            Log.w(tag, "Tools:: Failed in initFb() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above.");
                            bIsScreenCapOK = prepareSFFBServer(context);
                            if (bIsScreenCapOK == false) {
                                Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
                                FbJni.setFbServerType(0);
                                if (FbJni.initFb() >= 0) {
                                    bIsScreenCapOK = true;
                                    Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
                                }
                            }
                        }
                    }

                }else{
                    // When the framebuffer could not be made readable, only the capture server is
                    // tried. There is no direct-read fallback, and below API 10 the result stays
                    // false.
                    if(apiVersion >= 10){
                        Log.w(tag, "Tools:: Failed to Enable Screen. We need to use FB_SERVER_SF for gingerbread or above.");
                        bIsScreenCapOK = prepareSFFBServer(context);
                    }
                }
            }

            if (bIsScreenCapOK && Global.bEnableRemoteControl) {
                // The "su" shell is used here because this branch is for apps not running as
                // system.
                TryToEnableInput(context, "su"); // Open up /dev/input/* permissions
                try{
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(tag, "Tools:: " + e);
                }                
            }
        }

        return bIsScreenCapOK;
    }

    /**
     * Probes the capture server and releases the probe connection on success, leaving the server
     * type set to 1. If awscreencap is not yet running, it is launched and ps is checked up to 5
     * times at 500 ms intervals. For example, if the server appears on the third check, two waits
     * pass before the connect loop. If it never appears, the result is false.
     */
    static boolean prepareSFFBServer(Context context) {
        boolean bIsScreenCapOK = false;
    
        if(bIsScreenCapOK == false){
            // Releases any connection left by an earlier direct framebuffer init before the server
            // type is switched.
            FbJni.cleanUpFb(); //Clean up old fb method
            Log.v(tag, "Tools:: prepareSFFBServer");
            if (android.os.Build.VERSION.SDK_INT >= 10) {
                if (isFBServerRunning(context) == false) {
                    // The 19 passed here is accepted by startFBServer but does not appear in the
                    // command line it builds.
                    bIsScreenCapOK = startFBServer(context, mSFMaxResolution, mSFMaxFPS, mSFQueueSize, 19, Tools.SHELL_COMMAND);
                    if (bIsScreenCapOK == true) {
                        // Wait until the FB server is ready
                        int i = 0;
                        while(i < 5) {
                            if (isFBServerRunning(context) == false) {
                                try {
                                    TimeUnit.MILLISECONDS.sleep(500);
                                    Log.w(tag, "Tools:: FB server is not running...waiting...");
                                    bIsScreenCapOK = false;
                                } catch (InterruptedException e) {
                                }
                            } else {
                                try{
                                    FbJni.setFbServerType(1);
                                    // Up to 50 connection attempts. A return of -1 waits 100 ms
                                    // and retries, -4 stops at once, and other negative values
                                    // retry immediately. When all attempts fail, up to about 5
                                    // seconds are spent in the -1 waits.
                                    for (int k = 0; k < 50; k++) { // Try to connect to server_sf up to 50 times.
                                        int ret = FbJni.initFb();
                                        if (ret >= 0) {
                                            Log.i(tag, "Tools:: Use FB_SERVER_SF.");
                                            bIsScreenCapOK = true;
                                            // The successful connection was only a probe and is
                                            // released here; a later initFb reconnects.
                                            FbJni.cleanUpFb();
                                            break;
                                        }else if(ret == -1) {
                                            bIsScreenCapOK = false;
                                            Log.i(tag, "Tools:: Can not connect to SERVER_SF. Try again later.");
                                            TimeUnit.MILLISECONDS.sleep(100);
                                        } else if (ret == -4) {
                                            Log.w(tag, "Tools:: Failed to use FB_SERVER_SF.");
                                            bIsScreenCapOK = false;
                                            break;
                                        }
                                    }

                                    // On failure, both the native server and the shell-launched
                                    // processes are stopped, so the next attempt starts clean. The
                                    // kill always uses "su" here, not SHELL_COMMAND.
                                    if (bIsScreenCapOK == false) {
                                        FbJni.stopFbServer();
                                        stopFBServer(context, "su");
                                    }
                                } catch (InterruptedException e) {
                                    break;
                                } 
                                
                                break;
                            }

                            i++;
                        }
                    }
                } else {
                    // The server is already running, so this skips the launch and goes straight to
                    // the same 50-attempt connection loop.
                    try{
                        FbJni.setFbServerType(1);

                        for (int k = 0; k < 50; k++) { // Try to connect to server_sf up to 50 times.
                            int ret = FbJni.initFb();
                            if (ret >= 0) {
                                Log.i(tag, "Tools:: Use FB_SERVER_SF.");
                                bIsScreenCapOK = true;
                                FbJni.cleanUpFb();
                                break;
                            }else if(ret == -1) {
                                bIsScreenCapOK = false;
                                Log.i(tag, "Tools:: Can not connect to SERVER_SF. Try again later.");
                                TimeUnit.MILLISECONDS.sleep(100);
                            } else if (ret == -4) {
                                Log.w(tag, "Tools:: Failed to use FB_SERVER_SF.");
                                bIsScreenCapOK = false;
                                break;
                            }
                        }

                        if (bIsScreenCapOK == false) {
                            FbJni.stopFbServer();
                            stopFBServer(context, "su");
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }else {
                bIsScreenCapOK = false;
                Log.w(tag, "Tools:: Can't Enable Screen.");
            }
        }

        return bIsScreenCapOK;
    }

    /**
     * Sizes the buffer from available() and fills it with one read before writing it to
     * destFilename. Any failure is logged, and a partly written file may remain.
     */
    private static void copyBinary(Context context, int rawResourceId, String destFilename) 
    {
        Log.v(tag, "copyBinary()");
        InputStream ins = null;  

        try{
            byte[] buffer = null;  
            ins = context.getResources().openRawResource(rawResourceId);  
            int size = ins.available();  

            buffer =new byte[size];
            ins.read(buffer);  
            ins.close();  

            FileOutputStream fos =  new FileOutputStream(destFilename);  
            fos.write(buffer);  
            fos.close();  
        }catch(Exception e) {
            Log.e(tag, e.getMessage());            
        }
   }
  
    /**
     * Starts the add-on service only on API 10 and above and only when the signature hash equals a
     * fixed constant. A non-null result from startService means the component was found. After a
     * 100 ms pause, capture switches to server type 1 and the event injector is turned off.
     */
    private static boolean runAddOn(Context context) {
        Log.v(tag, "Tools:: runAddOn()");

        int hashCode = getCertHashCode(context);
        //The signature of com.android.settings tells whether the device is AOSP.
        if ((android.os.Build.VERSION.SDK_INT >= 10) && (hashCode == -1263674583)) {
            Log.i(tag, "Tools:: The device is AOSP.");
            Intent it = new Intent();
            it.setClassName("com.telverel.mirroropaddon", "com.telverel.mirroropaddon.MirrorOpAddOnService");

            if (context.startService(it) != null) {
                // Give the service a moment to start.
                Log.i(tag, "Tools:: Found AddOn service and started.");
                try{
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } 
                FbJni.setFbServerType(1);
                Global.bUseEventInjector = false;
                return true;
            } else {
                Log.d(tag, "Tools:: Can not find AddOn service.");
            }
        }

        return false;
    }

    /**
     * Uses the same API and signature gate as runAddOn, and returns stopService's result; false
     * when the gate does not pass.
     */
    private static boolean stopAddOn(Context context) {
        Log.v(tag, "Tools:: stopAddOn()");
        boolean ret = false;

        int hashCode = getCertHashCode(context);
        //The signature of com.android.settings tells whether the device is AOSP.
        if ((android.os.Build.VERSION.SDK_INT >= 10) && (hashCode == -1263674583)) {
            Log.i(tag, "Tools:: The device is AOSP.");
            Intent it = new Intent();
            it.setClassName("com.telverel.mirroropaddon", "com.telverel.mirroropaddon.MirrorOpAddOnService");
            ret = context.stopService(it);
        }

        return ret;
    }

    /**
     * Returns the hash of the first signature of the settings package, or 0 when that package is
     * not found. A return of 0 never matches the fixed constant in runAddOn and stopAddOn.
     */
    public static int getCertHashCode(Context context) {
        Log.v(tag, "Tools:: getCertHashCode()");
        // Hash code of the first signature of com.android.settings.
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            final int flag = PackageManager.GET_SIGNATURES;
            packageInfo = pm.getPackageInfo("com.android.settings", flag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return 0;
        }
        int nSigCode = packageInfo.signatures[0].hashCode();

        return nSigCode;
    }
}
