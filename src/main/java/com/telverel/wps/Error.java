/*
 * Defines the package's numeric error codes and a table that pairs each reportable code with a
 * message format. Codes are negative and grouped in blocks. Each block has a *_ERROR_START base,
 * and its codes count down from that base one at a time; for example, CMD_TIMEOUT is
 * CMD_ERROR_START minus 1, which is -6528101. ERROR_STRING_TABLE holds one ErrorStringEntry for
 * every code except the START bases and JAVA_EXCEPTION. Each message's %s placeholders are filled
 * in order from the arguments that go with the error.
 */
package com.telverel.wps;

/**
 * Holds only static members, so the codes and the table are used through the class name and never
 * through an instance.
 */
public class Error
{
    /**
     * Lies outside every grouped range below, so it can't collide with a component code, and it
     * has no text in ERROR_STRING_TABLE.
     */
    public static final int JAVA_EXCEPTION              = (-6526000);    

    // Communication error (-6527000 ~ -6527999)
    public static final int COMM_ERROR_START            = (-6527000);    
    /**
     * The communication block uses only its first seven values out of a thousand-wide range, so
     * new communication codes have plenty of room before -6527999.
     */
    public static final int COMM_CREATE_OBJECT          = (-6527001);    
    public static final int COMM_REENTRY                = (-6527002);    
    /**
     * The message substitutes the requested size. For example, an argument of 4096 produces "Out
     * of memory! Failed to allocate 4096 bytes memory."
     */
    public static final int COMM_OUT_OF_MEM             = (-6527003);    
    public static final int COMM_INIT_OBJECT            = (-6527004);    
    public static final int COMM_PROTO_TOO_OLD          = (-6527005);    
    public static final int COMM_INVALID_LICENSE        = (-6527006);
    /**
     * Its message has no %s, so it needs no arguments, unlike the other communication codes before
     * it.
     */
    public static final int COMM_INVALID_RECEIVER       = (-6527007);

    // Pipe-Base (PB) error (-6528000 ~ -6528099)
    public static final int PB_ERROR_START              = (-6528000);
    /**
     * The message has two placeholders, filled with the IP first and the port second, so the
     * arguments must be passed in that order.
     */
    public static final int PB_NO_CONNECTION            = (-6528001);
    public static final int PB_GRACE_CLOSED             = (-6528002);
    /**
     * No constant uses -6528003, so PB codes are not contiguous, and a new code can't assume that
     * the next free value is START minus the count of existing codes.
     */
    public static final int PB_EMPTY_PORTNO_VEC         = (-6528004);
    public static final int PB_NET_THREAD_BUSY          = (-6528005);
    public static final int PB_CONN_HANDSHAKE           = (-6528006);

    // CMD Interface (-6528100 ~ -6528199)
    public static final int CMD_ERROR_START             = (-6528100);
    /**
     * This takes two placeholders, the command name and then the timeout in seconds. For example,
     * "Login" and 10 yield "Login command failed to receive response packet within 10 seconds."
     */
    public static final int CMD_TIMEOUT                 = (-6528101);
    public static final int CMD_ROLL_TIMEOUT            = (-6528102);
    public static final int CMD_GET_VIDEO_POS           = (-6528103);
    /**
     * Its value lies between CMD_GET_VIDEO_POS and CMD_GET_VIDEO_DUR, but the table lists it after
     * CMD_GET_VIDEO_DUR, so a code's position in the table says nothing about its value. Its %s
     * receives the port range that was tried.
     */
    public static final int CMD_NO_SOCK_INIT            = (-6528104);
    public static final int CMD_GET_VIDEO_DUR           = (-6528105);

    // Image Broadcasting (-6528200 ~ -6528299)
    public static final int IB_ERROR_START              = (-6528200);
    public static final int IB_OPEN_SCR_CAP             = (-6528201);
    public static final int IB_START_SCR_CAP            = (-6528202);
    public static final int IB_EXHAUSTED_SEND           = (-6528203);
    /**
     * The value -6528204 is unassigned in the image broadcasting block.
     */
    public static final int IB_CANT_LOAD_JPG            = (-6528205);
    public static final int IB_OPEN_JPGRD               = (-6528206);

    // WPS Client (-6528300 ~ -6528399)
    public static final int WPS_ERROR_START             = (-6528300);
    /**
     * The message takes the user name and then the password, but only the user name appears in the
     * formatted text.
     */
    public static final int WPS_LOGIN_REJECTED          = (-6528301);
    public static final int WPS_DEVICE_OCCUPIED         = (-6528302);
    public static final int WPS_STOP_PLAY_IMAGE         = (-6528303);
    public static final int WPS_PLAY_VIDEO              = (-6528304);
    public static final int WPS_NO_VPORT_FOUND          = (-6528305);
    public static final int WPS_DISCONNECTED            = (-6528306);
    public static final int WPS_STOP_VIDEO              = (-6528307);
    public static final int WPS_PAUSE_VIDEO             = (-6528308);
    public static final int WPS_SET_VIDEO_VOL           = (-6528309);
    public static final int WPS_SEEK_VIDEO              = (-6528310);
    /**
     * No constants use -6528311 or -6528312, so the WPS block jumps from SEEK_VIDEO to
     * OPEN_VIDEO_FILE. Its %s receives the file that could not be opened.
     */
    public static final int WPS_OPEN_VIDEO_FILE         = (-6528313);
    public static final int WPS_VFILE_HEADER            = (-6528314);
    public static final int WPS_CONVERT_VOFFSET         = (-6528315);
    public static final int WPS_CONFERENCE_MODE         = (-6528316);
    /**
     * The %s receives the kind of party that is already logged in, completing "There is already a
     * ... logged in."
     */
    public static final int WPS_ALREADY_LOGIN           = (-6528317);
    public static final int WPS_HIDE_SCREEN             = (-6528318);
    public static final int WPS_BACKUP_ACCEL            = (-6528319);
    public static final int WPS_SET_DISPLAY             = (-6528320);
    /**
     * This takes two placeholders, the setting's name first and then its value.
     */
    public static final int WPS_CHANGE_VALUE            = (-6528321);
    /**
     * The message wraps the file name in escaped double quotes, so the argument should be the bare
     * name.
     */
    public static final int WPS_CREATE_LOG_FILE         = (-6528322);
    public static final int WPS_PLAY_VIDEO_BUSY         = (-6528323);
    public static final int WPS_CANT_ENCODE_JPG         = (-6528324);
    public static final int WPS_DEV_CANT_DECODE_JPG     = (-6528325);
    public static final int WPS_FILE_NOT_EXIST          = (-6528326);
    
    //VSS (Video Streaming Server) (-6528400 ~ -6528499)
    public static final int VSS_ERROR_START            = (-6528400);
    public static final int VSS_Z2TV_NOT_INSTALL       = (-6528401);
    public static final int VSS_NO_START_FUNC          = (-6528402);
    public static final int VSS_NO_STOP_FUNC           = (-6528403);
    /**
     * The value -6528404 is unassigned, so the STARTEX codes follow a gap.
     */
    public static final int VSS_NO_STARTEX_FUNC        = (-6528405);
    public static final int VSS_STARTEX                = (-6528406);
    
    // VFS (-6528500 ~ -6528599)
    public static final int VFS_ERROR_START         = (-6528500);
    /**
     * Its %s receives the port at which initialisation failed.
     */
    public static final int VFS_PWSINIT             = (-6528501);
    public static final int VFS_SHUTDOWN            = (-6528502);
    public static final int VFS_REGISTER            = (-6528503);
    public static final int VFS_DEREGISTER          = (-6528504);
    public static final int VFS_SVR_NOT_RUNNING     = (-6528505);
    public static final int VFS_MULTI_INSTANCE      = (-6528506);
    
    // PWST (-6528600 ~ -6528699)
    public static final int PWST_ERROR_START        = (-6528600);
    public static final int PWST_REGISTER           = (-6528601);
    public static final int PWST_DEREGISTER         = (-6528602);
    public static final int PWST_NOT_ENABLED        = (-6528603);
    public static final int PWST_LIB_NOT_FOUND      = (-6528604);
    
    // DVDPlayer (-6528700 ~ -6528799)
    public static final int DVD_ERROR_START        = (-6528700);
    public static final int DVD_INVALID_PARAM      = (-6528701);
    public static final int DVD_NO_NEXT_VOB        = (-6528702);
    public static final int DVD_PARSING_ERROR      = (-6528703);
    
    // DirectJpeg (-6528800 ~ -6528899)
    public static final int PHOTO_ERROR_START      = (-6528800);
    public static final int PHOTO_CANT_DECODE      = (-6528801);
    

    /**
     * Entries follow block order, but within a block they don't always follow numeric order. A
     * code added above gets message text only if a matching entry is added here. Placeholder
     * counts differ from code to code: none, one, or two (as in PB_NO_CONNECTION, CMD_TIMEOUT and
     * WPS_CHANGE_VALUE). The field is public, static and not final, so every reader shares this
     * one array. Java allows the trailing comma after the last entry.
     */
    public static ErrorStringEntry[] ERROR_STRING_TABLE = new ErrorStringEntry[] 
    {
        // Communication error (-6527000 ~ -6527999)
        new ErrorStringEntry(COMM_CREATE_OBJECT, "Failed to create object: %s"),
        new ErrorStringEntry(COMM_REENTRY, "Function reentry is not allowed: %s"),
        new ErrorStringEntry(COMM_OUT_OF_MEM, "Out of memory! Failed to allocate %s bytes memory."),
        new ErrorStringEntry(COMM_INIT_OBJECT, "Failed to init object: %s"),
        new ErrorStringEntry(COMM_PROTO_TOO_OLD, "Receiver version is too old to support this operation: %s"),
        new ErrorStringEntry(COMM_INVALID_LICENSE, "Invalid license key: %s."),
        new ErrorStringEntry(COMM_INVALID_RECEIVER, "The receiver is not allowed for login by this sender."),
        
        // Pipe-Base (PB) error (-6528000 ~ -6528099)
        new ErrorStringEntry(PB_NO_CONNECTION, "No TCP connection could be built to IP:%s Port:%s"),
        new ErrorStringEntry(PB_GRACE_CLOSED, "The connection has been gracefully closed."),
        new ErrorStringEntry(PB_EMPTY_PORTNO_VEC, "It's invliad to specify empty port number vector (vecPort) to OpenConnect()."),
        new ErrorStringEntry(PB_NET_THREAD_BUSY, "Previous network thread is still busy at closing itself, please wait a moment then retry."),
        new ErrorStringEntry(PB_CONN_HANDSHAKE, "It's OK to build connection, but server handshake was fail. This problem is probably caused by anti-virus or firewall software"),
        
        // CMD Interface (-6528100 ~ -6528199)
        new ErrorStringEntry(CMD_TIMEOUT, "%s command failed to receive response packet within %s seconds."),
        new ErrorStringEntry(CMD_ROLL_TIMEOUT, "Device ROLL aliveness message timeout."),
        new ErrorStringEntry(CMD_GET_VIDEO_POS, "Device returned fail on getting video position."),
        new ErrorStringEntry(CMD_GET_VIDEO_DUR, "Device returned fail on getting video duration."),
        new ErrorStringEntry(CMD_NO_SOCK_INIT, "Can't init any UDP broadcast socket between this port range: %s"),

        // Image Broadcasting (-6528200 ~ -6528299)
        new ErrorStringEntry(IB_OPEN_SCR_CAP, "Failed to open screen capture engine: %s"),
        new ErrorStringEntry(IB_START_SCR_CAP, "Failed to start screen capture engine."),
        new ErrorStringEntry(IB_EXHAUSTED_SEND, "Already tried to send image block several times, but still failed."),
        new ErrorStringEntry(IB_CANT_LOAD_JPG, "Failed to load JPEG encoder library."),
        new ErrorStringEntry(IB_OPEN_JPGRD, "Failed to open jpeg file engine: %s"),

        // WPS Client (-6528300 ~ -6528399)
        new ErrorStringEntry(WPS_LOGIN_REJECTED, "Login rejected. User name = %s"),
        new ErrorStringEntry(WPS_DEVICE_OCCUPIED, "Unable to start play image due to device is occupied."),
        new ErrorStringEntry(WPS_STOP_PLAY_IMAGE, "Device returned fail on stopping play image."),
        new ErrorStringEntry(WPS_PLAY_VIDEO, "Device returned fail on playing video stream."),
        new ErrorStringEntry(WPS_NO_VPORT_FOUND, "No available inbound port could be found for video."),
        new ErrorStringEntry(WPS_DISCONNECTED, "WPSClient is disconnected."),
        new ErrorStringEntry(WPS_STOP_VIDEO, "Device returned fail on stopping video stream."),
        new ErrorStringEntry(WPS_PAUSE_VIDEO, "Device returned fail on pausing video stream."),
        new ErrorStringEntry(WPS_SET_VIDEO_VOL, "Device returned fail on setting video volume."),
        new ErrorStringEntry(WPS_SEEK_VIDEO, "Device returned fail on seeking video stream."),
        new ErrorStringEntry(WPS_OPEN_VIDEO_FILE, "Can't open video file: %s"),
        new ErrorStringEntry(WPS_VFILE_HEADER, "Unsupported video file format."),
        new ErrorStringEntry(WPS_CONVERT_VOFFSET, "Internal error - Failed to convert video offset: %s"),
        new ErrorStringEntry(WPS_CONFERENCE_MODE, "The projector is in the conference mode. Only the conference admin can assign someone to project."),
        new ErrorStringEntry(WPS_ALREADY_LOGIN, "There is already a %s logged in."),
        new ErrorStringEntry(WPS_HIDE_SCREEN, "Device returned fail on hiding screen."),
        new ErrorStringEntry(WPS_BACKUP_ACCEL, "Internal error - BackupAccel() failed."),
        new ErrorStringEntry(WPS_SET_DISPLAY, "Failed to change Windows display setting for better projection performance: %s."),
        new ErrorStringEntry(WPS_CHANGE_VALUE, "Device returned fail on changing value -> name:%s, value:%s"),
        new ErrorStringEntry(WPS_CREATE_LOG_FILE, "Failed to create log file \"%s\""),
        new ErrorStringEntry(WPS_PLAY_VIDEO_BUSY, "Device is busy. Can't play video at this moment."),
        new ErrorStringEntry(WPS_CANT_ENCODE_JPG, "This program does not have JPEG encoder for device JPEG image requirement."),
        new ErrorStringEntry(WPS_DEV_CANT_DECODE_JPG, "The receiver does not have JPEG decoder."),
        new ErrorStringEntry(WPS_FILE_NOT_EXIST, "File does not exist: %s"),
        
        // VSS (Video Streaming Server) (-6528400 ~ -6528499)
        new ErrorStringEntry(VSS_Z2TV_NOT_INSTALL, "Unable to proceed this operation due to Z2TV component is not installed."),
        new ErrorStringEntry(VSS_NO_START_FUNC, "Internal error - no start function."),
        new ErrorStringEntry(VSS_NO_STOP_FUNC, "Internal error - no stop function."),
        new ErrorStringEntry(VSS_NO_STARTEX_FUNC, "Your Z2TV version is too old to run this function. Please upgrade it!"),
        new ErrorStringEntry(VSS_STARTEX, "Internal error - can't start Z2TV."),
        
        // VFS (-6528500 ~ -6528599)
        new ErrorStringEntry(VFS_PWSINIT, "PWSInit() failed at port: %s"),
        new ErrorStringEntry(VFS_SHUTDOWN, "PWSShutdown() failed."),
        new ErrorStringEntry(VFS_REGISTER, "PWSRegister() failed to register file: %s"),
        new ErrorStringEntry(VFS_DEREGISTER, "PWSDeregister() failed to unregister file: %s"),
        new ErrorStringEntry(VFS_SVR_NOT_RUNNING, "Video streaming server is not running."),
        new ErrorStringEntry(VFS_MULTI_INSTANCE, "Video streaming server can not have multiple instances"),
        

        // PWST (-6528600 ~ -6528699)
        new ErrorStringEntry(PWST_REGISTER, "PWSTRegister() failed."),
        new ErrorStringEntry(PWST_DEREGISTER, "PWSTDeregister failed."),
        new ErrorStringEntry(PWST_NOT_ENABLED, "PWST not enabled."),
        new ErrorStringEntry(PWST_LIB_NOT_FOUND, "PWST dll functions loading failure."),
        
        // DVDPlayer (-6528700 ~ -6528799)
        new ErrorStringEntry(DVD_INVALID_PARAM, "DVDPlayer: invalid audioID or subtitleID"),
        new ErrorStringEntry(DVD_NO_NEXT_VOB, "DVDPlayer: no next VOB file"),
        new ErrorStringEntry(DVD_PARSING_ERROR, "DVDPlayer: can not find IFO or VOB files"),
        
        // DirectJpeg (-6528800 ~ -6528899)
        new ErrorStringEntry(PHOTO_CANT_DECODE, "Can't decode the file."),
    };
}
