package com.telverel.wps;

import android.graphics.Point;
import android.view.View;

import java.nio.IntBuffer;

/**
 * A source of frames for the image block channel: it opens at an output size, and once started
 * hands the changed parts of each frame to its DLCAP_IB_FUNC callback. The settings of the
 * screen capture engine are ignored by sources that have no use for them.
 */
public abstract class FrameBufferBase
{
    public enum STATUS
    {
        STATUS_STOP, STATUS_PLAY, STATUS_PAUSE
    }

    public enum COLOR_FORMAT
    {
        CF_16BPP_0555, CF_16BPP_565, CF_32BPP_0888, CF_32BPP_8888, CF_32BPP_X888
    }

    public abstract void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight);

    public abstract void SetBitCount(short biBitCount);

    public abstract void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight);

    public abstract int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException;

    public abstract boolean Start();

    public abstract void RefreshScreen();

    public abstract void Pause();

    public abstract void Resume();

    public abstract STATUS GetStatus();

    public abstract void Stop();

    public abstract void Close();

    public void SetWindowCapture(View hCapWnd)
    {
    }

    public void SetRotateDegree(int degree)
    {
    }

    public void SetSelectFmt(IBClient.IB_FORMAT SelectFmt)
    {
    }

    public void SetCursorMode(boolean bCursorMode)
    {
    }

    public void SetCursorPosition(Point point)
    {
    }

    public void SetMaxFPS(int nMaxFPS)
    {
    }

    public void SetColorFormat(COLOR_FORMAT nColorFormat)
    {
    }

    public void Set16BitRGB(boolean bRGB565)
    {
    }

    public void SetRectDist(int nRectDist)
    {
    }

    public void SetMaxFrameTime(int nMaxFrameTime)
    {
    }
}
