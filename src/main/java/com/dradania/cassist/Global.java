/*
 * Holds app-wide static state: log tags, the preference name, folder paths under external storage,
 * the shared receiver database handles, and the last message-box answer. It also has helpers that
 * clear a folder's files, show alert dialogs on the UI thread when called from any thread, and
 * write a bitmap or raw bytes to a file. The dialog helpers need a Context that is an Activity,
 * and MessageAndFinish needs a MainActivity.
 */
package com.dradania.cassist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.casio.cassist.R;

public class Global {
    public static final String szLogTag = "AWSENDER";
    public static final String performanceTag = "PERFORMANCE";
    public static final String PREF_NAME = "WiFiDoc-Pref";

    /**
     * 300000 ms is five minutes.
     */
    public static final int TIME_REMINDER_IN_MS = 300000;

    public static String VERSION_CODE = "";
    public static boolean delFileDone = false;

    /**
     * These paths are computed once, when the class loads.
     */
    public static String AWINDFolder = Environment.getExternalStorageDirectory() + "/MirrorOp/";
    public static String AWINDWiFiDocFolder = AWINDFolder + "Presenter/";
    public static String OfficeThumbFolder = AWINDWiFiDocFolder + "thumb/";
    public static String OfficePlayFolder = AWINDWiFiDocFolder + "data/";

    /**
     * The extra '/' here gives ".../Presenter//data2/"; a doubled slash resolves to the same
     * folder on the file system.
     */
    public static String OfficePlayFolder_Big = AWINDWiFiDocFolder + "/data2/";

    public static String OfficeFontFolder = AWINDFolder + "font/";
    public static String MyAnnotationFolder = AWINDFolder + "MyAnnotation/";

    public static String AWINDDropboxFolder = AWINDFolder + "Dropbox/";

    /**
     * MessageBox's OK button sets this to 1 and its Cancel button sets it to 0. It keeps its last
     * value if the dialog is dismissed some other way. Because show does not block, callers see
     * the answer only after the click.
     */
    public static int nMessageBoxRet = 0;

    public static boolean isCalledByConferenceControl = false;

    public static DBHelper m_DBHelper = null;
    public static SQLiteDatabase m_ReceiverDB = null;

    private Global() {
    }

    /**
     * If the path does not exist, an empty file is created there. If it is a folder, each direct
     * child is deleted without descending into subfolders; a non-empty subfolder fails to delete
     * and is only logged. If the path is a plain file, list returns null and the resulting
     * exception is logged.
     */
    public static void delFile(String strPath) {
        try {
            File file = new File(strPath);
            if (!file.exists()) {
                file.createNewFile();
            } else {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    File newfile = new File(file, children[i]);
                    if (!newfile.delete()) {
                        Log.d(Global.szLogTag, "delete file : " + children[i] + " fail");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(Global.szLogTag, "Global::delFile " + e);
        }
    }

    /**
     * Create a dialog and show it on the UI thread
     */
    public static void MessageBox(final Context context, final String szTitle, final String szMessage, final int iconId, final boolean bOK, final boolean bCancel) {
        ((Activity) context).runOnUiThread(new Runnable() {
            // Runs on the UI thread because dialogs must be built there; MessageBox itself returns
            // before the dialog appears.
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(szTitle);
                alert.setMessage(szMessage);
                // An iconId of 0 means no icon.
                if (iconId != 0) {
                    alert.setIcon(iconId);
                }
                if (bOK) {
                    alert.setPositiveButton(context.getString(R.string.MSG_ID002), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            nMessageBoxRet = 1;
                        }
                    });
                }
                if (bCancel) {
                    alert.setNegativeButton(context.getString(R.string.MSG_ID029), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            nMessageBoxRet = 0;
                        }
                    });
                }
                alert.show();
            }
        });
    }

    public static void MessageAndFinish(final Context context, final String szTitle, final String szMessage) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(szTitle);
                alert.setMessage(szMessage);
                alert.setPositiveButton(context.getString(R.string.MSG_ID002), new DialogInterface.OnClickListener() {
                    // OK pops the top fragment back-stack entry of the MainActivity, and no other
                    // button is offered.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((MainActivity) context).getSupportFragmentManager().popBackStack();
                    }
                });
                alert.show();
            }
        });
    }

    public static void MessageBox(final Context context, final String szTitle, final String szMessage, final DialogInterface.OnClickListener onClickListener) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(szTitle);
                alert.setMessage(szMessage);
                // The caller's listener handles OK; passing null gives a button that only closes
                // the dialog.
                alert.setPositiveButton(context.getString(R.string.MSG_ID002), onClickListener);
                alert.show();
            }
        });
    }

    public static void saveBitmap(String strFileName, ByteBuffer buffer, Rect rcRgn, Bitmap.CompressFormat compressFmt, Bitmap.Config pixelFmt) throws IOException {
        File imageFile = new File(strFileName);
        FileOutputStream outStream = new FileOutputStream(imageFile);
        try {
            // Width and height count both edges, so a Rect from (0,0) to (99,49) gives a 100x50
            // bitmap. The buffer must hold at least that many pixels in pixelFmt, or
            // copyPixelsFromBuffer throws.
            Bitmap bitmap = Bitmap.createBitmap(rcRgn.right - rcRgn.left + 1, rcRgn.bottom - rcRgn.top + 1, pixelFmt);
            bitmap.copyPixelsFromBuffer(buffer);
            // Quality 85 applies to lossy formats such as JPEG; PNG ignores it.
            bitmap.compress(compressFmt, 85, outStream);
            outStream.flush();
        } finally {
            // The stream is closed even when creating or compressing the bitmap throws, and the
            // exception still reaches the caller.
            outStream.close();
        }
    }

    /**
     * Opening the stream truncates any existing file, so its old contents are replaced by data.
     */
    public static void saveDataToFile(String strFileName, byte[] data) throws IOException {
        File file = new File(strFileName);
        FileOutputStream outStream = new FileOutputStream(file);
        try {
            outStream.write(data);
            outStream.flush();
        } finally {
            outStream.close();
        }
        // The finally block has already closed the stream; closing a FileOutputStream a second
        // time has no effect.
        outStream.close();
    }


}
