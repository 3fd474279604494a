/*
 * Connects Java to native DLNA playback code. Loading its class loads two native libraries, each
 * in its own try block, so a failure on the first still lets the second be attempted, and failures
 * are logged rather than thrown. Each instance exposes native methods for connecting, choosing a
 * media source, playback control, seeking, progress, volume and mute. The three On methods pass
 * disconnect, stop and renderer-discovery events to the registered OnDlnaEventListener.
 */
package com.telverel.util;

import android.util.Log;

public class DLNAJniWrapper {

	/* static constructor */
	static {
		try {
			System.loadLibrary("pws");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("PWSJniWrapper",
					"Unsatisfied Link Error: Failed to load library [pws]!");
		}

		try {
			System.loadLibrary("dlna");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("AWSENDER",
					"DLNAJniWrapper:: Unsatisfied Link Error: Failed to load library [dlna]!");
		}
	}

	// ***************************************************************************
	public OnDlnaEventListener dlnaEventListener = null;

	public void SetDlnaEventListener(OnDlnaEventListener l) {
		dlnaEventListener = l;
	}

	/**
	 * Returns the listener's result, or 0 when no listener is set, as do OnStop and
	 * OnFindingTheDMRByIP.
	 */
	public int OnDisconnect(int nReason) {
		if (null != dlnaEventListener) {
			return dlnaEventListener.OnDisconnect(nReason);
		}
		return 0; // no listener exists.
	}

	public int OnStop(int nReason) {
		if (null != dlnaEventListener) {
			return dlnaEventListener.OnStop(nReason);
		}
		return 0; // no listener exists.
	}

	public int OnFindingTheDMRByIP() {
		if (null != dlnaEventListener) {
			return dlnaEventListener.OnFindingTheDMRByIP();
		}
		return 0; // no listener exists.
	}

	// ***************************************************************************************

	/* native functions */
	public native int ConnectOpen(String szSendFile);

	public native int Init();

	public native int PauseResume();

	public native int Play();

	public native int Stop();

	public native int Release();

	public native int Close();

	public native int SeekMediaFile(int currTime);

	public native void SetMediaInfoParas(int nFps, int nWidth, int nHeight);

	public native int GetPlayState();

	public native int GetMediaProgress();

	public native int SetVolLevel(int vol);

	public native int GetMinVolLevel();

	public native int GetMaxVolLevel();

	public native int GetVolLevel();

	public native int SetMuteState();

	public native int GetMuteState();
	
	public native int GetMediaDuration();

	public native int MediaSourceByURI(String szSourceUri, int nFormat);

	/**
	 * The flag is passed to native code unchanged.
	 */
	public native int MediaSourceByLocalFile(String sourcePath,
			String targetPath, int nMediaFormat, int flag);
};
