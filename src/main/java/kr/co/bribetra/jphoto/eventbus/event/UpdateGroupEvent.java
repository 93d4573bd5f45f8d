/*
 * Event wrapping one DataManager Group reference stored by the constructor.
 */
package kr.co.bribetra.jphoto.eventbus.event;

import kr.co.bribetra.jphoto.DataManager.Group;

public class UpdateGroupEvent {
	private Group mGroup;

	public UpdateGroupEvent(Group g) {
		mGroup = g;
	}

	public Group getGroup() {
		return mGroup;
	}
}
