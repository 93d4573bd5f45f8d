/*
 * Stand-in for the halib library's SSImageDrawable, which no registry serves: a Drawable that
 * loads its RefBitmap's bitmap through the ref's loader (on a background thread when asked),
 * reports it through OnLoadedBitmap and draws it in its bounds.
 */
package kr.co.sysavan.halib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

public class SSImageDrawable extends Drawable {
	private static final SSOneThreadExecutor gLoaderThread = new SSOneThreadExecutor("SSImageLoader");

	protected final SSImageManager mMgr;
	protected final SSImageManager.RefBitmap mRef;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public SSImageDrawable(SSImageManager mgr, SSImageManager.RefBitmap ref, boolean backthreadLoad,
			boolean recycleIfRefZero) {
		mMgr = mgr;
		mRef = ref;
		if (ref.bitmap != null) {
			OnLoadedBitmap(ref.bitmap, false);
		} else if (backthreadLoad) {
			new SSAsyncTask<Long, Long, Long>() {
				@Override
				protected Long doInBackground(Long... params) {
					OnLoadedBitmap(mRef.loader.OnLoad(mRef, this), true);
					return null;
				}
			}.execute(gLoaderThread);
		} else {
			OnLoadedBitmap(ref.loader.OnLoad(ref, null), false);
		}
	}

	public void OnLoadedBitmap(Bitmap bmp, boolean bBackThread) {
		mRef.bitmap = bmp;
		if (bBackThread) {
			mMgr.getHandler().post(new Runnable() {
				@Override
				public void run() {
					invalidateSelf();
				}
			});
		} else {
			invalidateSelf();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bmp = mRef.bitmap;
		if (bmp != null && !bmp.isRecycled()) {
			canvas.drawBitmap(bmp, null, getBounds(), mPaint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		Bitmap bmp = mRef.bitmap;
		return bmp == null ? -1 : bmp.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		Bitmap bmp = mRef.bitmap;
		return bmp == null ? -1 : bmp.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
