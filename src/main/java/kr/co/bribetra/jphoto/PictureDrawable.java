/*
 * Builds PictureDrawable objects that get their bitmap through the shared SSImageManager. Each
 * static factory allocates a RefBitmap under a prefixed string key, gives it a loader callback,
 * and wraps the ref in a new PictureDrawable with a back-thread flag and a recycle flag. The
 * loaders decode from a bitmap already in memory, a thumbnail file, an app resource, a local file
 * or an asset. Most of them fall back to createDummyBitmap() when decoding yields null. When the
 * base class reports a loaded bitmap, the drawable passes itself to an optional OnLoadedListener.
 */
package kr.co.bribetra.jphoto;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import it.sephiroth.android.library.imagezoom.utils.DecodeUtilsForFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kr.co.sysavan.halib.SSImageDrawable;
import kr.co.sysavan.halib.SSImageManager;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.ssutils.SSUtils;

public class PictureDrawable extends SSImageDrawable
{
	/**
	 * Callback for code that must react once this drawable's bitmap is loaded; it receives the
	 * drawable itself.
	 */
	public interface OnLoadedListener
	{
		public void OnLoaded(PictureDrawable sender);
	}
	/**
	 * Holds a single listener: setting a new one replaces the old, and null turns notification
	 * off.
	 */
	protected OnLoadedListener mOnLoadedListener;
	public void setOnLoadedListener(OnLoadedListener l) {mOnLoadedListener = l;}
	@Override
	public void OnLoadedBitmap(Bitmap bmp, boolean bBackThread) {
		super.OnLoadedBitmap(bmp, bBackThread);
		if(mOnLoadedListener != null)
			mOnLoadedListener.OnLoaded(this);
	}
	/**
	 * One fully transparent pixel. Loaders return it instead of null, so a failed
	 * decode still yields a drawable bitmap.
	 */
	public static Bitmap createDummyBitmap()
	{
		// ARGB_8888 has an alpha channel, so the pixel can really hold Color.TRANSPARENT.
		Bitmap bmp = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, Color.TRANSPARENT);
		return bmp;
	}
	/**
	 * The loader just returns bm, so nothing is decoded and loading stays off the back thread. A
	 * null bm is passed through as is, with no dummy fallback.
	 */
	static public PictureDrawable createFromBitmap(String key, final Bitmap bm)
	{
		SSImageManager mgr = SSImageManager.inst();
		final boolean backthreadLoad = false;
		final boolean recycleIfRefZero = true;
		SSImageManager.RefBitmap ref = mgr.alloc("@bitmap:" + key, new SSImageManager.IImageLoader() {
			@Override
			public Bitmap OnLoad(SSImageManager.RefBitmap ref, SSAsyncTask<Long, Long, Long> task) {
				return bm;
			}
		});
		return new PictureDrawable(mgr, ref, backthreadLoad, recycleIfRefZero);
	}
	
	/**
	 * Decodes the thumbnail on a back thread. The key uses only imgPath; originImagePath goes only
	 * to the decoder.
	 */
	static public PictureDrawable createThumbFromMediaInfo(final String imgPath, final String originImagePath)
	{
		SSImageManager mgr = SSImageManager.inst();
		final boolean backthreadLoad = true;
		final boolean recycleIfRefZero = true;
		SSImageManager.RefBitmap ref = mgr.alloc("@thumb:" + imgPath, new SSImageManager.IImageLoader() {
			@Override
			public Bitmap OnLoad(SSImageManager.RefBitmap ref, SSAsyncTask<Long, Long, Long> task) {
				Bitmap bm = DecodeUtilsForFile.decodeThumbFile(imgPath, originImagePath);
				if(bm == null) bm = createDummyBitmap();
				return bm;
			}
		});
		return new PictureDrawable(mgr, ref, backthreadLoad, recycleIfRefZero);
	}
	
	/**
	 * Returns a resource image as it looks after JPEG compression at the given quality. The
	 * resource is decoded, compressed into a byte buffer and recycled, and the JPEG bytes are
	 * decoded again into the returned bitmap. Utils.getUniqueString() is appended to the key.
	 */
	static public PictureDrawable createPreviewWithQuality(final int previewResId, final int quality)
	{
		SSImageManager mgr = SSImageManager.inst();
		final Resources res = Utils.getApp().getResources();
		final boolean backthreadLoad = true;
		final boolean recycleIfRefZero = true;
		SSImageManager.RefBitmap ref = mgr.alloc("@preview:" + String.valueOf(previewResId) + Utils.getUniqueString(), new SSImageManager.IImageLoader() {
			@Override
			public Bitmap OnLoad(SSImageManager.RefBitmap ref, SSAsyncTask<Long, Long, Long> task) {
				Bitmap bmp = BitmapFactory.decodeResource(res, previewResId);
				
				// quality
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Android's JPEG quality runs from 0 to 100; lower values give fewer bytes and
				// more visible artifacts in the re-decoded bitmap.
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
				// Recycling comes only after compress() has written its bytes, because a recycled
				// bitmap can no longer be read.
				bmp.recycle();
				return BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
			}
		});
		return new PictureDrawable(mgr, ref, backthreadLoad, recycleIfRefZero);
	}
	
	static public PictureDrawable createLocalImageThumbWithOption(final String filePath, final int maxWidth, final int maxHeight, boolean thread)
	{
		SSImageManager mgr = SSImageManager.inst();
		final boolean backthreadLoad = thread;
		final boolean recycleIfRefZero = true;
		SSImageManager.RefBitmap ref = mgr.alloc("@file_thumb:" + filePath, new SSImageManager.IImageLoader() {
			@Override
			public Bitmap OnLoad(SSImageManager.RefBitmap ref, SSAsyncTask<Long, Long, Long> task) {
				Context context = SSUtils.getApp().getApplicationContext();
				Bitmap bmp = DecodeUtilsForFile.decodeFromFile(context, filePath, maxWidth, maxHeight);
				if(bmp == null) bmp = createDummyBitmap();
				return bmp;
			}
		});
		return new PictureDrawable(mgr, ref, backthreadLoad, recycleIfRefZero);
	}
	
	static public PictureDrawable createLocalImageFileWithOption(final String filePath, final int maxWidth, final int maxHeight, boolean thread)
	{
		SSImageManager mgr = SSImageManager.inst();
		final boolean backthreadLoad = thread;
		final boolean recycleIfRefZero = true;
		// The key is built from the path alone, not from the size limits.
		SSImageManager.RefBitmap ref = mgr.alloc("@file:" + filePath, new SSImageManager.IImageLoader() {
			@Override
			public Bitmap OnLoad(SSImageManager.RefBitmap ref, SSAsyncTask<Long, Long, Long> task) {
				Context context = SSUtils.getApp().getApplicationContext();
				Bitmap bmp = DecodeUtilsForFile.decodeFromFile(context, filePath, maxWidth, maxHeight);
				if(bmp == null) bmp = createDummyBitmap();
				return bmp;
			}
		});
		return new PictureDrawable(mgr, ref, backthreadLoad, recycleIfRefZero);
	}
	
	/**
	 * Sampling and config come from the caller's op, and the key adds Utils.getUniqueString()
	 * after the path.
	 */
	static public PictureDrawable createFromFileWithOption(final String filePath, final BitmapFactory.Options op)
	{
		SSImageManager mgr = SSImageManager.inst();
		final boolean backthreadLoad = true;
		final boolean recycleIfRefZero = true;
		SSImageManager.RefBitmap ref = mgr.alloc("@file:" + filePath + Utils.getUniqueString(), new SSImageManager.IImageLoader() {
			@Override
			public Bitmap OnLoad(SSImageManager.RefBitmap ref, SSAsyncTask<Long, Long, Long> task) {
				Bitmap bmp = BitmapFactory.decodeFile(filePath, op);
				if(bmp == null) bmp = createDummyBitmap();
				return bmp;
			}
		});
		return new PictureDrawable(mgr, ref, backthreadLoad, recycleIfRefZero);
	}
	
	static public PictureDrawable createFromAssetWithOption(final String assetPath, final BitmapFactory.Options op)
	{
		SSImageManager mgr = SSImageManager.inst();
		final Resources res = Utils.getApp().getResources();
		// Asset loads are not put on a back thread.
		final boolean backthreadLoad = false;
		final boolean recycleIfRefZero = true;
		SSImageManager.RefBitmap ref = mgr.alloc("@asset:" + assetPath + Utils.getUniqueString(), new SSImageManager.IImageLoader() {
			@Override
			public Bitmap OnLoad(SSImageManager.RefBitmap ref, SSAsyncTask<Long, Long, Long> task) {
				Bitmap ret = null;
				try {
					InputStream is = res.getAssets().open(assetPath);
					ret = BitmapFactory.decodeStream(is, null, op);
					// If open() throws, decoding and close() are skipped. If close() throws, the
					// decoded bitmap is dropped and the dummy is returned.
					is.close();
				} catch (IOException e) {
					ret = null;
				}
				if(ret == null) ret = createDummyBitmap();
				return ret;
			}
		});
		return new PictureDrawable(mgr, ref, backthreadLoad, recycleIfRefZero);
	}
	
	
	public PictureDrawable(SSImageManager mgr, SSImageManager.RefBitmap ref, boolean backthreadLoad,
			boolean recycleIfRefZero) {
		super(mgr, ref, backthreadLoad, recycleIfRefZero);
	}
}
