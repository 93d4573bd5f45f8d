package kr.co.bribetra.jphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.providers.media.FolderMediaProvider;

import de.greenrobot.event.EventBus;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared Robolectric setup: fresh singletons, a media provider serving a temporary folder's
 * JPEG files, and a bus whose background handlers the test can wait for.
 */
public abstract class Photos {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File folder;
	private ThreadPoolExecutor pool;

	@Before
	public void resetApp() throws Exception {
		// Utils' handler belongs to the thread that loads Utils first, as in the app: the main one.
		Utils.mHandler.getLooper();
		folder = tmp.newFolder("DCIM");
		FolderMediaProvider.setFolder(folder);
		Robolectric.setupContentProvider(FolderMediaProvider.class, "media");
		setStatic(DataManager.class, "gInst", null);
		setStatic(EventBus.class, "defaultInstance", null);
		pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		EventBus.builder().executorService(pool).throwSubscriberException(true).installDefaultEventBus();
	}

	@After
	public void stopBus() {
		pool.shutdownNow();
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Writes a w x h JPEG taken at the given "yyyy.MM.dd HH:mm:ss" time (its file time). */
	protected File photo(String name, int w, int h, String taken) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, w, h);
		File file = new File(folder, name);
		ImageIO.write(image, "jpg", file);
		file.setLastModified(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(taken).getTime());
		return file;
	}

	protected static void gps(File file, String lat, String lon) throws Exception {
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon);
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		long time = file.lastModified();
		exif.saveAttributes();
		file.setLastModified(time);
	}

	/** Runs the main looper until the bus's background handlers and the posted work are done. */
	protected void settle() throws InterruptedException {
		for (int quiet = 0, i = 0; quiet < 8 && i < 1000; i++) {
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(10);
		}
	}

	/** The views of a class under the given one, in drawing order. */
	static <T> List<T> find(View view, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(view)) {
			found.add(cls.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), cls));
			}
		}
		return found;
	}

	/** Launches the manifest's launcher activity as the launcher does. */
	protected ActivityController<HelpActivity> launch(Intent extras) throws InterruptedException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
		settle();
		return help;
	}

	/** Starts the activity that the given one asked for last, and gives its window the focus. */
	protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls)
			throws InterruptedException {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Robolectric lists every start in its for-result queue too.
		shadowOf(from).getNextStartedActivityForResult();
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		c.get().onWindowFocusChanged(true);
		settle();
		return c;
	}

	/** Launches the app after its tutorial was seen once and follows it into the gallery. */
	protected ActivityController<MainActivity> gallery() throws InterruptedException {
		Utils.setApplication(RuntimeEnvironment.getApplication());
		Utils.setPrefBoolean("firstLaunch", false);
		return follow(launch(null).get(), MainActivity.class);
	}
}
