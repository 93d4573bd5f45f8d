/*
 * Points the media content authority at a folder of real pictures, then drives a first launch: the
 * help pages are tapped through, each activity started in turn is built and brought up, and the
 * last screen's texts and pixels are reported. settle runs between steps so that posted work and
 * background loads finish before the next step reads the views. tapTutorialPage finds the shown
 * page through its fragment's index argument.
 */
package kr.co.bribetra.jphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.FolderMediaProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher activity under Robolectric, with the device's
 * pictures served from the folder given as -Dphotos, follows the activities that get started
 * (tapping through the tutorial as a first-time user does), prints what the screen shows and saves
 * a screenshot to target/jphoto-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JPhotoStart {

	@Test
	public void start() throws Exception {
		// With no -Dphotos the path is empty, which is no directory, so the run stops at once with
		// the usage text.
		File photos = new File(System.getProperty("photos", ""));
		if (!photos.isDirectory()) {
			throw new IllegalArgumentException("Give a folder of JPEG pictures as -Dphotos=<folder>");
		}
		FolderMediaProvider.setFolder(photos);
		// Registering the provider under the media authority sends the app's picture queries to
		// the folder set just above, so setFolder has to come first.
		Robolectric.setupContentProvider(FolderMediaProvider.class, "media");

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher intent is handed to HelpActivity, the type the tutorial loop casts to;
		// setup runs create, start and resume.
		Activity activity = Robolectric.buildActivity(HelpActivity.class, launch).setup().get();
		settle();
		// At most six taps; the loop ends early as soon as a tap makes the help activity finish.
		for (int page = 1; !activity.isFinishing() && page <= 6; page++) {
			System.out.println("Tutorial page " + page);
			tapTutorialPage((HelpActivity) activity);
			settle();
		}
		Intent next;
		// Each started intent is built into the activity to inspect next, so a chain of starts is
		// followed to its end; getNextStartedActivity takes the intent off the queue, so none is
		// followed twice.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
			// Robolectric does not give window focus to built activities, so it is given here to
			// run whatever the activity does on gaining focus.
			activity.onWindowFocusChanged(true);
			settle();
		}

		System.out.println("Activity: " + activity.getClass().getSimpleName());
		if (activity instanceof MainActivity) {
			MainActivity main = (MainActivity) activity;
			System.out.println("Title: " + main.getSupportActionBar().getTitle());
			System.out.println("Subtitle: " + main.getSupportActionBar().getSubtitle());
			System.out.println("Date list:");
			// Prints each day group in mGroups order, in the same form the date list shows.
			for (String gid : DataManager.inst().mGroups) {
				DataManager.Group g = DataManager.inst().mUidToGroup.get(gid);
				System.out.println("  " + MainActivity.convertToDate(g.title, g.pictureCount));
			}
		}
		View decor = activity.getWindow().getDecorView();
		System.out.println("Texts on the screen:");
		printTexts(decor);

		// The bitmap takes the decor's laid-out size; NATIVE graphics mode is what makes draw
		// produce real pixels.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File out = new File("target/jphoto-start.png");
		FileOutputStream os = new FileOutputStream(out);
		shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	/** Taps the tutorial page that the pager shows, as the user does. */
	static void tapTutorialPage(HelpActivity help) {
		// The pager's current item is matched against each fragment's index argument, since the
		// fragment list is not kept in page order and may hold null entries.
		int shown = ((ViewPager) help.findViewById(R.id.pager)).getCurrentItem();
		for (Fragment f : help.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getArguments().getInt("index") == shown) {
				// Only the first matching fragment is tapped; when none matches, nothing happens.
				f.getView().findViewWithTag(100).performClick();
				return;
			}
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE or has no on-screen area is skipped together with its whole
		// subtree.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Runs the main looper while the app's own threads finish their work. */
	private static void settle() throws InterruptedException {
		// Stops after 20 checks in a row find the main looper idle, about 400 ms of quiet at 20 ms
		// each, or after 1000 rounds, about 20 seconds; any busy check puts the count back to
		// zero.
		for (int quiet = 0, i = 0; quiet < 20 && i < 1000; i++) {
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
