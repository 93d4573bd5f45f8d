/*
 * Converts one GeoPoint to a location string on its own thread, then posts the result to the
 * callback through the given Handler, so the callback runs on that handler's thread.
 */
package kr.co.bribetra.jphoto;

import android.os.Handler;

import com.google.android.maps.GeoPoint;

public class LocationThread extends Thread 
{
	private Handler mHandler;
	private GeoPoint mGeoPoint;
	private OnLocation mLocCallback;
	
	public interface OnLocation{
		public void onLocation(String city);		
	}
	
	public LocationThread(Handler handler, GeoPoint geoPoint, OnLocation locCallback) {
		mHandler = handler;
		this.mGeoPoint = geoPoint;
		this.mLocCallback = locCallback;		
	}
	
	@Override
	public void run() {
		final String ret = Utils.ConvertPointToLocation(this.mGeoPoint);
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				mLocCallback.onLocation(ret);
			}		
		});
	}
}
