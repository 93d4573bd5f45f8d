/*
 * Event carrying a context and a reset flag, both fixed at construction and exposed through
 * getters.
 */
package kr.co.bribetra.jphoto.eventbus.event;

import android.content.Context;

public class ReloadGalleryEvent {
	private Context mContext;
	private boolean mReset;

	public ReloadGalleryEvent(Context context, boolean reset) {
		mContext = context;
		mReset = reset;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean getReset() {
		return mReset;
	}

}
