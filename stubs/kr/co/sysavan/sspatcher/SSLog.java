/*
 * Stand-in for the sspatcher library's SSLog, which no registry serves: debug logging that is on
 * while DEBUG is set.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class SSLog {
	public static boolean DEBUG = false;

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}
}
