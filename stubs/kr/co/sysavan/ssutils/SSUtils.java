/*
 * Stand-in for the ssutils library's SSUtils, which no registry serves: it only keeps the
 * application that the app hands it.
 */
package kr.co.sysavan.ssutils;

import android.app.Application;

public class SSUtils {
	private static Application sApp;

	public static void setApp(Application app) {
		sApp = app;
	}

	public static Application getApp() {
		return sApp;
	}
}
