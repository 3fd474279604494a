/*
 * Holds process-wide statics: a log tag, one lock and its condition for coordinating drawing
 * across threads, and four support flags starting at '0'. Any thread must hold mDrawLock to await
 * or signal mDrawCond.
 */
package com.telverel.receiverutil;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Global
{
	public static String szLog = "receiver";
	public static ReentrantLock mDrawLock = new ReentrantLock();
	public static Condition mDrawCond = mDrawLock.newCondition();
	public static char Sup_Windows	 = '0';
	public static char Sup_Android	= '0';
	public static char Sup_IOS		 = '0';
	public static char Sup_BlackBerry		= '0';
	
}
