/*
 * Exercises HelpActivity's six-page tutorial, both on first launch and from the gallery's Help
 * item, with taps, rotation and the back key. It also covers the gallery's back key: the exit
 * toast, the three-second double press and the review prompt that comes on certain starts. The
 * last test follows local push reminders from photo days to the scheduled alarms, the notification
 * and the gallery page a tap opens. Preferences such as firstLaunch and startCount decide what
 * each launch shows, and they persist between launches within one test.
 */
package kr.co.bribetra.jphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.bribetra.jphoto.eventbus.event.ReloadGalleryEvent;
import kr.co.sysavan.sspush.SSLocalPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends Photos {

	private static int shownPage(HelpActivity help) {
		// Zero-based index of the page the tutorial pager currently shows.
		return ((ViewPager) help.findViewById(R.id.pager)).getCurrentItem();
	}

	@Test
	public void firstLaunchShowsTheTutorial() throws Exception {
		HelpActivity help = launch(null).get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());
		ImageView first = (ImageView) find(pager.getChildAt(0), ImageView.class).get(0);
		assertEquals(R.drawable.tutorial_01, shadowOf(first.getDrawable()).getCreatedFromResId());
		// Five taps step through pages 1 to 5 without leaving; only the sixth tap, on the last
		// page, finishes the tutorial and starts MainActivity.
		for (int page = 0; page < 5; page++) {
			JPhotoStart.tapTutorialPage(help);
			assertEquals(page + 1, shownPage(help));
		}
		assertNull(shadowOf(help).getNextStartedActivity());
		JPhotoStart.tapTutorialPage(help);
		settle();
		assertTrue(help.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

		// Within the same test the tutorial has already been seen, so this launch finishes
		// HelpActivity at once and goes on to the gallery.
		HelpActivity later = launch(null).get();
		assertTrue(later.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpOutlivesARotation() throws Exception {
		// The intro extra set to false opens the pages as help, not as the first-launch tutorial.
		Intent help = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("intro", false);
		ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class, help).setup();
		JPhotoStart.tapTutorialPage(c.get());
		// The page reached must survive recreate: the second tap lands on page 2, not page 1.
		c.recreate();
		JPhotoStart.tapTutorialPage(c.get());
		assertEquals(2, shownPage(c.get()));
	}

	@Test
	public void backLeavesTheTutorialForTheGallery() throws Exception {
		HelpActivity help = launch(null).get();
		JPhotoStart.tapTutorialPage(help);
		// Back during the first-run tutorial does not just close it; it starts the gallery as the
		// last page would.
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpShowsTheSamePagesAndCloses() throws Exception {
		MainActivity main = gallery().get();
		EditTest.menu(main).performIdentifierAction(Constants.ID_ACTION_BAR_HELP, 0);
		HelpActivity help = follow(main, HelpActivity.class).get();
		assertFalse(help.isFinishing());
		// Opened from the Help item, tapping through all six pages closes help without starting
		// anything, unlike the first-run tutorial.
		for (int page = 0; page < 6; page++) {
			JPhotoStart.tapTutorialPage(help);
		}
		settle();
		assertTrue(help.isFinishing());
		assertNull(shadowOf(help).getNextStartedActivity());

		EditTest.menu(main).performIdentifierAction(Constants.ID_ACTION_BAR_HELP, 0);
		help = follow(main, HelpActivity.class).get();
		// Back from help opened in the gallery likewise only closes it.
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
		assertNull(shadowOf(help).getNextStartedActivity());
	}

	/** Presses back; a review prompt it brings is the latest alert dialog. */
	private static void back(MainActivity main) {
		// Cleared first, so a null latest dialog after the key press means this press brought no
		// prompt.
		ShadowAlertDialog.reset();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backAsksForAReviewOnTheSecondStart() throws Exception {
		MainActivity first = gallery().get();
		// The first start answers back with the exit toast only.
		back(first);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());

		MainActivity second = gallery().get();
		back(second);
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you enjoy JPhoto? Please leave a review in the store.", shadowOf(review).getMessage());
		// Accepting opens the store's details page for the app's package and finishes the gallery;
		// the third start then asks no more.
		review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent store = shadowOf(second).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=kr.co.bribetra.jphoto"), store.getData());
		assertTrue(second.isFinishing());

		MainActivity third = gallery().get();
		back(third);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void declinedReviewClosesAndAsksAgainLater() throws Exception {
		Utils.setApplication(RuntimeEnvironment.getApplication());
		// Presetting startCount makes this gallery launch one on which back brings the prompt.
		Utils.setPrefInt("startCount", 2);
		MainActivity main = gallery().get();
		back(main);
		// Declining closes the gallery and kills the process, but leaves reviewed unset, so a
		// later listed start can ask again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(Utils.getPrefBoolean("reviewed", false));
	}

	@Test
	public void reviewPromptComesOnTheListedStartsOnly() throws Exception {
		Utils.setApplication(RuntimeEnvironment.getApplication());
		List<Integer> prompted = new ArrayList<Integer>();
		ActivityController<MainActivity> gallery = gallery();
		// Each recreate runs the gallery's creation again and counts as a new start. No prompt is
		// answered in this loop, so none of them stops the later ones.
		for (int start = 1; start <= 31; start++) {
			back(gallery.get());
			if (ShadowAlertDialog.getLatestAlertDialog() != null) {
				prompted.add(start);
			}
			gallery.recreate();
		}
		assertEquals(Arrays.asList(2, 3, 4, 10, 20, 30), prompted);
	}

	@Test
	public void secondBackWithinThreeSecondsCloses() throws Exception {
		MainActivity main = gallery().get();
		// Keys other than back are not consumed by the gallery.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		back(main);
		// Waiting 3.1 seconds lets the first press lapse, so the next press only warns again and
		// the third, right after it, closes.
		Thread.sleep(3100);
		back(main);
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void remindsOfBusyDays() throws Exception {
		// Nine photos on 2026.03.01 and ten on 2026.02.27, each a minute apart on its day.
		for (int i = 0; i < 9; i++) {
			photo("a" + i + ".jpg", 30, 40, "2026.03.01 12:0" + i + ":00");
		}
		for (int i = 0; i < 10; i++) {
			photo("b" + i + ".jpg", 30, 40, "2026.02.27 09:0" + i + ":00");
		}
		MainActivity main = gallery().get();
		Context app = RuntimeEnvironment.getApplication();
		// Reloading with the flag set makes the gallery plan its reminders; settle waits for the
		// bus's background handler and the main looper.
		EventBus.getDefault().post(new ReloadGalleryEvent(main, true));
		settle();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Five reminders are expected: the first about two days ahead and tied to 2026.02.27, the
		// day with ten photos, and the last about 21 days ahead; the delta allows a minute of
		// drift. The other four carry no data and a general message.
		assertEquals(5, alarms.getScheduledAlarms().size());
		List<SSLocalPush.LocalPushItem> items = SSLocalPush.getRegisteredLocalPushes(app);
		assertEquals(5, items.size());
		long day = 24 * 3600 * 1000L;
		assertEquals(2 * day, items.get(0).time - System.currentTimeMillis(), 60000);
		assertEquals(21 * day, items.get(4).time - System.currentTimeMillis(), 60000);
		assertEquals("20260227", items.get(0).data);
		assertEquals("Remember 2026.02.27? Take a look back at that day.", items.get(0).msg);
		for (SSLocalPush.LocalPushItem item : items.subList(1, 5)) {
			assertEquals("", item.data);
			assertEquals("Take a look back at your pictures in JPhoto.", item.msg);
		}

		// Firing the earliest alarm's PendingIntent posts a notification titled JPhoto with the
		// first reminder's message.
		alarms.peekNextScheduledAlarm().operation.send();
		settle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("JPhoto", shadowOf(shown).getContentTitle());
		assertEquals(items.get(0).msg, shadowOf(shown).getContentText());

		// The notification's intent goes through the launcher activity into the gallery, which the
		// test expects on page 1.
		Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
		HelpActivity help = launch(tapped).get();
		MainActivity opened = follow(help, MainActivity.class).get();
		assertEquals(1, opened.mViewPager.getCurrentItem());

		// A localpushinfo extra that does not parse leaves the gallery on page 0 instead of
		// failing.
		help = launch(new Intent().putExtra("localpushinfo", "{data")).get();
		assertEquals(0, follow(help, MainActivity.class).get().mViewPager.getCurrentItem());
	}
}
