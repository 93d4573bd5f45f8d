/*
 * Robolectric tests of edit mode, deleting, sharing, taking a picture and setting a password, each
 * built on JPEG pictures made through the Photos base class. Small helpers drive the activity as a
 * user does: menu lets the activity fill a menu so items can be fired by id, actionMode reads the
 * running action mode by reflection, thumbs returns the thumbnails of the first section on the
 * shown page, and install registers fake apps with Robolectric's package manager so share and
 * camera choices have candidates. Tests that start background work call settle, sometimes in a
 * bounded loop, before they check files or started activities.
 */
package kr.co.bribetra.jphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class EditTest extends Photos {

	/**
	 * A fresh MenuBuilder filled through onCreatePanelMenu, so performIdentifierAction on it
	 * reaches the activity's own item handling as a tap on the options menu would.
	 */
	static MenuBuilder menu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/**
	 * mActionMode is private, so it is read by reflection; it is null whenever no action mode is
	 * running, which selectsPicturesInEditMode checks after finish.
	 */
	static ActionMode actionMode(MainActivity main) throws Exception {
		Field f = MainActivity.class.getDeclaredField("mActionMode");
		f.setAccessible(true);
		return (ActionMode) f.get(main);
	}

	static List<PictureMainThumb> thumbs(MainActivity main) {
		// Only the first section of the shown page is searched; after threePictures that section
		// holds a.jpg and b.jpg, while c.jpg sits on the other day's page.
		return find(GalleryTest.sections(main).get(0), PictureMainThumb.class);
	}

	/** Tells Robolectric's package manager that an app takes the given actions (for pictures). */
	static void install(String pkg, String... actions) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Each fake app is one component named pkg.Share, and that name is what the choosers show
		// as item text.
		ComponentName app = new ComponentName(pkg, pkg + ".Share");
		pm.addActivityIfNotPresent(app);
		for (String action : actions) {
			IntentFilter filter = new IntentFilter(action);
			// CATEGORY_DEFAULT lets the filter match queries made with MATCH_DEFAULT_ONLY, the
			// form used for implicit activity starts.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if (action.startsWith(Intent.ACTION_SEND)) {
				filter.addDataType("image/*");
			}
			pm.addIntentFilterForActivity(app, filter);
		}
	}

	/**
	 * a.jpg and b.jpg are one minute apart on one day and c.jpg is two days earlier, giving two
	 * day pages holding two pictures and one.
	 */
	private MainActivity threePictures() throws Exception {
		photo("a.jpg", 300, 400, "2026.03.01 12:30:00");
		photo("b.jpg", 300, 400, "2026.03.01 12:29:00");
		photo("c.jpg", 300, 400, "2026.02.27 09:00:00");
		return gallery().get();
	}

	@Test
	public void selectsPicturesInEditMode() throws Exception {
		MainActivity main = threePictures();
		// Edit mode starts with nothing selected, so the title reads Select and delete is
		// disabled.
		menu(main).performIdentifierAction(Constants.ID_ACTION_BAR_EDIT, 0);
		ActionMode mode = actionMode(main);
		assertEquals("Select", mode.getTitle());
		assertFalse(mode.getMenu().findItem(Constants.ID_ACTION_BAR_EDIT_DELETE).isEnabled());

		List<PictureMainThumb> thumbs = thumbs(main);
		// In edit mode a tap on the picture selects it instead of opening the viewer, and each
		// thumb's check box becomes visible.
		thumbs.get(0).findViewById(R.id.iv_picture).performClick();
		CheckBox second = (CheckBox) thumbs.get(1).findViewById(R.id.check);
		assertEquals(View.VISIBLE, second.getVisibility());
		second.performClick();
		assertEquals("2 selected", mode.getTitle());
		assertTrue(((CheckBox) thumbs.get(0).findViewById(R.id.check)).isChecked());
		assertTrue(mode.getMenu().findItem(Constants.ID_ACTION_BAR_EDIT_DELETE).isEnabled());
		assertTrue(mode.getMenu().findItem(Constants.ID_ACTION_BAR_EDIT_SHARE).isEnabled());

		// Finishing the mode clears every picture's selected flag and hides the check boxes again.
		mode.finish();
		assertNull(actionMode(main));
		assertEquals(View.GONE, second.getVisibility());
		for (DataManager.Picture pic : DataManager.inst().mUidToPicture.values()) {
			assertFalse(pic.selected);
		}
	}

	@Test
	public void selectionCountFollowsThePictures() throws Exception {
		MainActivity main = threePictures();
		MenuBuilder menu = menu(main);
		menu.performIdentifierAction(Constants.ID_ACTION_BAR_EDIT, 0);
		List<PictureMainThumb> thumbs = thumbs(main);
		View image = thumbs.get(0).findViewById(R.id.iv_picture);
		// Trace: the picture tap selects a.jpg (1), its check box unselects it (0), the second
		// picture tap selects it again (1), b.jpg's check box adds it (2), and a second click on
		// that box removes it (1).
		image.performClick();
		thumbs.get(0).findViewById(R.id.check).performClick();
		image.performClick();
		thumbs.get(1).findViewById(R.id.check).performClick();
		assertEquals("2 selected", actionMode(main).getTitle());
		thumbs.get(1).findViewById(R.id.check).performClick();
		assertEquals("1 selected", actionMode(main).getTitle());

		// A new edit session starts empty: no check state is carried over, and a single picture
		// tap gives 1 selected.
		actionMode(main).finish();
		menu.performIdentifierAction(Constants.ID_ACTION_BAR_EDIT, 0);
		assertEquals("Select", actionMode(main).getTitle());
		assertFalse(((CheckBox) thumbs.get(0).findViewById(R.id.check)).isChecked());
		thumbs.get(1).findViewById(R.id.iv_picture).performClick();
		assertEquals("1 selected", actionMode(main).getTitle());
	}

	/** Opens the delete confirmation for the selected pictures and enters the given code. */
	private void confirmDelete(MainActivity main, boolean rightCode) throws Exception {
		actionMode(main).getMenu().performIdentifierAction(Constants.ID_ACTION_BAR_EDIT_DELETE, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) dialog.findViewById(R.id.txt_confirm)).getText().toString();
		// The dialog text carries a four-digit code among other words; stripping every non-digit
		// leaves just the code.
		String code = text.replaceAll("\\D", "");
		assertEquals(4, code.length());
		((EditText) dialog.findViewById(R.id.ed_confirm)).setText(rightCode ? code : "");
		// An empty entry stands for a wrong code; settle then lets any deletion started by the
		// button run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void deletesTheSelectedPictures() throws Exception {
		MainActivity main = threePictures();
		menu(main).performIdentifierAction(Constants.ID_ACTION_BAR_EDIT, 0);
		for (PictureMainThumb thumb : thumbs(main)) {
			// Tapping every thumb in the first section selects a.jpg and b.jpg and leaves c.jpg.
			thumb.findViewById(R.id.iv_picture).performClick();
		}
		confirmDelete(main, true);
		// Files are removed off the main thread, so settle repeats, up to 300 times, until one
		// file is left; the extra settle after it lets the gallery rebuild after the last removal.
		for (int i = 0; folder.list().length > 1 && i < 300; i++) {
			settle();
		}
		settle();

		// Only the other day is left, so the date list, the pager and DataManager each shrink to
		// one entry.
		assertEquals(Arrays.asList("c.jpg"), Arrays.asList(folder.list()));
		assertEquals(Arrays.asList("2026.02.27 Fri (1)"), GalleryTest.dateList(main));
		assertEquals(1, main.mViewPager.getAdapter().getCount());
		assertEquals(1, DataManager.inst().mPictures.size());
	}

	@Test
	public void aWrongCodeDeletesNothing() throws Exception {
		MainActivity main = threePictures();
		menu(main).performIdentifierAction(Constants.ID_ACTION_BAR_EDIT, 0);
		thumbs(main).get(0).findViewById(R.id.iv_picture).performClick();
		confirmDelete(main, false);
		// With a wrong code the positive button removes neither the file nor its DataManager
		// entry.
		assertEquals(3, folder.list().length);
		assertEquals(3, DataManager.inst().mPictures.size());
	}

	@Test
	public void sharesFromTheGallery() throws Exception {
		// The third package takes only ACTION_SEND_MULTIPLE, so it can appear only when several
		// pictures are shared.
		install("com.example.unknown", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		install("com.google.android.gm", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
		install("com.kakao.talk", Intent.ACTION_SEND_MULTIPLE);
		MainActivity main = threePictures();
		MenuBuilder menu = menu(main);

		menu.performIdentifierAction(Constants.ID_ACTION_BAR_EDIT, 0);
		thumbs(main).get(0).findViewById(R.id.iv_picture).performClick();
		actionMode(main).getMenu().performIdentifierAction(Constants.ID_ACTION_BAR_EDIT_SHARE, 0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// One picture yields ACTION_SEND; the list leaves out the multiple-only app and puts the
		// known package before the unknown one, the order knownAppsComeFirst pins down.
		assertEquals(Arrays.asList("com.google.android.gm.Share", "com.example.unknown.Share"), labels(chooser));
		shadowOf(chooser).clickOnItem(0);
		// The chosen app is started by its component, with the picture's file Uri as EXTRA_STREAM.
		Intent one = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, one.getAction());
		assertEquals("com.google.android.gm", one.getComponent().getPackageName());
		assertEquals(Uri.fromFile(new File(folder, "a.jpg")), one.getParcelableExtra(Intent.EXTRA_STREAM));

		menu.performIdentifierAction(Constants.ID_ACTION_BAR_EDIT, 0);
		for (PictureMainThumb thumb : thumbs(main)) {
			thumb.findViewById(R.id.iv_picture).performClick();
		}
		actionMode(main).getMenu().performIdentifierAction(Constants.ID_ACTION_BAR_EDIT_SHARE, 0);
		chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Two pictures yield ACTION_SEND_MULTIPLE, so all three apps qualify and are ordered by
		// KnownPkgInfos priority, lowest number first.
		assertEquals(Arrays.asList("com.kakao.talk.Share", "com.google.android.gm.Share",
				"com.example.unknown.Share"), labels(chooser));
		shadowOf(chooser).clickOnItem(0);
		Intent several = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		assertEquals("com.kakao.talk", several.getComponent().getPackageName());
		// The stream list follows the thumb order, a.jpg then b.jpg.
		assertEquals(Arrays.asList(Uri.fromFile(new File(folder, "a.jpg")), Uri.fromFile(new File(folder, "b.jpg"))),
				several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	static List<String> labels(AlertDialog chooser) {
		// Each chooser item's toString is taken as its label, which for these fake apps is the
		// component class name.
		ListAdapter adapter = chooser.getListView().getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(adapter.getItem(i).toString());
		}
		return labels;
	}

	@Test
	public void sharesOneAppDirectlyAndNoneNotAtAll() throws Exception {
		MainActivity main = threePictures();
		menu(main).performIdentifierAction(Constants.ID_ACTION_BAR_EDIT, 0);
		thumbs(main).get(0).findViewById(R.id.iv_picture).performClick();
		actionMode(main).getMenu().performIdentifierAction(Constants.ID_ACTION_BAR_EDIT_SHARE, 0);
		// With no app registered for sharing, nothing is started.
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		install("com.example.only", Intent.ACTION_SEND);
		menu(main).performIdentifierAction(Constants.ID_ACTION_BAR_EDIT, 0);
		thumbs(main).get(0).findViewById(R.id.iv_picture).performClick();
		actionMode(main).getMenu().performIdentifierAction(Constants.ID_ACTION_BAR_EDIT_SHARE, 0);
		// A single candidate is started at once, without a chooser.
		assertEquals("com.example.only", shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getPackageName());
	}

	@Test
	public void sharesFromTheViewer() throws Exception {
		install("com.google.android.gm", Intent.ACTION_SEND);
		install("com.kakao.talk", Intent.ACTION_SEND);
		MainActivity main = threePictures();
		// Outside edit mode a tap on b.jpg's thumb opens the viewer, and follow builds the
		// activity that was started.
		thumbs(main).get(1).findViewById(R.id.iv_picture).performClick();
		PictureViewActivity viewer = follow(main, PictureViewActivity.class).get();

		menu(viewer).performIdentifierAction(Constants.ID_ACTION_BAR_VIEWER_SHARE, 0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("com.kakao.talk.Share", "com.google.android.gm.Share"), labels(chooser));
		// Item 1 is the second label, the package installed first.
		shadowOf(chooser).clickOnItem(1);
		// The viewer starts the share asynchronously, so settle repeats, up to 300 times, until a
		// started activity is recorded.
		for (int i = 0; shadowOf(viewer).peekNextStartedActivityForResult() == null && i < 300; i++) {
			settle();
		}
		Intent sent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.google.android.gm", sent.getComponent().getPackageName());
		// Unlike the gallery, the viewer shares a media content Uri; its id 2 matches b.jpg, the
		// second picture made.
		assertEquals(Uri.parse("content://media/external/images/media/2"), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// The string array's entry matches part of the first-installed package's name and drops
		// that app, so only the other is left and it is started without a chooser; 3 is the
		// request code.
		viewer.startActivityForResultUsingSelection(viewer, 3, new String[] { "google" });
		for (int i = 0; shadowOf(viewer).peekNextStartedActivityForResult() == null && i < 300; i++) {
			settle();
		}
		assertEquals("com.kakao.talk", shadowOf(viewer).getNextStartedActivityForResult().intent.getComponent().getPackageName());
	}

	@Test
	public void takesAPicture() throws Exception {
		install("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE);
		MainActivity main = threePictures();
		// Showing page 1 first lets the test see the gallery jump back to page 0 once the new
		// picture arrives.
		main.mViewPager.setCurrentItem(1);
		menu(main).performIdentifierAction(Constants.ID_ACTION_BAR_CAMERA, 0);
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// The camera app is started through the main action on its component, not through the
		// capture action itself.
		assertEquals(Intent.ACTION_MAIN, camera.intent.getAction());
		assertEquals("com.example.camera", camera.intent.getComponent().getPackageName());

		// The new picture, a day after the others, is made before the result is delivered, so the
		// reload after RESULT_OK finds it and puts a newest day at the top.
		photo("new.jpg", 300, 400, "2026.03.02 08:00:00");
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		settle();
		assertEquals(0, main.mViewPager.getCurrentItem());
		assertEquals(Arrays.asList("2026.03.02 Mon (1)", "2026.03.01 Sun (2)", "2026.02.27 Fri (1)"),
				GalleryTest.dateList(main));

		install("com.example.other", MediaStore.ACTION_IMAGE_CAPTURE);
		// The entry other matches only the second camera's package, so the first camera is left as
		// the only candidate and is started directly; 9 is the request code.
		new AppJumper().startActivityForResult(main, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 9, new String[] { "other" });
		assertEquals("com.example.camera", shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getPackageName());
	}

	@Test
	public void setsAPasswordEnteredTwice() throws Exception {
		// launch(null) is called first so that an activity is running when the dialog is shown.
		launch(null);
		// A one-element array lets the anonymous callback store the result the test reads
		// afterwards.
		final boolean[] set = new boolean[1];
		Utils.showSetPasswordDialog(new Utils.OnPassword() {
			@Override
			public void onPassword(boolean ok) {
				set[0] = ok;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.ed_password)).setText("2580");
		((EditText) dialog.findViewById(R.id.ed_password_re)).setText("2580");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Matching entries lead to a further dialog, whose positive button must be pressed before
		// the callback reports true.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(set[0]);
	}

	@Test
	public void knownAppsComeFirst() {
		// A lower priority number sorts an app earlier in the chooser, and the unknown package
		// gets the highest number of the four.
		assertTrue(KnownPkgInfos.getPriority("com.kakao.talk") < KnownPkgInfos.getPriority("com.facebook.katana"));
		assertTrue(KnownPkgInfos.getPriority("com.facebook.katana") < KnownPkgInfos.getPriority("com.google.android.gm"));
		assertTrue(KnownPkgInfos.getPriority("com.google.android.gm") < KnownPkgInfos.getPriority("com.example.unknown"));
	}
}
