package kr.co.bribetra.jphoto;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager of picture_view. While the shown picture is zoomed and can still move in the drag's
 * direction, the drag pans the picture instead of turning the page.
 */
public class ImageViewTouchViewPager extends ViewPager {

	public ImageViewTouchViewPager(Context context) {
		super(context);
	}

	public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof PictureViewActivity.PictureViewImage) {
			return ((PictureViewActivity.PictureViewImage) v).canScroll(dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
