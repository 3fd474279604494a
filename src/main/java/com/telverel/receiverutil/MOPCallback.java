/*
 * Declares the receiver's callbacks: login and logout by id, start and stop of image playback per
 * channel, receiver ready or failed setup, and frame-buffer resizing.
 */
package com.telverel.receiverutil;

/**
 * 所有接收端的回呼都在這個封裝內定義
 */
public interface MOPCallback{
	boolean	onLogin(int id,int port,int channel,int devicetype,int platform);
	void	onLoginSuccess(int id);
	void	onLogout(int id);
	void	onStartPlayImage(int ch,int w,int h,int type);				// 開始回傳影像
	void	onStopPlayImage(int ch);
	void	onReceiverReady();
	void	onReceiverInitFail();
	int		ChangeFrameBuf(int w,int h,int Stride,boolean isIB);		// 當影像大小有變化,要video render做一些動作
	int		ChangeFrameBufEx(int posX,int posY,int w,int h,int Stride,boolean isIB, char ch);

}
