/*
 * Plain stand-in for the sspatcher library's patch/CMS client, whose server is not here. The
 * setters keep their values; startPatch gets no version info, so getVersionConfig and
 * getListConfig stay null and, when the app is startable without version info, the complete
 * listener runs once on the main thread. checkEvents finds no server events.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class SSPatcher {

	public static class DownloadList {
	}

	public static class ListConfig {
		public String data;
	}

	public static class VersionConfig {
		public int appInfoActionLogCntPerOnce;
	}

	public interface OnCheckToBeUpdatedFileListener {
		Boolean onCheck(String jsonData, String prevJsonData, DownloadList listToUpdate);
	}

	public interface OnPatchCompleteListener {
		void onComplete();
	}

	private static SSPatcher gInst;

	private Application mApp;
	private Activity mParentActivity;
	private String mVersionUrl;
	private String mCmsId;
	private String mAppId;
	private boolean mStartableWithoutVersionInfo;
	private boolean mShowSplashWindow = true;
	private boolean mProcessDefaultOnPatchComplete;
	private OnCheckToBeUpdatedFileListener mCheckListener;
	private OnPatchCompleteListener mCompleteListener;
	private VersionConfig mVersionConfig;
	private ListConfig mListConfig;

	public static synchronized SSPatcher inst() {
		if (gInst == null) {
			gInst = new SSPatcher();
		}
		return gInst;
	}

	public void setApplication(Application app) {
		mApp = app;
	}

	Application getApplication() {
		return mApp;
	}

	public void setParentActivity(Activity act) {
		mParentActivity = act;
	}

	public void setConfig(String versionUrl, String cmsId, String appId) {
		mVersionUrl = versionUrl;
		mCmsId = cmsId;
		mAppId = appId;
	}

	public void setStartableWithoutVersionInfo(boolean startable) {
		mStartableWithoutVersionInfo = startable;
	}

	public void setShowSplashWindow(boolean show) {
		mShowSplashWindow = show;
	}

	public void setProcessDefaultOnPatchComplete(boolean process) {
		mProcessDefaultOnPatchComplete = process;
	}

	public void setOnCheckToBeUpdatedFileListener(OnCheckToBeUpdatedFileListener l) {
		mCheckListener = l;
	}

	public void setOnPatchCompleteListener(OnPatchCompleteListener l) {
		mCompleteListener = l;
	}

	public VersionConfig getVersionConfig() {
		return mVersionConfig;
	}

	public ListConfig getListConfig() {
		return mListConfig;
	}

	/** No version server answers, so the patch completes only where that is allowed. */
	public void startPatch() {
		final OnPatchCompleteListener listener = mCompleteListener;
		if (mStartableWithoutVersionInfo && listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onComplete();
				}
			});
		}
	}

	public void checkEvents(RelativeLayout root) {
	}
}
