/*
 * Keeps the gallery model as one shared instance: pictures from the device's media store, grouped
 * by day and, within a day, into subgroups split by gaps of more than ten minutes. A reload runs
 * on an EventBus background thread. It reads the store newest first, builds local maps, and posts
 * picture, subgroup and group events that the main-thread handlers here add to the live
 * collections. Deletion removes store rows on a worker thread, then prunes the model on the
 * handler's thread and asks for a full reload. Purchase state is a device id in preferences, and
 * local pushes are scheduled from groups with many pictures.
 */
package kr.co.bribetra.jphoto;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kr.co.bribetra.jphoto.eventbus.event.LoadGroupEvent;
import kr.co.bribetra.jphoto.eventbus.event.LoadingDialogEvent;
import kr.co.bribetra.jphoto.eventbus.event.ReloadGalleryCompletedEvent;
import kr.co.bribetra.jphoto.eventbus.event.ReloadGalleryEvent;
import kr.co.bribetra.jphoto.eventbus.event.UpdateGroupEvent;
import kr.co.bribetra.jphoto.eventbus.event.UpdatePictureEvent;
import kr.co.bribetra.jphoto.eventbus.event.UpdateSubGroupEvent;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.sspush.SSLocalPush;

public class DataManager {
    /**
     * Created on the first inst() call; every later call returns it.
     */
    private static DataManager gInst = null;

    private ProgressDialog mProgressDialog;

    /**
     * One image row. date is yyyyMMdd and time is HHmmss of dateValue; groupId and subgroupId are
     * keys into the subgroup and group maps, index is the position in the whole load and
     * indexInSubGroup the position in its subgroup.
     */
    public class Picture {
        public String id;
        public Date dateValue;
        public String date;
        public String time;
        public String latitude;
        public String longitude;
        public String location;
        public String desc;
        public String orientation;
        public String data;
        public String thumb;
        public String groupId;
        public String subgroupId;
        public int indexInSubGroup;
        public int index;
        public Point size;
        public Boolean selected = false;
    }

    /**
     * Run of pictures within one day; uids holds picture ids newest first, and id has the form
     * date_N with N counted from 1.
     */
    public class SubGroup {
        public String id;
        public String groupId;
        public int index;
        ArrayList<String> uids;
        public String title;

        public SubGroup() {
            uids = new ArrayList<String>();
        }
    }

    /**
     * One day of pictures: id is the yyyyMMdd date, subgroups lists subgroup ids in order,
     * pictureCount counts every picture added during the load.
     */
    public class Group {
        public String id;
        public int index;
        public int pictureCount;
        public String title;
        ArrayList<String> subgroups;

        public Group() {
            subgroups = new ArrayList<String>();
            pictureCount = 0;
        }
    }

    /**
     * Live model, read and changed on the main thread. mGroups and mPictures list ids newest
     * first; a reload replaces each object, so references kept across a reload go stale.
     */
    public ArrayList<String> mGroups = new ArrayList<String>();
    public ArrayList<String> mPictures = new ArrayList<String>();
    public Map<String, Picture> mUidToPicture = new HashMap<String, Picture>();
    public Map<String, SubGroup> mUidToSubGroup = new HashMap<String, SubGroup>();
    public Map<String, Group> mUidToGroup = new HashMap<String, Group>();

    /**
     * Bound to the looper of the thread that creates this object; deletions and reloads post their
     * model changes through it.
     */
    private Handler mHandler = new Handler();

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Registering here means any instance receives the onEvent methods below.
     */
    public DataManager() {
        EventBus.getDefault().register(this);
    }

    public static DataManager inst() {
        if (gInst == null) {
            gInst = new DataManager();
        }
        return gInst;
    }

    /** 구매 상태를 저장 */
    public void setIsPurchased(boolean isPurchased) {
        // Passing false changes nothing, so an earlier stored device id stays.
        if (isPurchased == true) {
        	Utils.setPrefString(Constants.KEY_PURCHASED, SSWebLog.inst().getUDID());
        }
    }

    /** 기기 변경을 확인 */
    public boolean needAutoRestore() {
        // True only when a purchase id is stored and differs from this device's id, that is a
        // purchase recorded under another device; with nothing stored it is false.
        String curUdid = Utils.getPrefString(Constants.KEY_PURCHASED, null);
        String targetUdid = SSWebLog.inst().getUDID();
        if(curUdid != null && targetUdid != null && !targetUdid.equals(curUdid)) {
        	return true;
        }
        return false;
    }

    /** 구매 상태 확인 */
    public boolean getIsPurchased() {
        String curUdid = Utils.getPrefString(Constants.KEY_PURCHASED, null);
        String targetUdid = SSWebLog.inst().getUDID();
        if (curUdid != null && targetUdid != null && targetUdid.equals(curUdid)) {
            return true;
        }
        else if(Constants.RemoveAdIapId.equals("pro")) {
        	return true;
        }

        return false;
    }

    public static void fileDelete(String deleteFileName) {

		File file = new File(deleteFileName);
		
		file.delete();
    }

	public void fileCopy(String inFileName, String outFileName) throws IOException
	{
		// Copies in 1024-byte chunks; FileOutputStream truncates an existing target, and
		// try-with-resources closes both streams even when a read or write throws.
		try (FileInputStream fis = new FileInputStream(inFileName);
	        FileOutputStream fos = new FileOutputStream(outFileName)) {
	        
	    int data = 0;
	    byte[] buf = new byte[1024];
	        
	    // read returns -1 at end of file, which ends the loop.
	    while((data = fis.read(buf)) > 0) {
	        fos.write(buf, 0, data);
	    }
	    }
	}
	
    public void fileMove(String inFileName, String outFileName)
    {
    	try {
			// The original is deleted only after the copy finished, since an IOException jumps
			// past the delete; a failed copy may leave a partial target file.
			fileCopy(inFileName, outFileName);	// 복사
			fileDelete(inFileName);				// 원본 삭제
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Shows the loading dialog with ids.size() as its maximum, deletes each media-store row on a
     * new thread, then prunes the model on the handler's thread and triggers a reset reload.
     */
    public void deletePictures(final Context context, final ArrayList<String> ids) {

    	EventBus.getDefault().post(new LoadingDialogEvent(LoadingDialogEvent.EVENT_SHOW, context.getString(R.string.deleting), ids.size()));

    	final int count = ids.size();

    	Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int progress = 0;
                
                // Delete data
                for (String pid : ids) {
                	// Progress counts from 1, so deleting 4 ids reports 1, 2, 3, 4 out of 4.
                	updateLoading(++progress, count);
                    // Rows are matched by _id; the live model is not touched on this thread.
                    context.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] { pid });
                }
                
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reset UI
                        for (String pid : ids) {
                            // Each id must be in the model, because its picture gives the subgroup
                            // and the subgroup gives the group.
                            Picture pic = mUidToPicture.get(pid);
                            SubGroup sg = mUidToSubGroup.get(pic.subgroupId);
                            sg.uids.remove(pid);
                            mPictures.remove(pid);
                            mUidToPicture.remove(pid);
                            Group g = mUidToGroup.get(sg.groupId);
                            // An emptied subgroup is removed from its group, and a group left with
                            // no subgroups is removed from the group list and map.
                            if (sg.uids.size() == 0) {
                                g.subgroups.remove(pic.subgroupId);
                                mUidToSubGroup.remove(pic.subgroupId);
                                if (g.subgroups.size() == 0) {
                                    mGroups.remove(g.id);
                                    mUidToGroup.remove(g.id);
                                }
                            }
                        }
                        // Reset makes the background reload run even though a load has completed,
                        // rebuilding indexes and counts from the store.
                        EventBus.getDefault().post(new ReloadGalleryEvent(context, true));
                        EventBus.getDefault().post(new LoadingDialogEvent(LoadingDialogEvent.EVENT_DISMISS));
                    }
                });
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Reports the progress to the activity's loading dialog. Its own dialog is only touched on the
     * handler's thread, and nothing happens there while no dialog is set.
     */
    private void updateLoading(final int progress, final int max) {
        EventBus.getDefault().post(new LoadingDialogEvent(LoadingDialogEvent.EVENT_UPDATE, progress));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.setMax(max);
                    mProgressDialog.setProgress(progress);
                }
            }
        });
    }

    /**
     * Answers a request for the group at an index by posting it again as an UpdateGroupEvent,
     * which onEventMainThread(UpdateGroupEvent) here receives too and stores once more under the
     * same id.
     */
    public void onEventMainThread(LoadGroupEvent lg) {
        Group g = null;
        if (mLoadCompleted) {
            g = mUidToGroup.get(mGroups.get(lg.getIndex()));
        }
        else {
            int cnt = mGroups.size();
            // While a load runs, only indexes below size minus one are answered: with 3 groups
            // listed, index 2 gets no reply.
            if (lg.getIndex() < cnt - 1)
                g = mUidToGroup.get(mGroups.get(lg.getIndex()));
        }

        if (g != null)
            EventBus.getDefault().post(new UpdateGroupEvent(g));
    }

    public void onEventMainThread(UpdateSubGroupEvent us) {
        SubGroup sg = us.getSubGroup();
        mUidToSubGroup.put(sg.id, sg);
    }

    /**
     * Appends in arrival order, which follows the newest-first order of the load.
     */
    public void onEventMainThread(UpdatePictureEvent up) {
        Picture pic = up.getPicture();
        mPictures.add(pic.id);
        mUidToPicture.put(pic.id, pic);
    }

    /**
     * A known id keeps its list position and only its map entry is replaced.
     */
    public void onEventMainThread(UpdateGroupEvent ug) {
        Group g = ug.getGroup();
        if (!mUidToGroup.containsKey(g.id))
            mGroups.add(g.id);
        mUidToGroup.put(g.id, g);
    }

    /**
     * False from the start of a load until its last event is posted; LoadGroupEvent and isLoaded
     * read it.
     */
    private boolean mLoadCompleted = false;
    /**
     * Synchronized so reloads do not overlap. Skipped when already loaded unless a reset is asked
     * for. The live collections are replaced by empty ones on the handler's thread. Groups and
     * subgroups are built in local maps and published by event once a group is finished.
     */
    public synchronized void onEventBackgroundThread(ReloadGalleryEvent rg) {
        if (rg.getReset() || !mLoadCompleted) {
            mLoadCompleted = false;
            // Shown with a maximum of 1 until the row count is known.
            EventBus.getDefault().post(new LoadingDialogEvent(LoadingDialogEvent.EVENT_SHOW, rg.getContext().getString(R.string.msg_data_analyzing), 1));

            // Global data, replaced on the handler's thread where it is read, before this load
            // publishes anything
            final CountDownLatch replaced = new CountDownLatch(1);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mGroups = new ArrayList<String>();
                    mPictures = new ArrayList<String>();
                    mUidToPicture = new HashMap<String, Picture>();
                    mUidToSubGroup = new HashMap<String, SubGroup>();
                    mUidToGroup = new HashMap<String, Group>();
                    replaced.countDown();
                }
            });
            try {
                // Blocks until the swap has run, so no picture or group published by this load is
                // added to collections about to be discarded.
                replaced.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Local data
            ArrayList<String> cgroups = new ArrayList<String>();
            ArrayList<String> cpictures = new ArrayList<String>();
            Map<String, Picture> cUidToPicture = new HashMap<String, Picture>();
            Map<String, SubGroup> cUidToSubGroup = new HashMap<String, SubGroup>();
            Map<String, Group> cUidToGroup = new HashMap<String, Group>();

            // Newest first by DATE_TAKEN, which the grouping depends on: each picture is compared
            // with the last one added to its day.
            Cursor cursor = rg.getContext().getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, Media.DATE_TAKEN + " DESC");

            if (cursor != null) {
                // The loop takes each row in turn, stops by break on the last row, and is skipped
                // when the cursor is empty.
                cursor.moveToFirst();
                int count = cursor.getCount();

                // Progress
                int progress = 0;
                // Shown again, now with the row count as its maximum.
                EventBus.getDefault().post(new LoadingDialogEvent(LoadingDialogEvent.EVENT_SHOW, rg.getContext().getString(R.string.msg_data_analyzing), count));
                while (count > 0) {
                    EventBus.getDefault().post(new LoadingDialogEvent(LoadingDialogEvent.EVENT_UPDATE,  ++progress));

                    Picture p = new Picture();
                    String date_taken = cursor.getString(cursor.getColumnIndex(Media.DATE_TAKEN));
                    String description = cursor.getString(cursor.getColumnIndex(Media.DESCRIPTION));
                    String latitude = cursor.getString(cursor.getColumnIndex(Media.LATITUDE));
                    String longitude = cursor.getString(cursor.getColumnIndex(Media.LONGITUDE));
                    String mini_thumb_magic = cursor.getString(cursor.getColumnIndex(Media.MINI_THUMB_MAGIC));
                    String orientation = cursor.getString(cursor.getColumnIndex(Media.ORIENTATION));
                    String id = cursor.getString(cursor.getColumnIndex(Media._ID));
                    String data = cursor.getString(cursor.getColumnIndex(Media.DATA));
                    String date_added = cursor.getString(cursor.getColumnIndex(Media.DATE_ADDED));
                    int width = cursor.getInt(cursor.getColumnIndex(Media.WIDTH));
                    int height = cursor.getInt(cursor.getColumnIndex(Media.HEIGHT));

                    // DATE_TAKEN is in milliseconds. When it is 0 or missing, DATE_ADDED (seconds) is
                    // used instead, so 1500 becomes 1,500,000 ms.
                    long adate = date_taken == null ? 0 : Long.parseLong(date_taken);
                    if (adate == 0)
                        adate = Long.parseLong(date_added) * 1000;
                    p.id = id;
                    p.dateValue = new java.util.Date(adate);
                    // Formatted in the default time zone, so day groups follow local dates.
                    p.date = new SimpleDateFormat("yyyyMMdd").format(p.dateValue);
                    p.time = new SimpleDateFormat("HHmmss").format(p.dateValue);
                    p.latitude = latitude;
                    p.longitude = longitude;
                    p.desc = description;
                    p.orientation = orientation;
                    p.data = data;
                    p.thumb = mini_thumb_magic;
                    // Position in the whole load, counted from 0.
                    p.index = cpictures.size();
                    cpictures.add(p.id);
                    cUidToPicture.put(id, p);

                    SubGroup sg = null;
                    // A new date starts a new day group; before that, the previous day's subgroups
                    // and group are published, as no later row can add to them.
                    Group g = cUidToGroup.get(p.date);
                    if (g == null) {
                        if (cgroups.size() > 0) {
                            Group pg = cUidToGroup.get(cgroups.get(cgroups.size() - 1));
                            for (String sid : pg.subgroups) {
                                SubGroup tsg = cUidToSubGroup.get(sid);
                                EventBus.getDefault().post(new UpdateSubGroupEvent(tsg));
                            }
                            EventBus.getDefault().post(new UpdateGroupEvent(pg));
                        }
                        g = new Group();
                        g.id = p.date;
                        g.title = new SimpleDateFormat("yyyy.MM.dd").format(p.dateValue);
                        g.index = cgroups.size();
                        cgroups.add(g.id);
                        cUidToGroup.put(g.id, g);
                    } else {
                        // The day exists: the picture is compared with the newest-added picture of
                        // its last subgroup.
                        sg = cUidToSubGroup.get(g.subgroups.get(g.subgroups.size() - 1));
                        Picture lp = cUidToPicture.get(sg.uids.get(sg.uids.size() - 1));

                        // Make a timeline: a gap of more than 10 minutes starts a new subgroup
                        long diffMillis = lp.dateValue.getTime() - p.dateValue.getTime();
                        // 600000 ms is ten minutes. 12:30:00
                        // against 12:19:59 differs by 601000, which starts a new subgroup.
                        if (diffMillis > 600000L) {
                            // Left null so the block below starts a subgroup.
                            sg = null;
                        } else {
                            sg.uids.add(p.id);
                        }
                    }

                    if (sg == null) {
                        sg = new SubGroup();
                        // Titled with the time of its first, that is newest, picture.
                        sg.title = new SimpleDateFormat("HH:mm").format(p.dateValue);
                        // Numbered by the day's subgroup count plus one: a day's second subgroup
                        // gets the id date_2.
                        sg.id = String.format("%s_%d", p.date, g.subgroups.size() + 1);
                        sg.groupId = g.id;
                        sg.uids.add(p.id);
                        sg.index = g.subgroups.size();
                        cUidToSubGroup.put(sg.id, sg);
                        g.subgroups.add(sg.id);
                    }

                    g.pictureCount += 1;

                    p.groupId = g.id;
                    p.subgroupId = sg.id;
                    // The picture was added last, so its index is the list size minus one.
                    p.indexInSubGroup = sg.uids.size() - 1;

                    // Notify about new groups and new pictures
                    EventBus.getDefault().post(new UpdatePictureEvent(p));

                    // The last row's day is published here, since no following date will trigger
                    // it.
                    if (cursor.isLast()) {
                        for (String sid : g.subgroups) {
                            SubGroup tsg = cUidToSubGroup.get(sid);
                            EventBus.getDefault().post(new UpdateSubGroupEvent(tsg));
                        }
                        EventBus.getDefault().post(new UpdateGroupEvent(g));
                        break;
                    } else
                        cursor.moveToNext();
                }
                cursor.close();
            }

            EventBus.getDefault().post(new LoadingDialogEvent(LoadingDialogEvent.EVENT_DISMISS));
            EventBus.getDefault().post(new ReloadGalleryCompletedEvent());
            // Set after the completion event is posted.
            mLoadCompleted = true;
        }
    }

    public boolean isLoaded() {
        return mLoadCompleted;
    }

    public void setLocalPushs(final Context context) {
        // Candidates are groups with at least 10 pictures.
        ArrayList<Group> cg = new ArrayList<Group>();
        for (int i = 0; i < mGroups.size(); i++) {
            String gid = mGroups.get(i);
            Group g = mUidToGroup.get(gid);
            if (g.pictureCount >= 10)
                cg.add(g);
        }
        // Random order, so each run may pick different groups for the same days.
        Collections.shuffle(cg);
        int[] days = new int[] { 2, 4, 7, 14, 21 };
        Date now = new Date();
        int gidx = 0;

        for (int i = 0; i < days.length; i++) {
            // Clears all five request ids, 999 to 1003, before registering again.
            SSLocalPush.unregisterLocalPush(context, Constants.LOCAL_PUSH_REQ_ID + i);
        }

        for (int i = 0; i < days.length; i++) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.DATE, days[i]);

            String msg = context.getResources().getString(R.string.msg_localpush_default);
            String data = "";
            // Only the first cg.size() slots carry a group; with 3 candidates, days 2, 4 and 7
            // name a group and days 14 and 21 use the default message with empty data.
            if (gidx < cg.size()) {
                Group g = cg.get(gidx);
                data = g.id;
                // Both branches fill {0} with the title; under 20 pictures, {1} is also filled
                // with the count.
                if (g.pictureCount >= 20) {
                    msg = context.getResources().getString(R.string.msg_localpush_custom1);
                    msg = msg.replace("{0}", g.title);
                } else {
                    msg = context.getResources().getString(R.string.msg_localpush_custom1);
                    msg = msg.replace("{0}", g.title);
                    msg = msg.replace("{1}", Integer.toString(g.pictureCount));
                }
                gidx++;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss Z");
            Log.d("jphoto", msg);
            Log.d("jphoto", sdf.format(cal.getTime()));

            // Request id 999 + i goes with offset days[i], so re-running replaces the same five
            // pushes.
            SSLocalPush.registerLocalPush(context, Constants.LOCAL_PUSH_REQ_ID + i, cal, msg, data);
        }

        // Logs each registered push as JSON.
        ArrayList<SSLocalPush.LocalPushItem> list = SSLocalPush.getRegisteredLocalPushes(context);
        for (SSLocalPush.LocalPushItem item : list) {
            Log.d("jphoto", "after " + item.toJsonObject().toString());
        }
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixels are allocated; if decoding fails,
     * both sizes come back as -1.
     */
    static Point getPhotoSize(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);

        return new Point(opt.outWidth, opt.outHeight);
    }
}
