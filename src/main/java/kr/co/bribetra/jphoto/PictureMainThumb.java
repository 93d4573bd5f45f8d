/*
 * Shows one picture as a rounded thumbnail tile and reports taps or selection changes to a
 * PictureMainThumbListener. Callers set the max width and then call inflatePictureItem(), which
 * inflates the item layout once and sizes the image to that width using the picture's aspect
 * ratio. load() has Universal Image Loader decode the file into the ImageView, and unload()
 * recycles that bitmap and cancels any pending display task. The mLoaded flag keeps load() and
 * unload() from running twice in a row, and a failed load clears it so load() can run again.
 * setEditMode() switches taps between selecting and opening.
 */
package kr.co.bribetra.jphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import kr.co.bribetra.jphoto.DataManager.Picture;

public class PictureMainThumb extends RelativeLayout { 
	/**
	 * onClickPicture fires for taps outside edit mode. onSelectPicture fires in edit mode after
	 * the picture's selected flag has been flipped.
	 */
	public interface PictureMainThumbListener{
		void onClickPicture(Picture picture);
		void onSelectPicture(Picture picture);
	}
	
	
	Picture mPicture = null;
	View mViewRoot = null;
	int mMaxWidth = 0;
	/**
	 * The size the image is laid out at, computed by inflatePictureItem() from mMaxWidth.
	 * getInnerPictureDrawSize() returns this same object.
	 */
	Point mPtInnerViewSize = new Point();
	PictureMainThumbListener mListener = null;

	/**
	 * True from the start of load() until unload() or a reported failure. It keeps both methods
	 * from repeating.
	 */
	private boolean	mLoaded = false;
	
	@Override
	protected void onDetachedFromWindow() {
	}

	public int	getMaxWidth()				{	return mMaxWidth;	}
	public void	setListener(PictureMainThumbListener listener)				{	mListener = listener;	}
	public void setMaxWidth(int maxWidth)	{	mMaxWidth = maxWidth;}
	Point getInnerPictureDrawSize() 		{ return mPtInnerViewSize; }
	
	/**
	 * Needs inflatePictureItem() first, since mViewRoot and mPicture are used. It does nothing while
	 * already loaded.
	 */
	public void load()
	{
		if(!mLoaded)
		{
			mLoaded = true;
			
			final ImageView ivPicture = (ImageView) mViewRoot.findViewById(R.id.iv_picture);
			ivPicture.setScaleType(ScaleType.CENTER_CROP);
			// Looked up on this layout, which contains mViewRoot. It stays hidden until a failure
			// needs it.
			final TextView tv = (TextView) findViewById(R.id.msg);
			tv.setVisibility(View.GONE);

			ImageLoader imageLoader = ImageLoader.getInstance();
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and power-of-two
			// in-sampling shrinks large files. EXIF orientation is applied and nothing is kept in
			// the memory cache. RoundedBitmapDisplayer gets a 1dp corner radius and a 7dp margin,
			// both converted to pixels.
			DisplayImageOptions	options = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.ic_error)
			.resetViewBeforeLoading(true)
			.cacheInMemory(false)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer((int) Utils.DPtoPx(1), (int) Utils.DPtoPx(7)))
			.build();
			imageLoader.displayImage(String.format("file://%s", mPicture.data), ivPicture,				
					options,
					new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{

				}

				@Override
				public void onLoadingFailed(String imageUri, final View view, final FailReason failReason)
				{
					// The view changes are posted through Utils.mHandler rather than made inside
					// the loader callback.
					Utils.mHandler.post(new Runnable() {
						@Override
						public void run() {
							String message = null;
							switch (failReason.getType())
							{
								case IO_ERROR:
									message = "Input/Output error";
									break;
								case DECODING_ERROR:
									message = "Image can't be decoded";
									break;
								case NETWORK_DENIED:
									message = "Downloads are denied";
									break;
								case OUT_OF_MEMORY:
									message = "Out Of Memory error";
									break;
								// Any other FailReason type falls through to a generic text.
								default:
									message = "Unknown error";
									break;
							}

							ImageView iv = (ImageView) view;
							iv.setScaleType(ScaleType.CENTER); // 오류가 날 경우는, 사진의 중앙에 작게 표시함.
							tv.setVisibility(View.VISIBLE);
							tv.setText(message);
							// Clearing the flag lets a later load() try again; until then the tile
							// keeps the error drawable and the message.
							mLoaded = false;
						}
					});

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
				
			});
		}
	}
	public void unload()
	{
		if(mLoaded)
		{
			mLoaded = false;
			{
				// The tile is tagged -1 each time it unloads.
				this.setTag(-1);
			}
			
			ImageView ivPicture = (ImageView) mViewRoot.findViewById(R.id.iv_picture);
			Drawable drawable = ivPicture.getDrawable();
			// Only a BitmapDrawable exposes a bitmap to recycle, and the isRecycled check keeps a
			// bitmap from being recycled twice. Clearing the callback detaches the drawable from
			// the view.
			if(drawable != null && drawable instanceof BitmapDrawable)
			{
				BitmapDrawable d = (BitmapDrawable) drawable;
				Bitmap bitmap = d.getBitmap();
				if(bitmap != null && !bitmap.isRecycled())
					bitmap.recycle();
				drawable.setCallback(null);
			}

			// Image Loader 가 취소하도록 한다.
			ImageLoader.getInstance().cancelDisplayTask(ivPicture);
		}
	}

	public PictureMainThumb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PictureMainThumb(Context context, AttributeSet attrs)	{
		super(context, attrs);
	}

	public PictureMainThumb(Context context) {
		super(context);
	}
	
	/**
	 * The checkbox toggles itself on click, so only mPicture is synced there. An image click must set
	 * the checkbox by hand. Selection changes only when a listener is set.
	 */
	public void setEditMode(boolean editMode)
	{
		final CheckBox checkBox = (CheckBox) mViewRoot.findViewById(R.id.check);
		checkBox.setChecked(mPicture.selected);
		if(checkBox != null)
		{
			if(editMode)
			{
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mListener != null)
						{
							mPicture.selected = !mPicture.selected;
							mListener.onSelectPicture(mPicture);
						}
					}
				});
			}
			else
			{
				checkBox.setVisibility(View.GONE);
			}
		}
		final ImageView ivPhoto = (ImageView) mViewRoot.findViewById(R.id.iv_picture);
		if(ivPhoto != null)
		{
			if(editMode)
			{
				ivPhoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mListener != null)
						{
							mPicture.selected = !mPicture.selected;
							checkBox.setChecked(mPicture.selected);
							mListener.onSelectPicture(mPicture);
						}
					}
				});
			}
			else
			{
				// Outside edit mode a tap opens the picture and leaves selected untouched.
				ivPhoto.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mListener != null)
							mListener.onClickPicture(mPicture);
					}
				});
				
			}
		}
	}
	
	public Picture GetPictureItem() {
		return mPicture;
	}

	/**
	 * Set mMaxWidth before calling. Height keeps the aspect ratio: a 4000x3000 picture with
	 * maxWidth 300 gives ratio 0.75 and 300x225. picture.size.x must be non-zero.
	 */
	public void inflatePictureItem(Picture picture)
	{
		mPicture = picture;
		// A null picture is still stored, but the layout is left as it was.
		if (picture != null) {
			// The layout is inflated only on the first call; later calls reuse it and only resize.
			if(mViewRoot == null)
			{
				mViewRoot = View.inflate(getContext(), R.layout.picture_item, null);
				addView(mViewRoot);

			}
			
			// aspect ratio 유지하면서 width 를 maxWidth 에 맞춰 resize 한다.
			float ratio = (float)picture.size.y / (float)picture.size.x;
			// The cast truncates: a 1080x1920 picture at maxWidth 300 gives 300 * 1.7777 = 533.33,
			// laid out as 300x533.
			mPtInnerViewSize.set(mMaxWidth, (int)((float)mMaxWidth * ratio));
		
			ImageView ivPicture = (ImageView) mViewRoot.findViewById(R.id.iv_picture);
			if(ivPicture != null)
			{
				// Copying the current params keeps the layout's other settings, and only width and
				// height are replaced.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) ivPicture.getLayoutParams());
				lp.width = mPtInnerViewSize.x;
				lp.height = mPtInnerViewSize.y;
				ivPicture.setLayoutParams(lp);
			}
			
			// The root container gets the same size, so the tile matches the image.
			RelativeLayout rlRoot = (RelativeLayout) mViewRoot.findViewById(R.id.rl_root);
			if(rlRoot != null)
			{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) rlRoot.getLayoutParams());
				lp.width = mPtInnerViewSize.x;
				lp.height = mPtInnerViewSize.y;
				rlRoot.setLayoutParams(lp);
			}
		}
	}
}
