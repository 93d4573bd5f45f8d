/*
 * Event describing a loading-dialog action, given as one of the show, dismiss or update strings,
 * plus an optional message and count. Constructors that omit them leave the message null and the
 * count zero.
 */
package kr.co.bribetra.jphoto.eventbus.event;

public class LoadingDialogEvent {

	public static String EVENT_SHOW = "show";
	public static String EVENT_DISMISS = "dismiss";
	public static String EVENT_UPDATE = "update";

	private String mEventType;
	private String mMessage;
	private int mCount;

	public String getEventType() {
		return mEventType;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getCount() {
		return mCount;
	}

	public LoadingDialogEvent(String eventType, String msg, int count) {
		mEventType = eventType;
		mMessage = msg;
		mCount = count;
	}

	public LoadingDialogEvent(String eventType, int count) {
		mEventType = eventType;
		mCount = count;
	}

	public LoadingDialogEvent(String eventType) {
		mEventType = eventType;
	}
}
