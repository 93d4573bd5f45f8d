/*
 * Event wrapping the SubGroup reference given to the constructor, exposed through getSubGroup.
 */
package kr.co.bribetra.jphoto.eventbus.event;

import kr.co.bribetra.jphoto.DataManager.SubGroup;

public class UpdateSubGroupEvent {
	private SubGroup mSubGroup;

	public UpdateSubGroupEvent(SubGroup g) {
		mSubGroup = g;
	}

	public SubGroup getSubGroup() {
		return mSubGroup;
	}
}
