/*
 * Event bundling a Picture, its SubGroup, a Point size and a full-width flag, all stored by
 * reference at construction and read back through getters.
 */
package kr.co.bribetra.jphoto.eventbus.event;

import android.graphics.Point;

import kr.co.bribetra.jphoto.DataManager.Picture;
import kr.co.bribetra.jphoto.DataManager.SubGroup;

public class UpdatePictureLayoutEvent {
	private Picture mPicture;
	private SubGroup mSubGroup;
	private Point mSize;
	private boolean mFullWidth;

	/**
	 * The argument order differs from the field order: s is the size stored in mSize.
	 */
	public UpdatePictureLayoutEvent(Picture p, SubGroup sg, Point s,
			boolean fullWidth) {
		mPicture = p;
		mSize = s;
		mSubGroup = sg;
		mFullWidth = fullWidth;
	}

	public Picture getPicture() {
		return mPicture;
	}

	public Point getSize() {
		return mSize;
	}

	public SubGroup getSubGroup() {
		return mSubGroup;
	}

	public boolean getIsFullWidth() {
		return mFullWidth;
	}
}
