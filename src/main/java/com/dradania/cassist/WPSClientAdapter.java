package com.dradania.cassist;

import android.content.Context;
import android.view.View;

import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.WPSClientExt;
import com.telverel.wps.WPSException;

/**
 * The app's side of the SDK client, the parent of MOWPSClient. It hands the SDK the licence type
 * a key registered with the key server stores, so the SDK's expiry and licence checks apply as
 * they stand. The SDK's connection-close, send-error and capture-error events reach
 * onErrorCallback once the SDK has handled them.
 */
public abstract class WPSClientAdapter extends WPSClientExt {

	/** The licence type that a key validated by the key server records (LicenseTypeTool.saveResult). */
	private static final int LICENSED = 8226;

	/** The announcement of the receiver last logged in to. */
	public static DevAnnounceType DevAnnounce = new DevAnnounceType();

	public WPSClientAdapter(Context context) throws WPSException {
		super(context, LICENSED);
	}

	/** Told of an SDK error, as MOWPSClient.CONNECT_CLOSE, SEND_IB_ERROR or CAP_ENGINE_ERROR. */
	public abstract void onErrorCallback(int error);

	/** Reads the logged-in receiver's capabilities again. */
	public void reFreshDeviceCap() throws WPSException {
		m_DeviceCap = new DeviceCapType();
		m_CmdClient.GetDeviceCap(m_DeviceCap);
	}

	public void setWPSClientAdapterMaxFPS(int maxFps) {
		SetMaxFPS(maxFps);
	}

	/**
	 * Projects view: format 0 sends 16-bit (565) pictures, others 32-bit; a scale factor of 0
	 * or less sends the view at its own size.
	 */
	public int mopStartPlayImage(View view, int format, float scaleFactor, byte split) throws WPSException {
		return StartPlayImage(view, format, scaleFactor > 0 ? scaleFactor : 1.0f, split);
	}

	@Override
	public synchronized void OnConnectClose() {
		super.OnConnectClose();
		onErrorCallback(MOWPSClient.CONNECT_CLOSE);
	}

	@Override
	public synchronized void OnSendIBError() {
		super.OnSendIBError();
		onErrorCallback(MOWPSClient.SEND_IB_ERROR);
	}

	@Override
	public synchronized void OnCapEngineError(int errorCode) {
		super.OnCapEngineError(errorCode);
		onErrorCallback(MOWPSClient.CAP_ENGINE_ERROR);
	}
}
