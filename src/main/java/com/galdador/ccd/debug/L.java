/*
 * Forwards to android.util.Log only when the shared Level threshold is at or below each method's
 * rank, from 1 for v up to 5 for e.
 */
package com.galdador.ccd.debug;

import android.util.Log;

public final class L {
	/**
	 * The default of 1 lets every call through, and a value of 6 or more silences all of them.
	 */
	public static int Level = 1;
	public static final void v(String tag, String msg) {
		if(Level <= 1) 
			Log.v(tag, msg);
	}
	public static final void d(String tag, String msg) {
		if(Level <= 2)
			Log.d(tag, msg);
	}
	public static final void i(String tag) {
		i(tag, "");
	}
	public static final void i(String tag, String msg) {
		if(Level <= 3)
			Log.i(tag, msg);
	}
	public static final void w(String tag, String msg) {
		if(Level <= 4)
			Log.w(tag, msg);
	}
	public static final void e(String tag) {
		e(tag, "");
	}
	public static final void e(String tag, String msg) {
		if(Level <= 5)
			Log.e(tag, msg);
	}
}
