/*
 * Supplies one GroupFragment page per entry in DataManager's group list and titles each page with
 * the group's title and picture count. The page count is cached and refreshed only in
 * notifyDataSetChanged, including once in the constructor.
 */
package kr.co.bribetra.jphoto;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class GroupPagerAdapter extends FragmentPagerAdapter {

	private Activity mAct = null;	
    private PictureMainThumb.PictureMainThumbListener mSelectListener = null;
    /**
     * A reload empties DataManager's group list and refills it group by group, while ViewPager
     * requires the count to change only with notifyDataSetChanged, so the count is taken there.
     */
    private int mCount = 0;

	public GroupPagerAdapter(Activity act,FragmentManager fm, PictureMainThumb.PictureMainThumbListener listener) {
		super(fm);
		this.mAct = act;
		this.mSelectListener = listener;
		// Takes the initial page count; until this runs getCount would return 0.
		notifyDataSetChanged();
	}

	public Fragment getItem(int position) 
	{
	    // Each page gets a new fragment carrying the activity and the shared select listener, with
	    // its position as the argument.
	    Fragment fragment = new GroupFragment(this.mAct, this.mSelectListener);
	    
	    Bundle args = new Bundle();
	    args.putInt(GroupFragment.ARG_GROUP_UID, position);
	    fragment.setArguments(args);
	    return fragment;
	}

	public int getCount() 
	{
		return mCount;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// A null group list counts as zero pages.
		mCount = (DataManager.inst().mGroups == null ?  0 : DataManager.inst().mGroups.size());
		super.notifyDataSetChanged();
	}

	public CharSequence getPageTitle(int position) 
	{

		String title = "";
		// Out-of-range positions get an empty title; a group titled "Trip" with 12 pictures gives
		// "Trip (12)".
		if (position >= 0 && position < DataManager.inst().mGroups.size()) {
			
			String gid = DataManager.inst().mGroups.get(position);			
			DataManager.Group g = DataManager.inst().mUidToGroup.get(gid);
			title = String.format("%s (%d)", g.title, g.pictureCount);
        }
		return title;
	}
}
