/*
 * Robolectric tests of the gallery's grouping, layout and full-screen viewer, mostly run on JPEG
 * pictures made through the Photos base class with given sizes and capture times. Pictures are
 * grouped by day and, within a day, into sections that split where neighbouring shots are more
 * than ten minutes apart; each section lays its thumbnails in a 320-wide grid. dateList and
 * sections read what the user sees, the spinner items and the sections of the shown page.
 * PlaceGeocoder and Rows replace the geocoder and the media provider so that place names and raw
 * cursor rows come from the test.
 */
package kr.co.bribetra.jphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

import kr.co.bribetra.jphoto.eventbus.event.LoadGroupEvent;
import kr.co.bribetra.jphoto.eventbus.event.ReloadGalleryEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends Photos {

	/** Two days: a wide 12:30 and narrow 12:20 and 12:10 shots, then 11:00; and one shot the day before. */
	private void twoDays() throws Exception {
		// Ten-minute steps from 12:30 to 12:10 keep three shots in one section; the 70-minute gap
		// to 11:00 starts a second.
		photo("a.jpg", 400, 300, "2026.03.01 12:30:00");
		photo("b.jpg", 300, 400, "2026.03.01 12:20:00");
		photo("c.jpg", 300, 400, "2026.03.01 12:10:00");
		photo("d.jpg", 300, 400, "2026.03.01 11:00:00");
		photo("e.jpg", 300, 400, "2026.02.27 09:00:00");
	}

	static List<String> dateList(MainActivity main) {
		// The first Spinner in the window holds the action bar's day list; its items read as day,
		// weekday and picture count.
		Spinner spinner = find(main.getWindow().getDecorView(), Spinner.class).get(0);
		SpinnerAdapter adapter = spinner.getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i).toString());
		}
		return items;
	}

	static List<JPhotoScrollView.SubGroupLayout> sections(MainActivity main) {
		// For a page already shown, instantiateItem hands back its existing fragment, whose mSV
		// holds that page's sections.
		View page = ((GroupFragment) main.mGroupPagerAdapter.instantiateItem(main.mViewPager,
				main.mViewPager.getCurrentItem())).mSV;
		return find(page, JPhotoScrollView.SubGroupLayout.class);
	}

	@Test
	public void browsesTheGalleryByDay() throws Exception {
		twoDays();
		MainActivity main = gallery().get();

		// The loading ProgressDialog was shown and is no longer attached by the time gallery()
		// returns.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow());
		// Days run newest first, so the day with four shots leads, each item showing its picture
		// count.
		assertEquals(Arrays.asList("2026.03.01 Sun (4)", "2026.02.27 Fri (1)"), dateList(main));
		assertEquals(2, main.mViewPager.getAdapter().getCount());

		List<JPhotoScrollView.SubGroupLayout> sections = sections(main);
		assertEquals(2, sections.size());
		assertEquals("12:30", sections.get(0).mSubGroup.title);
		assertEquals("11:00", sections.get(1).mSubGroup.title);
		// The wide shot spans the width; the two narrow ones share a row.
		List<RelativeLayout.LayoutParams> cells = sections.get(0).mLayouts;
		// In a 320-wide row the wide a.jpg takes the whole width at margin 0, and the narrow b.jpg
		// and c.jpg take 160 each at margins 0 and 160.
		assertEquals(Arrays.asList(0, 320, 0, 160, 160, 160), Arrays.asList(cells.get(0).leftMargin,
				cells.get(0).width, cells.get(1).leftMargin, cells.get(1).width, cells.get(2).leftMargin,
				cells.get(2).width));
		// Equal top margins show the two narrow cells share one row.
		assertEquals(cells.get(1).topMargin, cells.get(2).topMargin);
		assertEquals(3, find(sections.get(0), PictureMainThumb.class).size());

		// Choosing a day in the action bar list moves the pager to it, and paging back moves the
		// list selection back, keeping the two in step.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		settle();
		assertEquals(1, main.mViewPager.getCurrentItem());
		assertEquals("2026.02.27", main.getSupportActionBar().getSubtitle());

		main.mViewPager.setCurrentItem(0);
		settle();
		assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("2026.03.01", main.getSupportActionBar().getSubtitle());

		// Reloading a group through the event bus keeps the day keys, in yyyyMMdd form, in the
		// same order.
		EventBus.getDefault().post(new LoadGroupEvent(main, 0));
		settle();
		assertEquals(Arrays.asList("20260301", "20260227"), DataManager.inst().mGroups);
	}

	/** Answers, for every Geocoder the app makes, what the test gives it. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Static, so a test sets it before the activity makes a Geocoder; every getFromLocation
		 * call returns this list whatever the coordinates.
		 */
		static List<Address> places;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return places;
		}
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void opensAPictureFullScreen() throws Exception {
		twoDays();
		File far = photo("f.jpg", 300, 400, "2026.02.27 08:00:00");
		// f.jpg, the last of six pictures, is the only one with GPS data, so only its page shows a
		// place.
		gps(far, "37/1,34/1,0/1", "126/1,58/1,0/1");
		Address place = new Address(Locale.KOREA);
		place.setCountryName("Korea");
		place.setLocality("Seoul");
		place.setSubLocality("Jongno");
		PlaceGeocoder.places = Arrays.asList(place);
		ActivityController<MainActivity> gallery = gallery();
		MainActivity main = gallery.get();

		PictureMainThumb thumb = find(sections(main).get(0), PictureMainThumb.class).get(1);
		thumb.findViewById(R.id.iv_picture).performClick();
		// The intent is peeked rather than taken, so follow can still build the viewer from it,
		// and it is kept to deliver the viewer's result later.
		Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(Constants.SEND_TO_VIEWER, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		PictureViewActivity viewer = follow(main, PictureViewActivity.class).get();
		// Opening b.jpg, the second thumb, gives the day with its full weekday as title and a
		// 12-hour time as subtitle.
		assertEquals("2026.03.01 Sunday", viewer.getSupportActionBar().getTitle());
		assertEquals("12:20 PM", viewer.getSupportActionBar().getSubtitle());

		ImageViewTouchViewPager pager = (ImageViewTouchViewPager) viewer.findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());
		// Index 5 is f.jpg, since pages run newest first across both days.
		pager.setCurrentItem(5);
		settle();
		assertEquals("2026.02.27 Friday", viewer.getSupportActionBar().getTitle());
		// The subtitle joins country, locality and sublocality, each followed by a space, hence
		// the trailing space.
		assertEquals("Korea Seoul Jongno ", viewer.getSupportActionBar().getSubtitle());

		// Tag 1005 matches page index 5, as tag 1001 matches the second picture in
		// rotationRebuildsTheLivePages.
		PictureViewActivity.PictureViewImage page = (PictureViewActivity.PictureViewImage) pager.findViewWithTag(1005);
		ImageViewTouch image = (ImageViewTouch) page.getImageView();
		// The bitmap loads in the background, so settle repeats, up to 300 times, until the
		// drawable arrives.
		for (int i = 0; image.getDrawable() == null && i < 300; i++) {
			settle();
		}
		// Unzoomed, a drag turns the page; zoomed in, it pans the picture.
		assertFalse(pager.canScroll(page, false, -10, 100, 100));
		// zoomTo animates over 100 ms, so the looper is idled a full second before checking that a
		// -10 drag now goes to the picture instead of the pager.
		image.zoomTo(3f, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(pager.canScroll(page, false, -10, 100, 100));
		// Each tap toggles the action bar: hidden after the first, shown again after the second.
		tap(image);
		assertFalse(viewer.getSupportActionBar().isShowing());
		tap(image);
		assertTrue(viewer.getSupportActionBar().isShowing());

		viewer.onBackPressed();
		assertTrue(viewer.isFinishing());
		// The viewer's result is handed back with receiveResult; with f.jpg shown last, the
		// gallery moves to page 1, the earlier day.
		shadowOf(main).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		settle();
		assertEquals(1, main.mViewPager.getCurrentItem());
	}

	private void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap; idling a second lets delayed
		// tap handling, such as a double-tap timeout, run.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void viewerReloadsTheGalleryForAPictureNotLoadedYet() throws Exception {
		twoDays();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PictureViewActivity.class)
				.putExtra("pictureId", "5");
		// No gallery is built first, so the viewer has to load the pictures itself; id 5 ends up
		// at page 4, on the earlier day.
		ActivityController<PictureViewActivity> c = Robolectric.buildActivity(PictureViewActivity.class, open).setup();
		settle();
		assertEquals(4, ((ImageViewTouchViewPager) c.get().findViewById(R.id.pager)).getCurrentItem());
		assertEquals("2026.02.27 Friday", c.get().getSupportActionBar().getTitle());
	}

	@Test
	public void rotationRebuildsTheLivePages() throws Exception {
		twoDays();
		gallery();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PictureViewActivity.class)
				.putExtra("pictureId", "2");
		ActivityController<PictureViewActivity> c = Robolectric.buildActivity(PictureViewActivity.class, open).setup();
		settle();
		ViewGroup pager = (ViewGroup) c.get().findViewById(R.id.pager);
		PictureViewActivity.PictureViewImage page = (PictureViewActivity.PictureViewImage) pager.findViewWithTag(1001);
		View before = page.getImageView();
		Configuration land = new Configuration(c.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(land);
		settle();
		// The same page object gets a new image view and still has two children, and each pager
		// child holds exactly one ImageViewTouch, so the rebuild adds no duplicates.
		assertNotSame(before, page.getImageView());
		assertEquals(2, page.getChildCount());
		assertEquals(pager.getChildCount(), find(pager, it.sephiroth.android.library.imagezoom.ImageViewTouch.class).size());
		tap(page.getImageView());
		assertFalse(c.get().getSupportActionBar().isShowing());
	}

	@Test
	public void comesBackWhereItWas() throws Exception {
		twoDays();
		ActivityController<MainActivity> gallery = gallery();
		gallery.get().mViewPager.setCurrentItem(1);
		settle();
		// recreate saves and restores instance state, so both the gallery page and the list
		// selection survive.
		gallery.recreate();
		settle();
		assertEquals(1, gallery.get().mViewPager.getCurrentItem());
		assertEquals(1, gallery.get().getSupportActionBar().getSelectedNavigationIndex());

		Intent open = new Intent(RuntimeEnvironment.getApplication(), PictureViewActivity.class)
				.putExtra("pictureId", "1");
		ActivityController<PictureViewActivity> viewer = Robolectric.buildActivity(PictureViewActivity.class, open).setup();
		settle();
		((ImageViewTouchViewPager) viewer.get().findViewById(R.id.pager)).setCurrentItem(3);
		settle();
		// Page 3 is d.jpg, so the 11:00 AM subtitle after recreating shows the viewer was restored
		// rather than reopened on picture 1.
		viewer.recreate();
		settle();
		assertEquals(3, ((ImageViewTouchViewPager) viewer.get().findViewById(R.id.pager)).getCurrentItem());
		assertEquals("11:00 AM", viewer.get().getSupportActionBar().getSubtitle());
	}

	/** Serves the rows a test gives as the device's pictures, in the order given. */
	public static class Rows extends ContentProvider {
		/**
		 * Static and shared by every Rows instance, so the rows a test adds before the provider is
		 * set up are what each query returns, whatever the selection or sort order.
		 */
		static MatrixCursor cursor = new MatrixCursor(new String[] { Media._ID, Media.DATA, Media.DATE_TAKEN,
				Media.DATE_ADDED, Media.DESCRIPTION, Media.LATITUDE, Media.LONGITUDE, Media.MINI_THUMB_MAGIC,
				Media.ORIENTATION, Media.WIDTH, Media.HEIGHT });

		static void add(int id, Long taken, long added) {
			// Every row is 4 by 3 with orientation 0 and no place data; taken may be null, and
			// added is in seconds.
			cursor.addRow(new Object[] { id, "/none/" + id + ".jpg", taken, added, null, null, null, null, 0, 4, 3 });
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Gives milliseconds in the JVM's default time zone, the unit of the date-taken column.
	 */
	private static long at(String time) throws Exception {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(time).getTime();
	}

	@Test
	public void groupsByDayAndTenMinuteGaps() throws Exception {
		Rows.add(1, at("2026.03.01 12:30:00"), 0);
		Rows.add(2, at("2026.03.01 12:20:00"), 0);
		Rows.add(3, at("2026.03.01 12:09:59"), 0);
		// Row 4's taken time is 0 and row 5's is null; both fall back to the date added, converted
		// here from milliseconds to seconds, which gives times 090000 and 080000.
		Rows.add(4, 0L, at("2026.02.27 09:00:00") / 1000);
		Rows.add(5, null, at("2026.02.27 08:00:00") / 1000);
		Robolectric.setupContentProvider(Rows.class, "media");
		DataManager dm = DataManager.inst();
		// The reload reads the Rows cursor just registered under the media authority.
		EventBus.getDefault().post(new ReloadGalleryEvent(RuntimeEnvironment.getApplication(), true));
		settle();

		assertEquals(Arrays.asList("20260301", "20260227"), dm.mGroups);
		DataManager.Group day = dm.mUidToGroup.get("20260301");
		// 12:30 and 12:20 are exactly ten minutes apart and stay together; 12:09:59 is ten minutes
		// and one second after 12:20, so it starts the second section, titled by its own hour and
		// minute, 12:09.
		assertEquals(Arrays.asList("20260301_1", "20260301_2"), day.subgroups);
		assertEquals(3, day.pictureCount);
		assertEquals(Arrays.asList("1", "2"), dm.mUidToSubGroup.get("20260301_1").uids);
		assertEquals("12:30", dm.mUidToSubGroup.get("20260301_1").title);
		assertEquals("12:09", dm.mUidToSubGroup.get("20260301_2").title);
		assertEquals("090000", dm.mUidToPicture.get("4").time);
		assertEquals(2, dm.mUidToGroup.get("20260227").pictureCount);
		assertEquals("080000", dm.mUidToPicture.get("5").time);
	}

	@Test
	public void placesPicturesInTwoColumns() throws Exception {
		photo("a.jpg", 300, 400, "2026.03.01 12:05:00");
		photo("b.jpg", 400, 300, "2026.03.01 12:04:00");
		photo("c.jpg", 300, 400, "2026.03.01 12:03:00");
		photo("d.jpg", 300, 400, "2026.03.01 12:02:00");
		photo("e.jpg", 300, 400, "2026.03.01 12:01:00");
		MainActivity main = gallery().get();
		List<Integer> placed = new ArrayList<Integer>();
		// Trace: a.jpg is narrow but the next one, b.jpg, is wide, so a.jpg spans 0/320; b.jpg
		// spans 0/320; c.jpg and d.jpg share a row at 0 and 160; e.jpg, left alone, spans 0/320.
		for (RelativeLayout.LayoutParams cell : sections(main).get(0).mLayouts) {
			placed.add(cell.leftMargin);
			placed.add(cell.width);
		}
		// A narrow picture before a wide one and a last one alone in its row span the width.
		assertEquals(Arrays.asList(0, 320, 0, 320, 0, 160, 160, 160, 0, 320), placed);
	}

	@Test
	public void convertToDateKeepsATitleThatDoesNotParse() {
		// A title that parses as a day gets its short weekday added; any other title is kept as it
		// is, with the count in parentheses.
		assertEquals("2026.03.01 Sun (2)", MainActivity.convertToDate("2026.03.01", 2));
		assertEquals("Trip (3)", MainActivity.convertToDate("Trip", 3));
	}
}
