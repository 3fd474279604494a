/*
 * setInit clears the totals, setStartTime marks the start of the run, setValue adds one frame time
 * and setEndTime logs the summary; each method locks the object, so the values can come from
 * different threads.
 */
package com.telverel.util;

import android.util.Log;

/**
 * Collects frame times of one capture run and logs count, average and extremes when it ends.
 */
public class Benchmark
{
    private long mStartTime;
    private int mCount;
    private long mTotal;
    private long mMin;
    private long mMax;

    public synchronized void setInit()
    {
        mStartTime = 0;
        mCount = 0;
        mTotal = 0;
        // Starting at Long.MAX_VALUE lets the first value become the minimum; without setInit the
        // minimum stays 0.
        mMin = Long.MAX_VALUE;
        mMax = 0;
    }

    public synchronized void setStartTime(long time)
    {
        mStartTime = time;
    }

    public synchronized void setValue(long value)
    {
        mCount++;
        mTotal += value;
        mMin = Math.min(mMin, value);
        mMax = Math.max(mMax, value);
    }

    public synchronized void setEndTime(long time)
    {
        // With no frames nothing is logged, which also avoids dividing by zero.
        if (mCount > 0) {
            Log.d("AWSENDER", String.format("Benchmark:: %d frames in %d ms, avg %d ms, min %d ms, max %d ms",
                    mCount, time - mStartTime, mTotal / mCount, mMin, mMax));
        }
    }
}
