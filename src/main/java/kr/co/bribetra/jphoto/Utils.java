/*
 * Static helpers shared across the app. They read an Application and an Activity kept in static
 * fields. Callers must register both through setApplication and setActivity before calling the
 * toast, asset, metrics, preference, geocoding or dialog helpers. Display metrics are cached in a
 * static field after the first usable lookup. Every preference helper opens the same private
 * SharedPreferences file and every setter commits synchronously. The password dialog chain reports
 * its outcome only through the OnPassword callback.
 */
package kr.co.bribetra.jphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import it.sephiroth.android.library.imagezoom.utils.ExifUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class Utils {
	private static Application mApp = null;
	/**
	 * Package-visible current activity; the geocoder and all the password dialogs are built on it,
	 * so it has to be set before those helpers run.
	 */
	static Activity mAct = null;
	/**
	 * Cached metrics, assigned only once a lookup yields a positive width; until then every
	 * getDisplayMetrics call repeats the lookup.
	 */
	private static DisplayMetrics mDM = null;
	/**
	 * Created when the class loads, so it is bound to the looper of the thread that first touches
	 * Utils.
	 */
	public static Handler mHandler = new Handler();
	
	/**
	 * Name of the single preferences file that every getPref and setPref method opens.
	 */
	private static String mPrefConf = "jphotopref";

	public static Activity getActivity() {
		return mAct;
	}

	public static void setActivity(Activity act) {
		mAct = act;
	}

	public static void setApplication(Application app) {
		mApp = app;
	}

	public static Application getApp() {
		return mApp;
	}

	/**
	 * Returns a scaled copy and leaves r unchanged; each edge is rounded to a whole number, e.g.
	 * left 10.4 with scaleX 2 gives 20.8, stored as 21.
	 */
	public static RectF scaleRects(RectF r, float scaleX, float scaleY) {
		RectF newR = new RectF(r);
		newR.left = Math.round(newR.left * scaleX);
		newR.right = Math.round(newR.right * scaleX);
		newR.top = Math.round(newR.top * scaleY);
		newR.bottom = Math.round(newR.bottom * scaleY);
		return newR;
	}

	/**
	 * Sizes the buffer from the asset descriptor's length, then fills it through a second stream;
	 * openFd only succeeds for assets stored uncompressed. Any exception is caught and ignored, so
	 * the result is null when openFd fails.
	 */
	public static byte[] getAssetRawData(String assetPath) {
		byte[] buffer = null;
		try {
			AssetFileDescriptor fd = mApp.getResources().getAssets().openFd(assetPath);
			buffer = new byte[(int) fd.getLength()];
			fd.close();
			InputStream inp = mApp.getResources().getAssets()
					.open(assetPath);
			@SuppressWarnings("unused")
			int nread = inp.read(buffer);
			inp.close();
		} catch (Exception e) {

		}
		return buffer;
	}

	/**
	 * Uses mApp as the toast context, so setApplication must have run first.
	 */
	public static void Toast(String s) {
		Toast.makeText(mApp, s, Toast.LENGTH_SHORT).show();
	}

	public static void Toast(int resId) {
		Toast.makeText(mApp, mApp.getString(resId), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Tries the application's resources first and falls back to the activity's default display; an
	 * exception during either lookup leaves dm null.
	 */
	public static DisplayMetrics getDisplayMetrics() {
		DisplayMetrics dm = null;

		if (mDM != null)
			dm = mDM;
		else {
			try {
				if (mApp != null) {
					Resources r = mApp.getResources();
					if (r != null) {
						dm = r.getDisplayMetrics();
					}
				}
				if (dm == null) {
					if (mAct != null) {
						dm = new DisplayMetrics();
						mAct.getWindowManager().getDefaultDisplay()
								.getMetrics(dm);
					}
				}
			} catch (Exception e) {
			}

			// Only a result with a positive width is cached; otherwise null is returned, which
			// isHighResolutionDevice treats as not high-resolution.
			if (dm != null && dm.widthPixels > 0)
				mDM = dm;
			else
				dm = null;
		}

		return dm;
	}

	/* true when the longer screen side is more than 1024 pixels */
	public static Boolean isHighResolutionDevice() {

		// Example: 800x1280 gives max 1280 > 1024, so true; 600x1024 gives false because 1024 is
		// not greater.
		DisplayMetrics dm = getDisplayMetrics();
		if (dm != null) {
			int w = dm.widthPixels;
			int h = dm.heightPixels;
			if (Math.max(w, h) > 1024)
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Uses the application's current density rather than the cached mDM, e.g. 10 dp at density 1.5
	 * gives 15 px.
	 */
	public static float DPtoPx(float dp) {
		return (dp * mApp.getResources().getDisplayMetrics().density);
	}

	/**
	 * Current time in milliseconds as decimal text; two calls within the same millisecond return
	 * the same string.
	 */
	public static String getUniqueString() {
		return Long.toString(System.currentTimeMillis());
	}

	/**
	 * For EXIF orientation 90 or 270 the width and height are swapped on the Point that
	 * getPhotoSize returned. A 4000x3000 photo rotated 90 therefore reports 3000x4000.
	 */
	public static Point getInnerPhotoOriginSize(String path) {
		int orientation = ExifUtils.getExifOrientation(path);
		Point pt = DataManager.getPhotoSize(path);
		if (orientation == 90 || orientation == 270) {
			int x = pt.x;
			pt.x = pt.y;
			pt.y = x;
		}
		return pt;
	}

	/**
	 * GeoPoint holds microdegrees, so dividing by 1E6 turns 37566535 into 37.566535 degrees.
	 * Country, locality and sub-locality are joined when all three exist, otherwise every address
	 * line is joined. Both forms end with a space. The result stays empty when no address is found
	 * or an IOException is thrown.
	 */
	public static String ConvertPointToLocation(GeoPoint point) {// 위도,경도로
		String address = "";
		int index = 0;
		Geocoder geoCoder = new Geocoder(mAct, Locale.getDefault());
		try {
			List<Address> addresses = geoCoder.getFromLocation(
					point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6,
					1);
			if (addresses.size() > 0) {
				Address a = addresses.get(0);
				if(a.getCountryName() != null && a.getLocality() != null && a.getSubLocality() != null){
					address = String.format("%s %s %s ", a.getCountryName(), a.getLocality(), a.getSubLocality());
				}
				else {
					for (index = 0; index <= a.getMaxAddressLineIndex(); index++)
						address += a.getAddressLine(index) + " ";
				}
			}
		} catch (IOException eIO) {
			eIO.printStackTrace();
		}
		return address;
	}

	/**
	 * Receives true only after matching entries are acknowledged, and false when the user cancels.
	 */
	public interface OnPassword {
		void onPassword(boolean ok);
	}

	/**
	 * OK on the entry dialog shows a follow-up notice. On a match, its OK calls back true. On a
	 * mismatch, its cancel calls back false and retry opens a fresh entry dialog with the same
	 * callback. Backing out of any of these dialogs without a button fires no callback.
	 */
	public static void showSetPasswordDialog(final OnPassword pwCallback) {
		LayoutInflater li = LayoutInflater.from(mAct);
		View promptsView = li.inflate(R.layout.password_dialog, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mAct);

		// set the password layout to the dialog builder
		alertDialogBuilder.setView(promptsView);

		final EditText edPassword1 = (EditText) promptsView
				.findViewById(R.id.ed_password);
		final EditText edPassword2 = (EditText) promptsView
				.findViewById(R.id.ed_password_re);
		// set dialog title and buttons
		alertDialogBuilder
				.setTitle(R.string.message)
				.setCancelable(true)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// compare both password entries
								String pw1 = edPassword1.getText().toString();
								String pw2 = edPassword2.getText().toString();
								// compareTo returns 0 only for identical strings, so two empty
								// fields also count as a match.
								if (pw1.compareTo(pw2) == 0) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											mAct);
									builder.setTitle(R.string.message);
									builder.setMessage(R.string.set_password_succ);
									builder.setPositiveButton(
											R.string.ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													pwCallback.onPassword(true);
												}
											});
									builder.create().show();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											mAct);
									builder.setTitle(R.string.message);
									builder.setMessage(R.string.set_password_fail);
									builder.setNegativeButton(
											R.string.cancel,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													pwCallback.onPassword(false);
												}
											});
									builder.setPositiveButton(
											R.string.retry,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Each retry opens a new entry dialog with the same
													// callback, so the flow can repeat any number of
													// times.
													showSetPasswordDialog(pwCallback);
												}
											});
									builder.create().show();
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								pwCallback.onPassword(false);

								dialog.dismiss();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	/**
	 * defVal is returned when the key is absent; a value stored under that key with another type
	 * makes getString throw ClassCastException.
	 */
	public static String getPrefString(String key, String defVal) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		return pref.getString(key, defVal);

	}

	public static void setPrefString(String key, String val) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(key, val);
		// commit blocks until the file is written; its boolean result is not used.
		edit.commit();

	}

	public static Boolean getPrefBoolean(String key, Boolean defVal) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		// defVal is unboxed here, so passing null throws NullPointerException.
		return pref.getBoolean(key, defVal);

	}

	public static void setPrefBoolean(String key, Boolean val) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(key, val);
		edit.commit();

	}

	public static float getPrefFloat(String key, Float defVal) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		// A null defVal fails on unboxing, as with the Boolean getter.
		return pref.getFloat(key, defVal);

	}

	public static void setPrefFloat(String key, Float val) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putFloat(key, val);
		edit.commit();

	}

	public static long getPrefLong(String key, long defVal) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		return pref.getLong(key, defVal);

	}

	public static void setPrefLong(String key, Long val) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// A null val fails when it is unboxed for putLong.
		edit.putLong(key, val);
		edit.commit();

	}

	public static int getPrefInt(String key, Integer defVal) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		// A null defVal fails on unboxing to int.
		return pref.getInt(key, defVal);

	}

	public static void setPrefInt(String key, Integer val) {
		SharedPreferences pref = mApp.getSharedPreferences(mPrefConf,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(key, val);
		edit.commit();

	}

}
