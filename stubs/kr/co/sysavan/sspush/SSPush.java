/*
 * Stand-in for the sspush push-service library; no push server is here, so initPush registers
 * with nothing. The setters keep their values for the local-push notifications of SSLocalPush.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

public class SSPush {

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("sspush", Context.MODE_PRIVATE);
	}

	public static void setIntentClass(Context context, String className) {
		prefs(context).edit().putString("intentClass", className).commit();
	}

	public static void setAppName(Context context, String appName) {
		prefs(context).edit().putString("appName", appName).commit();
	}

	public static void setIconResVal(Context context, int resId) {
		prefs(context).edit().putInt("icon", resId).commit();
	}

	public static void initPush(Context context, String senderId, String cmsId) {
	}
}
