/*
 * Event wrapping the SubGroup reference passed to the constructor, exposed through one getter.
 */
package kr.co.bribetra.jphoto.eventbus.event;

import kr.co.bribetra.jphoto.DataManager.SubGroup;

public class UpdatePictureLayoutCompletedEvent {
	private SubGroup mSubGroup;
	
	public UpdatePictureLayoutCompletedEvent(SubGroup sg) {
		mSubGroup = sg;
	}
	
	public SubGroup getSubGroup() {
		return mSubGroup;
	}

}
