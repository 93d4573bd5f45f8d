/*
 * Stand-in for imagezoom's utils.ExifUtils, which the served imagezoom 1.0.5 lacks: the rotation
 * that a file's EXIF orientation asks for.
 */
package it.sephiroth.android.library.imagezoom.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

	/** 0, 90, 180 or 270; 0 when the file has no EXIF orientation or can't be read. */
	public static int getExifOrientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
