/*
 * Static logging front end. Each d, i, v and e call goes to the RemoteLog given to
 * setRemoteLogger, and to android.util.Log until one is set. The logger and the switch are static,
 * so one choice holds for the whole process.
 */
package com.zenrevo.it.util;

import android.content.Context;

/**
 *	Special log class.
 */
public class Log
{
	public static boolean isLoggingRemotly()
	{
		return logRemotly;
	}

	/**
	 * Has the same four levels as android.util.Log, each with and without a Throwable.
	 */
	public interface RemoteLog
	{
		void e(String tag, String message, Throwable exception);
		void i(String tag, String message, Throwable exception);
		void d(String tag, String message, Throwable exception);
	    void v(String tag, String message, Throwable exception);
	    void e(String tag, String message);
	    void i(String tag, String message);
	    void v(String tag, String message);
	    void d(String tag, String message);
	}

	Context context = null;
	private static Log instance;
	/**
	 * Set to true by setRemoteLogger. The shown code never sets it back to false.
	 */
	static boolean logRemotly = false;
	private static RemoteLog remoteLog;

	/**
	 * After this call, every message goes only to the remote logger and none to android.util.Log.
	 * A later call replaces the logger.
	 */
	public static void setRemoteLogger(RemoteLog remoteLogger)
	{
		remoteLog = remoteLogger;
		logRemotly = true;
	}

	public static void d(String tag, String message)
	{
		if (logRemotly) {
			remoteLog.d(tag, message);
		} else {
			android.util.Log.d(tag, message);
		}
	}

	public static void i(String tag, String message)
	{
		if (logRemotly) {
			remoteLog.i(tag, message);
		} else {
			android.util.Log.i(tag, message);
		}
	}

	public static void v(String tag, String message)
	{
		if (logRemotly) {
			remoteLog.v(tag, message);
		} else {
			android.util.Log.v(tag, message);
		}
	}

	public static void e(String tag, String message)
	{
		if (logRemotly) {
			remoteLog.e(tag, message);
		} else {
			android.util.Log.e(tag, message);
		}
	}

	public static void d(String tag, String message, Throwable exception)
	{
		if (logRemotly) {
			remoteLog.d(tag, message, exception);
		} else {
			android.util.Log.d(tag, message, exception);
		}
	}

	public static void i(String tag, String message, Throwable exception)
	{
		if (logRemotly) {
			remoteLog.i(tag, message, exception);
		} else {
			android.util.Log.i(tag, message, exception);
		}

	}

	public static void v(String tag, String message, Throwable exception)
	{
		if (logRemotly) {
			remoteLog.v(tag, message, exception);
		} else {
			android.util.Log.v(tag, message, exception);
		}
	}

	public static void e(String tag,String message, Throwable exception)
	{
		if (logRemotly) {
			remoteLog.e(tag, message, exception);
		} else {
			android.util.Log.e(tag, message, exception);
		}
	}
}
