/*
 * Stand-in for the sspush library's local reminders, doing the real work: each item gets an
 * AlarmManager alarm at its time and is kept in preferences until it fires or is unregistered.
 * SSLocalPushReceiver posts its notification.
 */
package kr.co.sysavan.sspush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class SSLocalPush {
	static final String EXTRA_INFO = "localpushinfo";

	public static class LocalPushItem {
		public int id;
		public long time;
		public String msg;
		public String data;

		public JSONObject toJsonObject() {
			JSONObject json = new JSONObject();
			try {
				json.put("id", id).put("time", time).put("msg", msg).put("data", data);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return json;
		}

		static LocalPushItem fromJson(String text) throws JSONException {
			JSONObject json = new JSONObject(text);
			LocalPushItem item = new LocalPushItem();
			item.id = json.getInt("id");
			item.time = json.getLong("time");
			item.msg = json.getString("msg");
			item.data = json.getString("data");
			return item;
		}
	}

	static SharedPreferences items(Context context) {
		return context.getSharedPreferences("sspush_local", Context.MODE_PRIVATE);
	}

	private static PendingIntent alarmIntent(Context context, int id, String info, int flags) {
		Intent intent = new Intent(context, SSLocalPushReceiver.class);
		if (info != null) {
			intent.putExtra(EXTRA_INFO, info);
		}
		return PendingIntent.getBroadcast(context, id, intent, flags | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void registerLocalPush(Context context, int id, Calendar time, String msg, String data) {
		LocalPushItem item = new LocalPushItem();
		item.id = id;
		item.time = time.getTimeInMillis();
		item.msg = msg;
		item.data = data;
		String info = item.toJsonObject().toString();
		items(context).edit().putString(String.valueOf(id), info).commit();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, item.time,
				alarmIntent(context, id, info, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void unregisterLocalPush(Context context, int id) {
		PendingIntent pi = alarmIntent(context, id, null, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			pi.cancel();
		}
		items(context).edit().remove(String.valueOf(id)).commit();
	}

	public static ArrayList<LocalPushItem> getRegisteredLocalPushes(Context context) {
		ArrayList<LocalPushItem> list = new ArrayList<LocalPushItem>();
		for (Object value : items(context).getAll().values()) {
			try {
				list.add(LocalPushItem.fromJson((String) value));
			} catch (JSONException e) {
			}
		}
		Collections.sort(list, new Comparator<LocalPushItem>() {
			@Override
			public int compare(LocalPushItem lhs, LocalPushItem rhs) {
				return Integer.compare(lhs.id, rhs.id);
			}
		});
		return list;
	}
}
