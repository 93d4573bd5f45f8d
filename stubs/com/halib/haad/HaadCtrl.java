/*
 * Plain stand-in for the haad ad SDK; no ad network is here. showCPM puts a solid placeholder
 * panel saying AD, with a Close button, into the interstitial frame; Close removes it and tells
 * the listener. showCPC puts a plain AD banner into the banner frame. relay_startActivity never
 * takes a launch over, the other relays do nothing, and destroy removes the placeholders.
 */
package com.halib.haad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HaadCtrl {

	public interface IHaadCtrlListener {
		void onClosedInterstitialAd();
	}

	private final Activity mAct;
	private final RelativeLayout mBannerLayout;
	private final RelativeLayout mInterstitialLayout;
	private final JSONObject mOption;
	private IHaadCtrlListener mListener;
	private View mBanner;
	private View mInterstitial;

	public HaadCtrl(Activity act, RelativeLayout bannerLayout, RelativeLayout interstitialLayout, JSONObject option) {
		mAct = act;
		mBannerLayout = bannerLayout;
		mInterstitialLayout = interstitialLayout;
		mOption = option;
	}

	public void setIHaadCtrlListener(IHaadCtrlListener listener) {
		mListener = listener;
	}

	public static JSONObject getOptionFromRawResource(Context context, int resId) throws IOException, JSONException {
		InputStream in = context.getResources().openRawResource(resId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			in.close();
		}
	}

	private TextView adText(int sp) {
		TextView tv = new TextView(mAct);
		tv.setText("AD");
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(sp);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	public void showCPM() {
		if (mInterstitial != null) {
			return;
		}
		LinearLayout panel = new LinearLayout(mAct);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setBackgroundColor(Color.rgb(55, 71, 79));
		panel.setClickable(true);
		panel.addView(adText(48));
		Button close = new Button(mAct);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mInterstitialLayout.removeView(mInterstitial);
				mInterstitial = null;
				if (mListener != null) {
					mListener.onClosedInterstitialAd();
				}
			}
		});
		panel.addView(close);
		mInterstitial = panel;
		mInterstitialLayout.addView(panel, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void showCPC() {
		if (mBanner != null) {
			return;
		}
		TextView banner = adText(20);
		banner.setBackgroundColor(Color.rgb(96, 125, 139));
		mBanner = banner;
		mBannerLayout.addView(banner, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (50 * mAct.getResources().getDisplayMetrics().density)));
	}

	public boolean relay_startActivity(Activity act, Intent intent) {
		return true;
	}

	public void relay_onResume(Activity act) {
	}

	public void relay_onPause(Activity act) {
	}

	public void relay_onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
	}

	public void destroy() {
		if (mBanner != null) {
			mBannerLayout.removeView(mBanner);
			mBanner = null;
		}
		if (mInterstitial != null) {
			mInterstitialLayout.removeView(mInterstitial);
			mInterstitial = null;
		}
	}
}
