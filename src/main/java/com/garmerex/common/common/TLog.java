/*
 * Static logging gate for the library. Every level method returns at once unless DEBUG is true,
 * and DEBUG starts false as a plain static boolean. Otherwise each method writes to logcat under
 * the fixed library tag or a tag from the caller. The log overloads go through showLogCompletion,
 * which splits long text into chunks.
 */
package com.garmerex.common.common;

import android.util.Log;

import com.garmerex.common.utils.MyLog;

public class TLog {
    public final static String LOG_TAG = "scannerlib";
	public static boolean DEBUG;

	public static final void analytics(String msg) {
		if (!DEBUG)
			return;
		Log.d(LOG_TAG, msg);
	}

	public static final void error(String msg) {
		if (!DEBUG)
			return;
		Log.e(LOG_TAG, msg);
	}

	public static final void error(String tag, String msg) {
		if (!DEBUG)
			return;
		Log.e(tag, msg);
	}

	public static final void log(String msg) {
		if (!DEBUG)
			return;
		TLog.showLogCompletion(LOG_TAG, msg);
	}

	public static final void log(String tag, String msg) {
		if (!DEBUG)
			return;
		TLog.showLogCompletion(tag, msg);
	}

	public static final void logv(String msg) {
		if (!DEBUG)
			return;
		Log.v(LOG_TAG, msg);
	}

	public static final void logv(String tag, String msg) {
		if (!DEBUG)
			return;
		Log.v(tag, msg);
	}

	public static final void warn(String msg) {
		if (!DEBUG)
			return;
		Log.w(LOG_TAG, msg);
	}

	public static final void warn(String tag, String msg) {
		if (!DEBUG)
			return;
		Log.w(tag, msg);
	}

	/**
	 * 分段输出日志
	 * @param tag TAG
	 * @param msg 内容
	 */
	public static void showLogCompletion(String tag, String msg) {
		showLogCompletion(tag, msg, 3000);
	}
	/**
	 * Always logs at info level, whichever method called it, and is not itself gated by DEBUG.
	 * With maxLength 3000, a 7000-character message logs characters 0 to 3000, then recurses on
	 * the 4000-character rest, which logs 3000 more and then the last 1000. A 6000-character
	 * message logs two halves without recursing, because its rest is not longer than the limit.
	 */
	public static void showLogCompletion(String tag, String msg, int maxLength) {
		MyLog.e("","");
		if (msg.length() > maxLength) {
			Log.i(tag, msg.substring(0, maxLength));
			if (msg.length() - maxLength > maxLength){//剩下的文本还是大于规定长度
				String sub = msg.substring(maxLength, msg.length());
				showLogCompletion(tag, sub, maxLength);
			} else {
				Log.i(tag, msg.substring(maxLength, msg.length()));
			}
		} else {
			Log.i(tag, msg);
		}
	}

}
