/*
 * Stand-in for imagezoom's utils.DecodeUtilsForFile, which the served imagezoom 1.0.5 lacks:
 * decodes a file sampled down by powers of two to what the asked size needs.
 */
package it.sephiroth.android.library.imagezoom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DecodeUtilsForFile {
	private static final int THUMB_WIDTH = 512;
	private static final int THUMB_HEIGHT = 384;

	/** Null when the file does not decode. */
	public static Bitmap decodeFromFile(Context context, String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (opt.outWidth / (sample * 2) >= maxWidth && opt.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opt);
	}

	/** The thumbnail file, else the original at thumbnail size; null when neither decodes. */
	public static Bitmap decodeThumbFile(String thumbPath, String originPath) {
		Bitmap bmp = thumbPath == null ? null : BitmapFactory.decodeFile(thumbPath);
		if (bmp == null && originPath != null) {
			bmp = decodeFromFile(null, originPath, THUMB_WIDTH, THUMB_HEIGHT);
		}
		return bmp;
	}
}
