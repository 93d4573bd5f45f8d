/*
 * Stand-in for the halib library's SSImageManager, which no registry serves: it hands out one
 * RefBitmap per key, whose bitmap SSImageDrawable loads through the key's loader.
 */
package kr.co.sysavan.halib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.sspatcher.SSAsyncTask;

public class SSImageManager {

	public interface IImageLoader {
		Bitmap OnLoad(RefBitmap ref, SSAsyncTask<Long, Long, Long> task);
	}

	public static class RefBitmap {
		final String key;
		final IImageLoader loader;
		volatile Bitmap bitmap;

		RefBitmap(String key, IImageLoader loader) {
			this.key = key;
			this.loader = loader;
		}
	}

	private static SSImageManager gInst;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, RefBitmap> mRefs = new HashMap<String, RefBitmap>();
	private int mRecyclePixelLimit;

	public SSImageManager() {
	}

	public static synchronized SSImageManager inst() {
		if (gInst == null) {
			gInst = new SSImageManager();
		}
		return gInst;
	}

	public void setRecyclePixelLimit(int pixels) {
		mRecyclePixelLimit = pixels;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public synchronized RefBitmap alloc(String key, IImageLoader loader) {
		RefBitmap ref = mRefs.get(key);
		if (ref == null) {
			ref = new RefBitmap(key, loader);
			mRefs.put(key, ref);
		}
		return ref;
	}
}
