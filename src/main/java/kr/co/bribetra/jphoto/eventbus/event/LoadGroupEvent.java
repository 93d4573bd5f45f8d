/*
 * Event object carrying a context and an index, both fixed at construction and read back through
 * getters.
 */
package kr.co.bribetra.jphoto.eventbus.event;

import android.content.Context;

public class LoadGroupEvent {
	private Context mContext;
	private int mIndex;
	public LoadGroupEvent(Context context, int index) {
		mContext = context;
		mIndex = index;
	}
	public int getIndex() {
		return mIndex;
	}
	public Context getContext() {
		return mContext;
	}
}
