/*
 * Full-screen, swipeable photo viewer over the picture list held by the shared DataManager
 * singleton. The pager shows one page per id in mPictures. PicturePageAdapter builds each page as
 * a PictureViewImage, which loads its bitmap asynchronously and is tagged position+1000 so other
 * code can find it. Single taps toggle the overlay action bar, whose title and subtitle come from
 * the current picture's date, time and location; a missing place name is requested and returned
 * through UpdateLocationEvent on the EventBus. Sharing picks a target app, media-scans the file to
 * get a content Uri, then sends ACTION_SEND. The activity stays registered with the EventBus from
 * onCreate to onDestroy for reload, location and progress events.
 */
package kr.co.bribetra.jphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kr.co.bribetra.jphoto.DataManager.Picture;
import kr.co.bribetra.jphoto.DataManager.SubGroup;
import kr.co.bribetra.jphoto.eventbus.event.LoadingDialogEvent;
import kr.co.bribetra.jphoto.eventbus.event.ReloadGalleryCompletedEvent;
import kr.co.bribetra.jphoto.eventbus.event.ReloadGalleryEvent;
import kr.co.bribetra.jphoto.eventbus.event.UpdateLocationEvent;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.ssutils.SSUtils;

public class PictureViewActivity extends SherlockActivity {

	/**
	 * Request code passed through the app chooser to startActivityForResult for the share target.
	 */
	private int SEND_TO_OTHER_APP = 3;
	/**
	 * Share target package, class and request code, saved by sendToOtherAppIntent and read later
	 * in onScanCompleted, because the media scan completes asynchronously.
	 */
	private String mSendPackageName = "";
	private String mSendClsName = "";
	private int mSendRequestCode = 0;
	/**
	 * Id of the picture on screen. It starts from the intent or the saved state, is updated by
	 * onPageSelected, and is used for the title, for matching location results and for sharing.
	 */
	private String mCurPicId = "";
	private DataManager mDataManager;
	private DisplayImageOptions mOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private ImageViewTouchViewPager mPageViewer;
	
	private Handler mHandler = new Handler();
	
	private GestureDetector mTapGestureDetector = null;
	private Runnable mHideRunnable = null;
	/**
	 * Filled once in onCreate and left alone afterwards.
	 */
	private Point mScreenSize = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds every attached page after a configuration change. The tag minus 1000 gives the
		// adapter position, for example tag 1003 gives position 3, which indexes mPictures to find
		// the picture.
		for ( int i = 0; i < mPageViewer.getChildCount(); i++ ) {
			PictureViewImage p = (PictureViewImage) mPageViewer.getChildAt(i);			
			int idx = (Integer)p.getTag() - 1000;			
			// unload frees the old bitmap and views before initWithPicture creates new ones and
			// starts a fresh load.
			p.unload();
			p.initWithPicture(mDataManager.mUidToPicture.get(mDataManager.mPictures.get(idx)));
			// The listener must be attached again because initWithPicture created a new
			// ImageViewTouch.
			p.getImageView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mTapGestureDetector.onTouchEvent(event);
					// Returning false lets the ImageViewTouch still receive the event for zoom and
					// pan; the detector only watches for taps.
					return false;
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Adds a single Share action, always shown in the action bar, that opens the app chooser.
		MenuItem itemShare = menu.add(100, Constants.ID_ACTION_BAR_VIEWER_SHARE, 101, R.string.share);
		itemShare.setIcon(R.drawable.ic_action_social_share_white) 
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
					sendToOtherApp();
					return true;
				}					
			}).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button behaves like Back; every item reports as handled.
		if ( item.getItemId() == android.R.id.home ) {
			onBackPressed();
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Without unregistering, EventBus would keep delivering events to the destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features and flags are set before super.onCreate and setContentView, since
		// features cannot be requested once content exists.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.picture_view);
		
		// The alpha byte EE leaves the bar slightly translucent over the photo.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EE0089A6")));
		getSupportActionBar().show();
		getSupportActionBar().setTitle(R.string.app_name);
		
		if ( mScreenSize == null ) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			mScreenSize = new Point();
			// Display.getSize is used from API 13 on; older devices fall back to getWidth and
			// getHeight.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
				display.getSize(mScreenSize); 
			} else {
				mScreenSize.x = display.getWidth();
				mScreenSize.y = display.getHeight();
			}
		}
		
		// UIL options
		mOptions = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.ic_error)
			.resetViewBeforeLoading(true)
			.cacheInMemory(false)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();

		// Get adapter & photo id
		PicturePageAdapter adap = new PicturePageAdapter();
		// The adapter reads its data straight from DataManager.inst(), so it works before
		// mDataManager is assigned further down.
		adap.setContext(this);
		// A saved id overrides the intent extra, so a recreated activity returns to the last page
		// viewed rather than the one it was opened with.
		String picId = getIntent().getStringExtra("pictureId");
		if ( savedInstanceState != null ) {
			picId = savedInstanceState.getString("KEY_PICTURE_ID");
		}

		// onSingleTapConfirmed fires only after the double-tap timeout passes, so double taps
		// meant for zooming do not toggle the bar.
		mTapGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Clears any pending hide task before the tap toggles the bar.
				if ( mHideRunnable != null ) {
					mHandler.removeCallbacks(mHideRunnable);
					mHideRunnable = null;
				}
				if ( getSupportActionBar().isShowing() ) {
					getSupportActionBar().hide();
					return false;
				} else {
					mHideRunnable = new Runnable() {
						@Override
						public void run() {
							mHideRunnable = null;
						}
					};
					// The title is refreshed before showing, because onPageSelected skips
					// updateTitle while the bar is hidden.
					updateTitle();
					getSupportActionBar().show();
					return super.onSingleTapConfirmed(e);
				}
			}		
		});

		// Set before the pager is wired up so the page listener and updateTitle have an id to use.
		mCurPicId = picId;
			
		// Make view
		mPageViewer = (ImageViewTouchViewPager)findViewById(R.id.pager);
		mPageViewer.setAdapter(adap);
		mPageViewer.setPageTransformer(true, new DepthPageTransformer());
		mPageViewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				
				// The position indexes mPictures, the same list getCount measures, so position and
				// id stay aligned.
				mCurPicId = mDataManager.mPictures.get(position);
				if ( getSupportActionBar().isShowing() ) {
					updateTitle();
				}
				
				// Looks up the page by its position+1000 tag and starts a load only when the page
				// exists and is not already flagged as loaded.
				PictureViewImage p = (PictureViewImage)mPageViewer.findViewWithTag(position + 1000);
				if ( p != null && !p.getLoaded() ) {
					p.load(mDataManager.mUidToPicture.get(mCurPicId));
				}
				
				// Report the group of the current picture to the caller
				Picture pic = mDataManager.mUidToPicture.get(mCurPicId);
				// The result is replaced on every page change, so the caller receives the group of
				// the last picture shown.
				SubGroup sg = mDataManager.mUidToSubGroup.get(pic.subgroupId);
				Intent intent = new Intent();
				intent.putExtra("groupId", sg.groupId);
				setResult(RESULT_OK, intent);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Update view
		Picture pic = null;
		// Refreshes the page count from DataManager before jumping to the requested picture.
		adap.notifyDataSetChanged();
		mDataManager = DataManager.inst();
		// pic.index is used as the pager position. If the map is absent or the id is not found, a
		// gallery reload is posted instead, and the ReloadGalleryCompletedEvent handler then moves
		// to mCurPicId.
		if ( mDataManager.mUidToPicture != null ) {			
			pic = mDataManager.mUidToPicture.get(picId);
			if ( pic != null ) {
				mPageViewer.setCurrentItem(pic.index);
				updateTitle();
			}
		}
		if ( pic == null ) {
			EventBus.getDefault().post(new ReloadGalleryEvent(this, false));
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-null id is saved, so onCreate can fall back to the intent extra.
		if ( mCurPicId != null ) {
			outState.putString("KEY_PICTURE_ID", mCurPicId);
		}
	}
	
	/**
	 * Runs on the main thread after a gallery reload: it refreshes the page count and, only if the
	 * current id now resolves, jumps to it and redraws the title.
	 */
	public void onEventMainThread(ReloadGalleryCompletedEvent evt) {
		mPageViewer.getAdapter().notifyDataSetChanged();
		Picture pic = mDataManager.mUidToPicture.get(mCurPicId);
		if ( pic != null ) {
			mPageViewer.setCurrentItem(pic.index);
			updateTitle();
		}
	}	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Each time the window gains focus, this activity is registered as the current activity
		// and application with the helper singletons.
		if ( hasFocus ) {
			SSPatcher.inst().setParentActivity(this);
			SSUtils.setApp(getApplication());
			Utils.setActivity(this);
			Utils.setApplication(getApplication());
		}
	}
	
	/**
	 * Runs on an EventBus background thread, so the lookup in Utils.ConvertPointToLocation stays
	 * off the UI thread. updateTitle posts this same event type, so this handler receives it. The
	 * result is applied only if it still matches the picture on screen, which drops late answers
	 * for pages already swiped away.
	 */
	public void onEventBackgroundThread(UpdateLocationEvent locEvent) {
		if ( mCurPicId.equals(locEvent.getPictureId()) ) {
			final String location = Utils.ConvertPointToLocation(locEvent.getGeoPoint());
			// mHandler was created on the main thread, so the subtitle change runs there.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					getSupportActionBar().setSubtitle(location);
				}
			});			
		}
	}
	
	/**
	 * Sets the title to the reformatted date. The subtitle is the stored location when coordinates
	 * exist, or an asynchronous lookup when no location is stored yet, or the time when there are
	 * no coordinates. The time "HHmmss" becomes "hh:mm a", for example 143005 becomes 02:30 PM.
	 */
	private void updateTitle() {

		String latitude;
		String longitude;
		String dateText;
		String timeText;
		String location;

		// Locks on the shared DataManager so all five fields come from one consistent read.
		synchronized ( mDataManager ) {
			Picture pic = mDataManager.mUidToPicture.get(mCurPicId);
			latitude = pic.latitude;
			longitude = pic.longitude;
			dateText = pic.date;
			timeText = pic.time;
			location = pic.location;
		}
				
		// 날짜, 시간 표시 형식 변환
		DateFormat dayKeyFormat, dayTitleFormat, timeKeyFormat, timeTitleFormat;
		dayKeyFormat = new SimpleDateFormat("yyyyMMdd");
		dayTitleFormat = new SimpleDateFormat("yyyy.MM.dd EEEE");
		timeKeyFormat = new SimpleDateFormat("HHmmss");
		timeTitleFormat = new SimpleDateFormat("hh:mm a");
		Date date;

		// If the date fails to parse, the time is left unconverted too, and the raw strings are
		// shown.
		try {
			date = dayKeyFormat.parse(dateText);
			dateText = dayTitleFormat.format(date);
			date = timeKeyFormat.parse(timeText);
			timeText = timeTitleFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		getSupportActionBar().setTitle(dateText);
		
		if ( latitude != null && longitude != null ) {
			if ( location != null ) {
				getSupportActionBar().setSubtitle(location);
			} else {				
				// GeoPoint takes microdegrees, so a latitude of 37.5 becomes 37500000.
				GeoPoint geoPoint = new GeoPoint((int)(Float.parseFloat(latitude) * 1E6f), (int)(Float.parseFloat(longitude) * 1E6f));
				EventBus.getDefault().post(new UpdateLocationEvent(mCurPicId, geoPoint));
			}
		} else {
			getSupportActionBar().setSubtitle(timeText);
		}
	}
	
	/**
	 * Any exception while building the chooser is swallowed, so the Share action then does nothing
	 * visible.
	 */
	void sendToOtherApp() {
		try {
			startActivityForResultUsingSelection(this, SEND_TO_OTHER_APP, null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only records the target and connects to the media scanner. The send happens in the scanner
	 * callbacks: connect, scan the file, then start the target activity.
	 */
	private void sendToOtherAppIntent(String packageName, String clsName, int requestCode) {
		mSendPackageName = packageName;
		mSendClsName = clsName;
		mSendRequestCode = requestCode;
		mediaScanner = new MediaScannerConnection(getApplicationContext(), mediaScannerClient);
		mediaScanner.connect();		
	}
	
	MediaScannerConnection mediaScanner = null;
	/**
	 * Callbacks arrive in order: onMediaScannerConnected scans the current picture's file, then
	 * onScanCompleted receives its content Uri.
	 */
	MediaScannerConnection.MediaScannerConnectionClient mediaScannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {		
		@Override
		public void onScanCompleted(String path, Uri uri) {
			// The connection is no longer needed once the Uri is known.
			mediaScanner.disconnect();
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			// An explicit class name sends straight to the chosen activity, skipping the system
			// chooser.
			intent.setClassName(mSendPackageName, mSendClsName);
			startActivityForResult(intent, mSendRequestCode);
		}
		
		@Override
		public void onMediaScannerConnected() {
			Picture pic = mDataManager.mUidToPicture.get(mCurPicId);
			mediaScanner.scanFile(pic.data, null);
		}
	};
	
	/**
	 * Lists activities that accept ACTION_SEND of image/jpeg, sorts them by KnownPkgInfos
	 * priority, and drops any whose package contains an ignore substring. One match is used
	 * directly, several open a picker dialog, and none does nothing.
	 */
	public void startActivityForResultUsingSelection(Activity act, final int requestCode, String ignoreContainingPackageNames[]) {
	
		final PackageManager pm = act.getPackageManager();
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
				
		Collections.sort(resInfos, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo lhs, ResolveInfo rhs) {
				int lhsPriority = KnownPkgInfos.getPriority(lhs.activityInfo.packageName);
				int rhsPriority = KnownPkgInfos.getPriority(rhs.activityInfo.packageName);
				// Ascending order: a lower priority value sorts first.
				return (lhsPriority > rhsPriority) ? 1 : (lhsPriority < rhsPriority) ? -1 : 0;
			}
		});
		
		// toString returns the label, which ArrayAdapter shows as the row text.
		class ListItem {
			public final String name;
			public final Drawable icon;
			public final String packageName;
			public final String packageClassName;
		
			public ListItem(String text, Drawable icon, String packageName, String packageClassName) {
				this.name = text;
				this.icon = icon;
				this.packageName = packageName;
				this.packageClassName = packageClassName;
			}
			
			@Override
			public String toString() {
				return name;
			}
		}
		
		final ArrayList<ListItem> items = new ArrayList<ListItem>();		
		Iterator<ResolveInfo> iterator = resInfos.iterator();
		while ( iterator.hasNext() ) {
			
			ResolveInfo resInfo = iterator.next();
			String pkgName = resInfo.activityInfo.packageName;
			boolean ignore = false;
			// Substring match; a null ignore list filters nothing.
			if ( pkgName != null && ignoreContainingPackageNames != null ) {
				for ( String ignoreName : ignoreContainingPackageNames ) {
					if ( pkgName.contains(ignoreName) ) ignore = true;
				}
			}

			if ( pkgName != null ) {
				if ( !ignore ) {
					String packageClassName = resInfo.activityInfo.name;
					CharSequence label = resInfo.loadLabel(pm);
					Drawable icon = resInfo.loadIcon(pm);
					items.add(new ListItem(label.toString(), icon, pkgName, packageClassName));
				}
			}
		}

		// With zero items neither branch runs and no share starts.
		if ( items.size() == 1 ) {
			
			sendToOtherAppIntent(items.get(0).packageName, items.get(0).packageClassName, requestCode);

		} else if ( items.size() > 1 ) {

			final ListAdapter adapter = new ArrayAdapter<ListItem>(act, android.R.layout.select_dialog_item, android.R.id.text1, items) {
				@Override
				public View getView(final int position, View convertView, final ViewGroup parent) {
					final View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					DisplayMetrics dm = Utils.getDisplayMetrics();
					// Converts 32dp to pixels with rounding; at density 2.0 it gives (int)64.5 =
					// 64 px, and 5dp below gives 10 px.
					int dpS = (int) (32 * dm.density + 0.5f);
					ListItem li = items.get(position);
					// setCompoundDrawables draws nothing unless the drawable bounds are set first.
					li.icon.setBounds(0, 0, dpS, dpS);
					tv.setCompoundDrawables(items.get(position).icon, null, null, null);
					int dp5 = (int) (5 * dm.density + 0.5f);
					tv.setCompoundDrawablePadding(dp5);
					return v;
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(R.string.title_choose_app);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the row index, in the same order as items.
					sendToOtherAppIntent(items.get(which).packageName, items.get(which).packageClassName, requestCode);
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	
	protected ProgressDialog mProgressDialog = null;
	/**
	 * Total from the last show event, used as the denominator for progress updates.
	 */
	protected int mCount = 0;
	public void onEventMainThread(LoadingDialogEvent dlgEvent) {
		// Three cases: show creates or reuses the dialog, dismiss hides it, and any other event
		// type is a progress update.
		if ( dlgEvent.getEventType().equals(LoadingDialogEvent.EVENT_SHOW) ) {
			if ( mProgressDialog == null ) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
			}
			mProgressDialog.setMessage(dlgEvent.getMessage()); 
			mProgressDialog.setMax(dlgEvent.getCount());
			mProgressDialog.setProgress(0);
			mProgressDialog.show();
			
			mCount = dlgEvent.getCount();
			setSupportProgressBarVisibility(true);
			
		} else if ( dlgEvent.getEventType().equals(LoadingDialogEvent.EVENT_DISMISS) ) {
			if ( mProgressDialog != null ) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			setSupportProgressBarVisibility(false);
		} else {
			if ( mProgressDialog != null ) {
				mProgressDialog.setProgress(dlgEvent.getCount());
			}
			// The count becomes a percent and then times 100, because the window progress bar runs
			// from 0 to 10000; 30 of 120 gives 25, then 2500.
			int percent = (int)((float)dlgEvent.getCount() / (float)mCount * 100f);
			int progressValue = percent * 100;
			setSupportProgress(progressValue);
		}
	}	
		

	/**
	 * position is the page's offset from the centered page. Pages leaving to the left slide
	 * normally, while a page coming from the right stays in place, fading and shrinking. At 0.5 it
	 * has alpha 0.5, scale 0.875 and translation -width/2.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.75f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				// Resets values a page may still carry from the fading range, since the same view
				// moves between ranges.
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);

				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);

				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}
		

	
	/**
	 * One pager page: a centered spinner beneath a zoomable ImageViewTouch. initWithPicture builds
	 * the views and loads, load fetches the bitmap, and unload tears everything down so the page
	 * can be rebuilt.
	 */
	public class PictureViewImage extends RelativeLayout {

		ImageViewTouch mImageView = null;
		TextView mAddress = null;
		ProgressBar mSpinner = null;
		boolean mLoaded = false;
		
		public PictureViewImage(Context context) {
			super(context);
		}

		public PictureViewImage(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public PictureViewImage(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Cancels the pending display task first so the loader does not deliver into this view
		 * afterwards, then recycles the bitmap to free its memory at once.
		 */
		public void unload() {
			if ( mImageView != null ) {
				
				ImageLoader.getInstance().cancelDisplayTask(mImageView);
				Drawable d = mImageView.getDrawable();
				if ( d != null && d instanceof BitmapDrawable ) {
					Bitmap bitmap = ((BitmapDrawable)(d)).getBitmap();
					if ( bitmap != null && !bitmap.isRecycled() ) {
						bitmap.recycle();
					}
					d.setCallback(null);
				}
			}
			// After this, mImageView and mSpinner are null until initWithPicture runs again.
			removeAllViews();
			mImageView = null;
			mSpinner = null;
			mLoaded = false;
		}
		
		public boolean getLoaded() {
			return mLoaded;
		}
		
		public boolean canScroll(int direction) {
			return mImageView.canScroll(direction);
		}
		
		public ImageView getImageView() {
			return mImageView; 
		}

		public void load(Picture pic) {
			// Flagged before the asynchronous load finishes, so onPageSelected does not start a
			// second load for this page.
			mLoaded = true;
			
			mImageLoader.displayImage(String.format("file://%s", pic.data), mImageView, mOptions, new SimpleImageLoadingListener() {		
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mSpinner.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					String message = null;
					// Maps the loader's failure type to the toast text.
					switch (failReason.getType()) {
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
						case UNKNOWN:
							message = "Unknown error";
							break;
					}
					Toast.makeText(PictureViewActivity.this, message, Toast.LENGTH_SHORT).show();
					mSpinner.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					((ImageViewTouch)view).setImageBitmap(loadedImage, null, 1f, 3f);
					mLoaded = true;
				}
			});
		}
		
		/**
		 * Builds fresh views and starts loading at once. The spinner is added first, so the image
		 * view draws above it.
		 */
		public void initWithPicture(Picture pic) {

			// Spinner				
			mSpinner = new ProgressBar(PictureViewActivity.this);
			mImageView = new ImageViewTouch(PictureViewActivity.this);
			mImageView.setScaleEnabled(true);
			mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mImageView.setLayoutParams(lp);

			RelativeLayout.LayoutParams lpSpinner = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpSpinner.addRule(RelativeLayout.CENTER_IN_PARENT);
			mSpinner.setLayoutParams(lpSpinner);				
			addView(mSpinner);
			addView(mImageView);
			
			load(pic);
		}		
	}
	
	/**
	 * Page count is read from DataManager on every call. Each page view is its own key object, and
	 * destroyItem unloads a page's bitmap before removing it.
	 */
	class PicturePageAdapter extends PagerAdapter {
		Activity mAct = null;

		@Override
		public int getCount() {
			return DataManager.inst().mPictures.size();
		}
		
		public void setContext(PictureViewActivity ctx) {
			mAct = ctx;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself, so identity is enough.
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			PictureViewImage pv = (PictureViewImage)object;
			pv.unload();
			container.removeView(pv);
		}
		
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			getLayoutInflater(); 
			String picId = DataManager.inst().mPictures.get(position);
			Picture pic = DataManager.inst().mUidToPicture.get(picId);
			PictureViewImage p = new PictureViewImage(PictureViewActivity.this);
			p.initWithPicture(pic);					
			// The tag is position+1000, so position 0 gets 1000; onPageSelected and
			// onConfigurationChanged find and decode pages by this value.
			p.setTag(position+1000);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			p.setLayoutParams(lp);
			view.addView(p, 0);
			
			// Each new image view forwards touches to the shared tap detector.
			p.getImageView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					mTapGestureDetector.onTouchEvent(event);
					return false;
				}				
			});
			
			return p;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View container) {
		}
	}	
}
