/*
 * Main gallery screen: it posts a ReloadGalleryEvent at start-up and after the camera returns,
 * then builds a date list for the action bar's list navigation and a ViewPager of groups from the
 * shared DataManager as ReloadGalleryCompletedEvent and UpdateGroupEvent arrive on the main
 * thread. Page changes select the matching navigation item, and navigation selection moves the
 * pager, so positions in both always mean the same group. A page index from saved state, or a
 * group id from the launching intent, is held back until loadGroups can apply it once groups
 * exist. An edit action mode switches every thumbnail into edit mode, tracks the selection
 * reported through onSelectPicture, and shares or deletes the selected pictures. The activity also
 * handles the ad-removal purchase, patcher and ad set-up, and a back-key flow with a review prompt
 * and a double-press exit.
 */
package kr.co.bribetra.jphoto;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.halib.haad.HaadCtrl;
import com.viewpagerindicator.TitlePageIndicator;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.bribetra.jphoto.DataManager.Group;
import kr.co.bribetra.jphoto.DataManager.Picture;
import kr.co.bribetra.jphoto.eventbus.event.LoadingDialogEvent;
import kr.co.bribetra.jphoto.eventbus.event.ReloadGalleryCompletedEvent;
import kr.co.bribetra.jphoto.eventbus.event.ReloadGalleryEvent;
import kr.co.bribetra.jphoto.eventbus.event.UpdateGroupEvent;
import kr.co.bribetra.jphoto.util.LayoutTraverser;
import kr.co.sysavan.halib.SSImageManager;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.ResultType;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSPatcher.DownloadList;
import kr.co.sysavan.sspatcher.SSPatcher.ListConfig;
import kr.co.sysavan.sspatcher.SSPatcher.OnCheckToBeUpdatedFileListener;
import kr.co.sysavan.sspatcher.SSPatcher.OnPatchCompleteListener;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.ssutils.SSUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends HaadSherlockFragmentActivity implements
		ActionBar.OnNavigationListener, PictureMainThumb.PictureMainThumbListener {
	/**
	 * Shared data singleton; mPictures and mGroups hold ids that are resolved through
	 * mUidToPicture and mUidToGroup. It is re-read from DataManager.inst() in onCreate and each
	 * time the window gains focus.
	 */
	public DataManager mDataManager = DataManager.inst();

	public SSImageManager mImageManager = new SSImageManager();
	/**
	 * One entry per group in mGroups order, so a position here is both a pager page and a group
	 * index. loadGroups replaces it wholesale, and UpdateGroupEvent handling appends to it.
	 */
	private ArrayAdapter<CharSequence> mDateList;
	GroupPagerAdapter mGroupPagerAdapter;

	public ViewPager mViewPager;
	public TitlePageIndicator mIndicator;

	/**
	 * Non-null only while the edit action mode is open; onDestroyActionMode sets it back to null.
	 */
	private ActionMode mActionMode = null;
	/**
	 * Count of selected pictures, moved by one per onSelectPicture call and reset to 0 whenever
	 * edit mode changes or a new edit mode starts.
	 */
	private int mSelectedCount = 0;
	/**
	 * Page index restored from saved state and waiting for loadGroups. 0 means nothing is pending,
	 * so a saved index of 0 is simply not restored.
	 */
	private int mReservedIndex = 0;
	/**
	 * Group id from the launching intent, waiting for loadGroups to select it; loadGroups sets it
	 * back to null.
	 */
	private String mReservedGroupId = null;
	/**
	 * Number of onCreate runs, including this one, persisted under "startCount"; onKeyDown uses it
	 * to decide when to ask for a review.
	 */
	private int mStartCount = 0;

	enum JPhotoViewMode {
		Album, Hidden, Trash
	};

	/**
	 * Maps each view mode to an opaque colour. Hidden gets a light red, Trash a grey, and any
	 * other mode, Album included, a light cyan.
	 */
	static int getViewModeColor(JPhotoViewMode mode) {
		if (mode == JPhotoViewMode.Hidden) {
			return Color.argb(255, 255, 179, 179);
		} else if (mode == JPhotoViewMode.Trash) {
			return Color.argb(255, 187, 187, 187);
		} else {
			return Color.argb(255, 135, 231, 239);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The camera item launches the image-capture intent with request code SEND_TO_CAMERA, so
		// onActivityResult reloads the gallery when it returns.
		menu.add(Constants.GROUP_ACTION_BAR_NORMAL,
				Constants.ID_ACTION_BAR_CAMERA, 1,
				getResources().getString(R.string.camera))
				.setIcon(R.drawable.ic_action_device_access_camera)
				.setOnMenuItemClickListener(
						new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(
									com.actionbarsherlock.view.MenuItem item) {
								Intent intent = new Intent(
										android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								AppJumper jumper = new AppJumper();
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								jumper.startActivityForResult(MainActivity.this,
										intent, Constants.SEND_TO_CAMERA, null);
								return true;
							}
						}).setEnabled(true)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Overflow submenu holding the edit and help entries, plus the remove-ads entry for users
		// who have not purchased it.
		SubMenu setting = menu.addSubMenu(Constants.GROUP_ACTION_BAR_NORMAL,
				Constants.ID_ACTION_BAR_MORE, 2, "More");
		setting.getItem().setIcon(R.drawable.ic_action_overflow)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		setting.add(Constants.GROUP_ACTION_BAR_MORE,
				Constants.ID_ACTION_BAR_EDIT, 1,
				getResources().getString(R.string.edit))
				.setIcon(R.drawable.ic_action_content_edit)
				.setOnMenuItemClickListener(
						new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(
									com.actionbarsherlock.view.MenuItem item) {
								// Starting the action mode runs
								// AnActionModeOfEdit.onCreateActionMode, which turns on edit mode.
								// The count is zeroed because a new mode starts with nothing
								// selected.
								mActionMode = startActionMode(new AnActionModeOfEdit());
								mSelectedCount = 0;
								mActionMode.setTitle(R.string.select);
								return true;
							}
						}).setEnabled(true)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		setting.add(Constants.GROUP_ACTION_BAR_MORE,
				Constants.ID_ACTION_BAR_HELP, 2,
				getResources().getString(R.string.help))
				.setIcon(R.drawable.ic_action_action_help)
				.setOnMenuItemClickListener(
						new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(
									com.actionbarsherlock.view.MenuItem item) {
								Intent intent = new Intent(MainActivity.this,
										HelpActivity.class);
								intent.putExtra("intro", false);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								startActivity(intent);
								return true;
							}
						}).setEnabled(true)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		// This check runs each time the menu is built, including after the invalidateOptionsMenu
		// call in loadGroups. The remove-ads entry therefore follows the current purchase flag.
		if (!mDataManager.getIsPurchased()) {
			setting.add(Constants.GROUP_ACTION_BAR_MORE,
					Constants.ID_ACTION_BAR_REMOVEAD, 3,
					getResources().getString(R.string.removead))
					.setIcon(R.drawable.ic_action_rating_good)
					.setOnMenuItemClickListener(
							new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(
										com.actionbarsherlock.view.MenuItem item) {
									purchaseItem();
									return true;
								}
							})
					.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Asks for confirmation and then starts the store purchase of RemoveAdIapId. A successful or
	 * already-owned purchase leads to a message that finishes the activity. A cancelled or failed
	 * purchase shows nothing further.
	 */
	private void purchaseItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.removead).setMessage(R.string.removedad_desc)
				.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// -1 is DialogInterface.BUTTON_POSITIVE, so only the upgrade button starts
						// the purchase.
						if (arg1 == -1) {
							// This activity is registered with PurchaseManager before the purchase
							// call, as restoreItem also does before restoring.
							PurchaseManager.inst().setCurrentActivity(MainActivity.this);
							PurchaseManager.inst().purchaseItem(Constants.RemoveAdIapId,
									new PurchaseManager.OnCompleteStoreProcessListener() {
										@Override
										public boolean OnCompleteStoreProcess(
												PurchaseManager.ResultType resultType) {
											if (resultType == ResultType.SUCCESS
													|| resultType == ResultType.ERROR_PURCHASED_ALREADY) {
												// The success message appears 500 ms later. Its only
												// button finishes the activity, and the dialog
												// cannot be cancelled, so the user has to leave the
												// screen.
												new Handler().postDelayed(new Runnable() {
													@Override
													public void run() {
														AlertDialog.Builder builderMsg = new AlertDialog.Builder(
																MainActivity.this);
														builderMsg
																.setTitle(R.string.message)
																.setMessage(R.string.purchase_success)
																.setPositiveButton(
																		R.string.ok,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface arg0,
																					int arg1) {
																				MainActivity.this
																						.finish();
																			}
																		}).setCancelable(false)
																.show();
													}
												}, 500);
											} else if (resultType == ResultType.ERROR_PURCHASE_CANCEL) {
											} else {
												resultType = ResultType.ERROR_ETC;
											}
											return (true);
										}
									}, null);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Called from onCreate when DataManager asks for an automatic restore. Only a SUCCESS result
	 * sets the purchased flag; any other result leaves it as it was.
	 */
	private void restoreItem() {
		PurchaseManager.inst().setCurrentActivity(this);
		PurchaseManager.inst().restoreAllItems(
				new PurchaseManager.OnCompleteStoreProcessListener() {
					@Override
					public boolean OnCompleteStoreProcess(ResultType resultType) {
						if (resultType == ResultType.SUCCESS)
							DataManager.inst().setIsPurchased(true);
						return false;
					}
				});
	}

	/**
	 * FileHelper gets the application before the patcher starts.
	 */
	private void initApp() {
		FileHelper.inst().setApplication(getApplication());
		initPatcher();
	}

	/**
	 * Both listeners are registered before startPatch, so they are in place when the patch runs.
	 * When the patch completes, web logs are sent if a version config was loaded, and checkEvents
	 * runs on the root layout. Unless RemoveAdIapId is "pro", ads are also set up with an
	 * interstitial first.
	 */
	private void initPatcher() {
		SSPatcher.inst().setShowSplashWindow(false);
		SSPatcher.inst().setOnCheckToBeUpdatedFileListener(
				new OnCheckToBeUpdatedFileListener() {
					@Override
					public Boolean onCheck(String jsonData, String prevJsonData,
							DownloadList listToUpdate) {
						// Accepts every update check without looking at the JSON data or the
						// download list.
						return true;
					}
				});
		SSPatcher.inst().setOnPatchCompleteListener(new OnPatchCompleteListener() {
			@Override
			public void onComplete() {
				// The log batch size comes from the version config, so logs are sent here only
				// when one was loaded.
				if (SSPatcher.inst().getVersionConfig() != null) {
					SSWebLog.inst().setActionLogCntPerOnce(
							SSPatcher.inst().getVersionConfig().appInfoActionLogCntPerOnce);
					SSWebLog.inst().sendLogToServer();
				}

				// Both branches run checkEvents; they differ only in whether initAd(true) is
				// called.
				if (!Constants.RemoveAdIapId.equals("pro")) {
					SSPatcher.inst().checkEvents(
							(RelativeLayout) findViewById(R.id.root));
					initAd(true);
				} else {
					SSPatcher.inst().checkEvents(
							(RelativeLayout) findViewById(R.id.root));
				}
			}
		});
		SSPatcher.inst().setProcessDefaultOnPatchComplete(true);
		SSPatcher.inst().startPatch();
	}

	/**
	 * Collects file URIs for the selected pictures in mPictures order and hands them to another
	 * app. It is only reached with mSelectedCount > 0, and it relies on that count matching the
	 * number of selected flags.
	 */
	private void sendToOtherApp() {
		ArrayList<Uri> files = new ArrayList<Uri>();
		for (String pid : mDataManager.mPictures) {
			Picture pic = mDataManager.mUidToPicture.get(pid);
			if (pic.selected) {
				File file = new File(pic.data);
				Uri uri = Uri.fromFile(file);
				files.add(uri);
			}
		}
		Intent intent;
		// With a count of 1, the single URI goes out through ACTION_SEND. With a count of 3, the
		// list of three URIs goes out through ACTION_SEND_MULTIPLE.
		if (mSelectedCount == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/jpeg");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		}
		AppJumper jumper = new AppJumper();
		jumper.startActivityForResult(this, intent, Constants.SEND_TO_OTHER_APP, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the camera returns, the gallery reloads whatever the result code is. The pager
		// goes back to page 0, and the date list is emptied so that incoming UpdateGroupEvents
		// refill it from index 0.
		if (requestCode == Constants.SEND_TO_CAMERA) {
			EventBus.getDefault().post(new ReloadGalleryEvent(this, true));

			mViewPager.setCurrentItem(0);
			mDateList.clear();
		}
		if (resultCode == RESULT_OK) {
			// The viewer returns a group id, and the pager jumps to that group's position in
			// mGroups when the group is known.
			if (requestCode == Constants.SEND_TO_VIEWER) {
				String gid = data.getStringExtra("groupId");
				Group g = mDataManager.mUidToGroup.get(gid);
				if (g != null)
					mViewPager.setCurrentItem(mDataManager.mGroups.indexOf(gid), true);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Every item carries its own click listener; this override just reports any selection as
	 * handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Navigation positions equal pager pages because both are built from mGroups.
		mViewPager.setCurrentItem(itemPosition, true);
		return true;
	}

	protected void setViewMode(JPhotoViewMode vm) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate into mReservedIndex, so loadGroups can reselect this page after
		// recreation.
		outState.putInt("curIndex", mViewPager.getCurrentItem());
	}

	protected boolean mEditMode = false;

	public boolean getEditMode() {
		return mEditMode;
	}
	
	/**
	 * Does nothing when the mode is unchanged. Otherwise it zeroes the count, walks the view tree
	 * under the pager and passes the mode to each thumbnail and scroll view. Thumbnails answer
	 * false to the traverser and every other view answers true. It then clears the selected flag
	 * on every picture.
	 */
	protected void setEditMode(final boolean editMode) {
		if (mEditMode != editMode) {
			mSelectedCount = 0;
			mEditMode = editMode;
			LayoutTraverser t = LayoutTraverser.build(new LayoutTraverser.Processor() {
				@Override
				public boolean process(View view) {
					if (PictureMainThumb.class.isInstance(view)) {
						PictureMainThumb thumb = (PictureMainThumb) view;
						thumb.setEditMode(editMode);
						return false;
					} else {
						if (JPhotoScrollView.class.isInstance(view)) {
							JPhotoScrollView sv = (JPhotoScrollView) view;
							sv.setEditMode(editMode);
						}
						return true;
					}
				}
			});
			t.traverse(mViewPager);
			// Flags are cleared on entering and on leaving edit mode, so each change starts with
			// no selection, matching the zeroed count.
			for (String pid : mDataManager.mPictures) {
				Picture pic = mDataManager.mUidToPicture.get(pid);
				if (pic != null) {
					pic.selected = false;
				}
			}
		}
	}

	/**
	 * Time of the last back press that fell through to the double-press exit. It starts at 0, so
	 * the first press always shows the toast.
	 */
	private long mLastPressBackBtnTime = 0;

	/**
	 * Makes room for the banner by setting pager_root to its current height minus
	 * Utils.DPtoPx(66), then shows the CPC frame and banner.
	 */
	private void showBanner() {
		View v = findViewById(R.id.pager_root);
		int h = v.getHeight();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) (h - Utils.DPtoPx(66)));
		v.setLayoutParams(lp);

		findViewById(R.id.frame_cpc).setVisibility(View.VISIBLE);
		getHaadCtrl().showCPC();
	}

	/**
	 * Runs only for users without the purchase. Ad options come from the "haad" object in the
	 * patcher's list config. The raw resource option_haad is used instead when that config is
	 * absent, unparsable or lacks the key. Any exception is logged, and no ad is shown.
	 */
	private void initAd(boolean showCPM) {
		if (!mDataManager.getIsPurchased()) {
			RelativeLayout frame_cpc = (RelativeLayout) findViewById(R.id.frame_cpc);
			RelativeLayout frame_cpm = (RelativeLayout) findViewById(R.id.frame_cpm);
			try {
				JSONObject opt = null;
				if (SSPatcher.inst().getListConfig() != null) {
					ListConfig lc = SSPatcher.inst().getListConfig();
					try {
						opt = new JSONObject(lc.data);
						// optJSONObject gives null when the key is missing or is not an object,
						// which sends the code to the raw-resource fallback.
						opt = opt.optJSONObject("haad");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (opt == null) {
					opt = HaadCtrl.getOptionFromRawResource(MainActivity.this,
							R.raw.option_haad);
				}
				this.initHaad(frame_cpc, frame_cpm, false, opt,
						new HaadCtrl.IHaadCtrlListener() {

							@Override
							public void onClosedInterstitialAd() {
								showBanner();
							}
						});
				// The banner frame stays invisible until showBanner runs. With showCPM, that
				// happens when the interstitial is closed; otherwise it happens at once.
				frame_cpc.setVisibility(View.INVISIBLE);
				if (showCPM) {
					getHaadCtrl().showCPM();
				} else {
					showBanner();
				}
			} catch (Exception e) {
				Log.e("jphoto", "", e);
			}
		}
	}

	/**
	 * Rebuilds the list and pager from the complete data, then sets local pushes.
	 */
	public void onEventMainThread(ReloadGalleryCompletedEvent evt) {
		loadGroups();
		DataManager.inst().setLocalPushs(this);
	}

	/**
	 * Called once per group while the gallery loads. The loading dialog is dismissed when a
	 * progress dialog exists, no reservation is pending, and the group arrives more than three
	 * pages past the current one. For example, on page 0, group index 4 dismisses it.
	 */
	public void onEventMainThread(UpdateGroupEvent ug) {
		if ((mProgressDialog != null) && ug.getGroup().index > mViewPager.getCurrentItem() + 3
				&& (mReservedIndex == 0) && (mReservedGroupId == null)) {
			EventBus.getDefault().post(new LoadingDialogEvent(LoadingDialogEvent.EVENT_DISMISS));
		}
		Group group = ug.getGroup();
		final String title = convertToDate(group.title, group.pictureCount);
		// With a reserved index of 5, the full reload waits until a group with index 6 or higher
		// arrives. loadGroups then selects page 5 and clears the reservation.
		if (mReservedIndex > 0) {
			if (mReservedIndex < group.index) {
				loadGroups();
			}
		} else if (mReservedGroupId != null) {
			// A reserved group id triggers one full reload when that group itself arrives.
			if (mReservedGroupId.equals(group.id)) {
				loadGroups();
			}
		} else {
			// Without a reservation, a group at the end of the list is appended. For example, with
			// three entries, group index 3 is added. At an existing position, the list is fully
			// reloaded if the title changed or the group is at or after the selected navigation
			// item. Titles include the picture count, so a new count counts as a change.
			if (mDateList.getCount() <= group.index) {
				mDateList.add(title);
				mDateList.notifyDataSetChanged();
				mGroupPagerAdapter.notifyDataSetChanged();
			} else {
				if (!mDateList.getItem(group.index).equals(title)
						|| group.index >= getSupportActionBar()
								.getSelectedNavigationIndex()) {
					loadGroups();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate, so events stop reaching a destroyed activity.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before the content view is set, so this
		// comes first.
		requestWindowFeature((long) Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Registered before the reload is posted, so the update and completion events reach this
		// activity.
		EventBus.getDefault().register(this);
		setContentView(R.layout.main);
		getSupportActionBar().show();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		setSupportProgressBarIndeterminate(false);
		setSupportProgressBarIndeterminateVisibility(true);
		setViewMode(JPhotoViewMode.Album);
		mDataManager = DataManager.inst();
		// Limit of 10 * 1024 * 1024 = 10,485,760 for the image manager's pixel recycling.
		SSImageManager.inst().setRecyclePixelLimit(10 * 1024 * 1024);
		SSUtils.setApp(getApplication());
		Utils.setActivity(this);
		Utils.setApplication(getApplication());
		// Incremented on every onCreate, including recreation after a configuration change.
		mStartCount = Utils.getPrefInt("startCount", 0) + 1;
		Utils.setPrefInt("startCount", mStartCount);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mGroupPagerAdapter = new GroupPagerAdapter(this, getSupportFragmentManager(),
				this);
		mViewPager.setAdapter(mGroupPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Skips pages that have no group data yet. Otherwise it keeps the subtitle and
				// navigation selection in step with the pager.
				if (mDataManager.mGroups.size() > arg0) {
					String gid = mDataManager.mGroups.get(arg0);
					DataManager.Group group = mDataManager.mUidToGroup.get(gid);
					getSupportActionBar().setSubtitle(group.title);
					getSupportActionBar().setSelectedNavigationItem(arg0);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		mDataManager = DataManager.inst();
		// Saved state takes precedence; the intent's groupId is used only on a fresh start.
		if (savedInstanceState != null) {
			mReservedIndex = savedInstanceState.getInt("curIndex");
		} else if (intent != null) {
			mReservedGroupId = intent.getStringExtra("groupId");
		}
		EventBus.getDefault().post(new ReloadGalleryEvent(this, true));
		initApp();
		Context context = getSupportActionBar().getThemedContext();
		// Starts empty; loadGroups later replaces it with a fully built adapter.
		mDateList = new ArrayAdapter<CharSequence>(context, R.layout.main_spinner_item);
		mDateList.setDropDownViewResource(R.layout.main_spinner_dropdown_item);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(mDateList, this);

		if (DataManager.inst().needAutoRestore()) {
			restoreItem();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each time the window gains focus, the patcher, SSUtils and Utils are pointed back at
		// this activity and application.
		if (hasFocus) {
			SSPatcher.inst().setParentActivity(this);
			SSUtils.setApp(getApplication());
			Utils.setActivity(this);
			Utils.setApplication(getApplication());
			mDataManager = DataManager.inst();
		}
	}

	/**
	 * Parses a "yyyy.MM.dd" title and reformats it with the weekday name in the default locale,
	 * then appends the picture count. A title that does not parse is kept as it is, so "misc" with
	 * 3 pictures becomes "misc (3)".
	 */
	static String convertToDate(String title, int count) {
		DateFormat titleFormat = new SimpleDateFormat("yyyy.MM.dd");
		DateFormat weekdayTitleFormat = new SimpleDateFormat("yyyy.MM.dd E");
		try {
			Date date = titleFormat.parse(title);
			title = weekdayTitleFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return title + String.format(" (%d)", count);
	}

	/**
	 * Rebuilds the date list from mGroups and installs it as the navigation list. It then selects
	 * the reserved index, or else the reserved group (both reservations are cleared), or else the
	 * previous page capped at the last entry. For example, page 7 with 5 groups selects 4.
	 */
	private synchronized void loadGroups() {
		mGroupPagerAdapter.notifyDataSetChanged();

		Context context = getSupportActionBar().getThemedContext();
		ArrayAdapter<CharSequence> list = new ArrayAdapter<CharSequence>(context,
				R.layout.main_spinner_item);
		list.setDropDownViewResource(R.layout.main_spinner_dropdown_item);

		for (String gid : mDataManager.mGroups) {
			DataManager.Group group = mDataManager.mUidToGroup.get(gid);
			list.add(convertToDate(group.title, group.pictureCount));
		}
		mDateList = list;
		// The current page is read before the adapter is swapped, because selecting a navigation
		// item moves the pager through onNavigationItemSelected.
		int ni = mViewPager.getCurrentItem();
		getSupportActionBar().setListNavigationCallbacks(mDateList, this);
		mDateList.notifyDataSetChanged();

		if (mReservedIndex > 0) {
			getSupportActionBar().setSelectedNavigationItem(mReservedIndex);
			mReservedIndex = 0;
		} else if (mReservedGroupId != null) {
			DataManager.Group group = mDataManager.mUidToGroup.get(mReservedGroupId);
			if (group != null) {
				getSupportActionBar().setSelectedNavigationItem(group.index);
			}
			// Cleared even when the group is not found, so an unknown id is tried only once.
			mReservedGroupId = null;
		} else {
			getSupportActionBar().setSelectedNavigationItem(
					Math.min(ni, mDateList.getCount() - 1));
		}
		// Rebuilds the options menu, which re-checks the purchase flag for the remove-ads entry.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here. On launches 2, 3, 4, 10, 20 and 30, a user who has
		// not reviewed sees a review prompt. Both of its buttons end the activity, and the
		// negative one also kills the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final boolean reviewed = Utils.getPrefBoolean("reviewed", false);
			if (!reviewed
					&& (mStartCount == 2 || mStartCount == 3 || mStartCount == 4
							|| mStartCount == 10 || mStartCount == 20 || mStartCount == 30)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.message)
						.setMessage(R.string.dlg_msg_review)
						.setPositiveButton(R.string.dlg_btn_review,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										Utils.setPrefBoolean("reviewed", true);
										Intent intent = null;
										if (Constants.StoreType == PurchaseManager.PublishingStore.SKTStore) {
											String s = "PRODUCT_VIEW";
											intent = new Intent(Intent.ACTION_VIEW);
											String param = s
													+ "/"
													+ Constants.AppId.replaceAll("OA", "00")
													+ "/0";
											intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
													| Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.setClassName("com.skt.skaf.A000Z00040",
													"com.skt.skaf.A000Z00040.A000Z00040");
											intent.setAction("COLLAB_ACTION");
											intent.putExtra("com.skt.skaf.COL.URI", param.getBytes());
											intent.putExtra("com.skt.skaf.COL.REQUESTER",
													"A000Z00040");
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										} else if (Constants.StoreType == PurchaseManager.PublishingStore.AmazonStore) {
											String url = "http://www.amazon.com/gp/mas/dl/android?p="
													+ Constants.AppId + "&showAll=1";
											Uri marketUri = Uri.parse(url);
											intent = new Intent(Intent.ACTION_VIEW, marketUri);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										} else {
											Uri marketUri = Uri.parse("market://details?id="
													+ getApplication().getPackageName());
											intent = new Intent(Intent.ACTION_VIEW, marketUri);
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										}
										if (intent != null) {
											try {
												startActivity(intent);
											} catch (ActivityNotFoundException e) {
												Toast.makeText(MainActivity.this,
														"Couldn't launch the market",
														Toast.LENGTH_LONG).show();
											}
										}
										// The activity finishes whether or not the store opened; a
										// failed launch only shows a toast.
										MainActivity.this.finish();
									}
								})
						.setNegativeButton(R.string.dlg_btn_review_cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										moveTaskToBack(true);
										MainActivity.this.finish();
										android.os.Process
												.killProcess(android.os.Process.myPid());
									}
								}).show();
			} else {
				// If the first press happens at t, a press at t+2000 is within 3000 ms and exits.
				// A press at t+4000 shows the toast again. Each press resets the timestamp.
				if (System.currentTimeMillis() - mLastPressBackBtnTime > 3000) {
					Toast.makeText(this, R.string.exit_program, Toast.LENGTH_SHORT)
							.show();
				} else {
					this.moveTaskToBack(true);
					this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				mLastPressBackBtnTime = System.currentTimeMillis();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClickPicture(Picture picture) {
		// Opened for a result, so a group id returned by the viewer selects that page in
		// onActivityResult.
		Intent intent = new Intent(this, PictureViewActivity.class);
		intent.putExtra("pictureId", picture.id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(intent, Constants.SEND_TO_VIEWER);
	}

	@Override
	public void onSelectPicture(Picture picture) {
		// picture.selected is read as the new state, so the count moves by one in the matching
		// direction. For example, selecting two pictures then deselecting one gives "1 selected".
		// Share and delete are enabled only while the count is above 0.
		if (picture.selected) {
			mSelectedCount++;
		} else {
			mSelectedCount--;
		}

		if (mSelectedCount > 0) {
			mActionMode.setTitle(String.format("%d %s", mSelectedCount, getResources()
					.getString(R.string.selected)));
		} else {
			mActionMode.setTitle(R.string.select);
		}

		com.actionbarsherlock.view.MenuItem shareMenu = mActionMode.getMenu()
				.findItem(Constants.ID_ACTION_BAR_EDIT_SHARE);
		com.actionbarsherlock.view.MenuItem deleteMenu = mActionMode.getMenu()
				.findItem(Constants.ID_ACTION_BAR_EDIT_DELETE);
		shareMenu.setEnabled(mSelectedCount > 0);
		deleteMenu.setEnabled(mSelectedCount > 0);
	}

	/***********
	 * Action Mode Callback
	 */

	private final class AnActionModeOfEdit implements com.actionbarsherlock.view.ActionMode.Callback {

		/**
		 * Delete and share start disabled until onSelectPicture sees a selection; creating the
		 * mode turns on edit mode.
		 */
		@Override
		public boolean onCreateActionMode(
				com.actionbarsherlock.view.ActionMode mode, com.actionbarsherlock.view.Menu menu) {
			menu.add(Constants.GROUP_ACTION_BAR_EDIT, Constants.ID_ACTION_BAR_EDIT_DELETE,
					201, getResources().getString(R.string.delete))
					.setEnabled(false)
					.setIcon(R.drawable.ic_action_content_discard)
					.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Constants.GROUP_ACTION_BAR_EDIT, Constants.ID_ACTION_BAR_EDIT_SHARE,
					202, getResources().getString(R.string.share)).setEnabled(false)
					.setIcon(R.drawable.ic_action_social_share)
					.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			setEditMode(true);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(com.actionbarsherlock.view.ActionMode mode,
				com.actionbarsherlock.view.Menu menu) {
			// Returns false because the menu is never changed when the mode is prepared.
			return false;
		}

		@Override
		public boolean onActionItemClicked(
				final com.actionbarsherlock.view.ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
			if (item.getItemId() == Constants.ID_ACTION_BAR_EDIT_DELETE) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				ViewGroup dlg = (ViewGroup) getLayoutInflater().inflate(
						R.layout.confrim_delete, null);
				TextView tv = (TextView) dlg.findViewById(R.id.txt_confirm);
				final EditText inputTv = (EditText) dlg.findViewById(R.id.ed_confirm);
				// Math.random() is in [0, 1), so the code runs from 0 + 1000 up to 8998 + 1000 =
				// 9998, always four digits.
				final int code = (int) (Math.random() * 8999) + 1000;
				tv.setText(String.format(getResources().getString(R.string.delete_desc),
						code));
				builder.setView(dlg);
				builder.setTitle(R.string.delete)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String strCode = String.format("%d", code);
										String txt = inputTv.getText().toString();
										// Any other button, or a typed code that differs from the
										// shown one, closes the dialog without deleting.
										if (which != DialogInterface.BUTTON_POSITIVE || !strCode.equals(txt)) {
											return;
										}
										// Ids are gathered in mPictures order before deletion.
										// Finishing the mode then leads to onDestroyActionMode,
										// which leaves edit mode and clears the remaining flags.
										ArrayList<String> ids = new ArrayList<String>();
										for (String pid : mDataManager.mPictures) {
											Picture pic = mDataManager.mUidToPicture
													.get(pid);
											if (pic.selected) {
												ids.add(pid);
											}
										}
										mDataManager.deletePictures(MainActivity.this, ids);
										mode.finish();
									}
								}).setNegativeButton(R.string.cancel, null).show();
			} else if (item.getItemId() == Constants.ID_ACTION_BAR_EDIT_SHARE) {
				// Sharing needs at least one picture, matching the enabled state of the share
				// item.
				if (mSelectedCount > 0) {
					sendToOtherApp();
					mode.finish();
				}
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(com.actionbarsherlock.view.ActionMode mode) {
			// Runs both for mode.finish() and for the user closing the mode, so edit mode is
			// always turned off when the bar goes away.
			mActionMode = null;
			setEditMode(false);
		}
	}

	/**
	 * Pages within one width of the centre shrink to no less than 0.85 and fade to no less than
	 * 0.5 alpha; pages farther out are hidden. At position 0.5, the scale is max(0.85, 0.5) = 0.85
	 * and the alpha is 0.5. At position 0.1, the scale is 0.9 and the alpha is 0.5 + (0.05 / 0.15)
	 * * 0.5 ≈ 0.667.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				// On a 1000 x 2000 page at scale 0.9, the horizontal margin is 50 and the vertical
				// margin is 100. A page at a negative position then shifts by 50 - 100 / 2 = 0.
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;
				if (position < 0) {
					view.setTranslationX(horzMargin - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin + vertMargin / 2);
				}

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA + (((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA)));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}
}
