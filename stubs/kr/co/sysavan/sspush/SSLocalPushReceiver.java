/*
 * Part of the sspush stand-in: when a local push's alarm fires, it forgets the item and posts a
 * notification with the app's name, icon and the item's message. Tapping it opens the app's
 * launcher activity with the item's JSON in the extra "localpushinfo".
 */
package kr.co.sysavan.sspush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;

public class SSLocalPushReceiver extends BroadcastReceiver {
	private static final String CHANNEL = "sspush_local";

	@Override
	public void onReceive(Context context, Intent intent) {
		String info = intent.getStringExtra(SSLocalPush.EXTRA_INFO);
		SSLocalPush.LocalPushItem item;
		try {
			item = SSLocalPush.LocalPushItem.fromJson(info);
		} catch (JSONException e) {
			return;
		}
		SSLocalPush.items(context).edit().remove(String.valueOf(item.id)).commit();

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launch.putExtra(SSLocalPush.EXTRA_INFO, info);
		PendingIntent content = PendingIntent.getActivity(context, item.id, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		SharedPreferences pref = SSPush.prefs(context);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, pref.getString("appName", ""),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(pref.getInt("icon", context.getApplicationInfo().icon))
				.setContentTitle(pref.getString("appName", ""))
				.setContentText(item.msg)
				.setContentIntent(content)
				.setAutoCancel(true);
		nm.notify(item.id, builder.build());
	}
}
