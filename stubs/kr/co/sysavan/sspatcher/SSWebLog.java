/*
 * Stand-in for the sspatcher library's SSWebLog, which no registry serves. getUDID is real: the
 * device's ANDROID_ID or, where that is empty, an id made once and kept in preferences. The web-log
 * server is not here; nothing records an action, so sendLogToServer has nothing to send.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class SSWebLog {
	private static SSWebLog gInst;
	private int mActionLogCntPerOnce;

	public static synchronized SSWebLog inst() {
		if (gInst == null) {
			gInst = new SSWebLog();
		}
		return gInst;
	}

	public synchronized String getUDID() {
		Context context = SSPatcher.inst().getApplication();
		if (context == null) {
			return null;
		}
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			SharedPreferences pref = context.getSharedPreferences("ssweblog", Context.MODE_PRIVATE);
			id = pref.getString("udid", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				pref.edit().putString("udid", id).commit();
			}
		}
		return id;
	}

	public void setActionLogCntPerOnce(int cnt) {
		mActionLogCntPerOnce = cnt;
	}

	public void sendLogToServer() {
	}
}
