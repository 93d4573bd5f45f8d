/*
 * Event wrapping one DataManager Picture reference set at construction.
 */
package kr.co.bribetra.jphoto.eventbus.event;

import kr.co.bribetra.jphoto.DataManager.Picture;

public class UpdatePictureEvent {
	private Picture mPicture;

	public UpdatePictureEvent(Picture p) {
		mPicture = p;
	}

	public Picture getPicture() {
		return mPicture;
	}
}
