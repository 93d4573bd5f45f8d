/*
 * Stand-in for the sspatcher library's FileHelper, which no registry serves: it keeps the
 * application that the app hands it.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;

public class FileHelper {
	private static FileHelper gInst;
	private Application mApp;

	public static synchronized FileHelper inst() {
		if (gInst == null) {
			gInst = new FileHelper();
		}
		return gInst;
	}

	public void setApplication(Application app) {
		mApp = app;
	}
}
