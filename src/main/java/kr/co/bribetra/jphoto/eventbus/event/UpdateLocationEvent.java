/*
 * Event pairing a picture identifier with a GeoPoint, both set once in the constructor and read
 * back through getters.
 */
package kr.co.bribetra.jphoto.eventbus.event;

import com.google.android.maps.GeoPoint;

public class UpdateLocationEvent {
	private String mPicId;
	private GeoPoint mGeoPoint;

	public UpdateLocationEvent(String picId, GeoPoint p) {
		mPicId = picId;
		mGeoPoint = p;
	}

	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}

	public String getPictureId() {
		return mPicId;
	}
}
