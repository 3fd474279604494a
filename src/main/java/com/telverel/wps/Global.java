/*
 * Holds process-wide settings and shared objects as static fields, so any class in the package
 * reads and changes the same values without passing them around. By default, remote control, audio
 * projection, native audio capture and dirty-rectangle scanning are on, while the H.264,
 * MediaCodec, Kitkat, Am264 and camera JPEG options are off.
 */
package com.telverel.wps;

import com.telverel.util.Benchmark;

public class Global
{
    /**
     * This is the only constant here. IBClientAdaptor passes it as the Log tag, so its messages
     * can be filtered together.
     */
    public static final String    szLogTag = "AWSENDER"; 
    public static DLCapPool       dlcapPool = new DLCapPool();
    public static boolean         bGetFrameDirectly = false;
    public static boolean         m_bAutoDisableGetJpegDirectly = false;
    public static boolean         bEnableScanDirtyRect = true;
    public static boolean         bAudioProjection = true;
    public static boolean         bUseNativeAudioCap = true; // by default, use native audio capturing 

    public static int             nQuality = 85;
    public static int				nResolution = 640;
    public static boolean         bEnableRemoteControl = true;
    public static boolean         bUseEventInjector = false;
    
    //for debugging
    public static Benchmark       screenBenchmark = new Benchmark();
    
    //allow user to choose or not h264 streaming 
    public static boolean         bUseH264 = false;
    public static boolean         bUseMediaCodec = false;
    public static boolean         bUseKitkat264=false;
    public static int   		  KitkatWidth = 1280;
    public static int 			  KitkatHeight = 720;
    public static int            KitkatBitRate = 4000000; 
    public static boolean         bUseAm264=false;
    public static int             Am264Width = 640;
    public static int             Am264Height = 480;
    public static  boolean		  bUseAmAudio = false;
    public static boolean		  bUseCameraJpegCap = false;
}
