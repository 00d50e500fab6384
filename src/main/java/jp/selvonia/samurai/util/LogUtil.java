/*
 * Gates Android log output behind a debug flag held on one shared instance. Each static level
 * method reads that flag before forwarding to android.util.Log, so nothing is written until
 * init(true) has been called.
 */
package jp.selvonia.samurai.util;

import android.util.Log;

public class LogUtil {
	private static LogUtil instance = new LogUtil();

	public static LogUtil getInstance() {
		if (instance == null) {
			instance = new LogUtil();
		}
		return instance;
	}
	
	/**
	 * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
	 * unboxed for setDebugMode.
	 */
	public void init(Boolean debugMode) {
		this.setDebugMode(debugMode);
	}

	private boolean debugMode = false;

	public static void v(String tag, String msg) {
		if (getInstance().isDebugMode()) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		d(tag, msg, false);
	}

	public static void d(String tag, String msg, boolean throwable) {
		if (getInstance().isDebugMode()) {
			if (throwable) {
				// The new Throwable makes Log.d also print the current stack trace, which shows
				// the path that led to this call.
				Log.d(tag, msg, new Throwable());
			} else {
				Log.d(tag, msg);
			}
		}
	}

	public static void i(String tag, String msg) {
		if (getInstance().isDebugMode()) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (getInstance().isDebugMode()) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (getInstance().isDebugMode()) {
			Log.e(tag, msg);
		}
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	private void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
}
