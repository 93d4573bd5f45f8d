/*
 * Builds one full-screen photo page. A plain ImageView preview shows the picture first, and once
 * the file is decoded it is swapped for a zoomable ImageViewTouch. createPictureImage() sizes the
 * preview to the screen width with the picture's aspect ratio and centres it. It backs the preview
 * with an SSImageDrawable whose loader decodes the file at up to twice that size. The loader posts
 * the swap to the image manager's handler, so mImageView stays null until that post runs, which
 * canScroll() depends on.
 */
package kr.co.bribetra.jphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import it.sephiroth.android.library.imagezoom.utils.DecodeUtilsForFile;

import kr.co.bribetra.jphoto.DataManager.Picture;
import kr.co.sysavan.halib.SSImageDrawable;
import kr.co.sysavan.halib.SSImageManager;
import kr.co.sysavan.sspatcher.SSAsyncTask;

public class PictureViewItem extends RelativeLayout { 
	View mRLRoot = null;
	Matrix	mImageMatrix = null;
	ImageView mPreview = null;
	ImageViewTouch mImageView = null;
	
	/**
	 * mImageView stays null until the decoded bitmap has been posted; until then it cannot scroll.
	 */
	public boolean canScroll(int direction) {
		return mImageView != null && mImageView.canScroll(direction);
	}
	public PictureViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PictureViewItem(Context context, AttributeSet attrs)	{
		super(context, attrs);
	}

	public PictureViewItem(Context context) {
		super(context);
	}
	
	public void createPictureImage(final Picture picture)
	{
		final DisplayMetrics dm = Utils.getDisplayMetrics();
		mRLRoot = View.inflate(getContext(), R.layout.picture_page_item, null);
		addView(mRLRoot);
		final RelativeLayout rlRoot = (RelativeLayout) mRLRoot.findViewById(R.id.rl_root);
		mPreview = new ImageView(getContext());

		// 전체 화면 사이즈로 표시된다.
		final Point originSize = Utils.getInnerPhotoOriginSize(picture.data);
		// Example: a 1080-pixel-wide screen and a 4000x3000 original give ptImg 1080x810.
		final Point ptImg = new Point(dm.widthPixels, (int) (dm.widthPixels * ((float)originSize.y/(float)originSize.x)));



		final SSImageManager mgr = SSImageManager.inst();
		SSImageManager.RefBitmap ref = mgr.alloc("@rawfile:" + picture.data, new SSImageManager.IImageLoader(){
			@Override
			public Bitmap OnLoad(SSImageManager.RefBitmap ref, SSAsyncTask<Long, Long, Long> task) {
				// Decoding at up to twice the screen-fitted size keeps detail for zooming without
				// going past the original. For the example above, min(4000, 2160) and min(3000,
				// 1620) give 2160x1620.
				Point decodeSize = new Point(Math.min(originSize.x, ptImg.x * 2), Math.min(originSize.y, ptImg.y * 2));

				final Bitmap bmp = DecodeUtilsForFile.decodeFromFile(getContext(), picture.data, decodeSize.x, decodeSize.y);
				// The view swap is posted to the manager's handler instead of being done inside
				// the loader.
				mgr.getHandler().post(new Runnable() {
					@Override
					public void run() {
						rlRoot.removeView(mPreview);

						mImageView = new ImageViewTouch(getContext());
						mImageView.setVisibility(View.VISIBLE);
						mImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
						mImageView.setScaleType(ScaleType.MATRIX);

						// A fresh identity matrix.
						Matrix imageMatrix = new Matrix();
						// 전체 화면 사이즈로 표시된다.
						mImageView.setImageBitmap(bmp, imageMatrix, -1, -1);

						rlRoot.addView(mImageView);
					}
				});
				// The same bitmap is returned to the manager for the preview's drawable and is
				// also set on the zoom view.
				return bmp;
			}
			
		});
		
		// Status Bar 의 높이만큼 주센터를 잡을때 빼줘야 한다.
		Rect visibleFrame= new Rect();
		Window window= Utils.getActivity().getWindow();
		
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// The top of the visible frame is taken as the status bar height.
		int statusBarHeight= visibleFrame.top;

		// Same argument order as PictureDrawable's constructor, with the back-thread loading and
		// recycle flags both set.
		SSImageDrawable ret = new SSImageDrawable(mgr, ref, true, true);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ptImg.x, ptImg.y);
		// Centres the preview in the area below the status bar. With heightPixels 1920, ptImg.y
		// 810 and a 63-pixel bar, topMargin is (1920 - 810 - 63) / 2 = 523. leftMargin is 0
		// because ptImg.x equals the screen width.
		lp.topMargin = (dm.heightPixels - ptImg.y - statusBarHeight) / 2;
		lp.leftMargin = (dm.widthPixels - ptImg.x) / 2;
		mPreview.setLayoutParams(lp);
		mPreview.setImageDrawable(ret);
		mPreview.setScaleType(ScaleType.FIT_CENTER);

		// image 가 없을 경우 배경이 검게 나오지 않고 회색으로 나오도록 함.
		mPreview.setBackgroundColor(Color.GRAY);
		
		rlRoot.addView(mPreview);
	}
	

}
