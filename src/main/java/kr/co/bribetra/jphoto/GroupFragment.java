/*
 * Shows one picture group inside a JPhotoScrollView page. onCreateView builds the scroll view and
 * registers the fragment on the default EventBus. It then reads the page position from the
 * arguments, and loadData turns that position into a group id and then into a DataManager.Group to
 * fill the view. An UpdateGroupEvent whose group index matches this page refills the view.
 * onDestroyView releases the view and unregisters from the bus.
 */
package kr.co.bribetra.jphoto;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import kr.co.bribetra.jphoto.eventbus.event.UpdateGroupEvent;

public class GroupFragment extends Fragment {

	public static final String ARG_GROUP_UID = "group_uid";	
    public DataManager.Group mGroup;    
    public JPhotoScrollView mSV;
    private int mIndex;    
    private PictureMainThumb.PictureMainThumbListener mSelectListener=null;
    private MainActivity mAct = null ;

    public GroupFragment() {

    }

	/**
	 * The cast requires act to be a MainActivity; any other Activity throws ClassCastException
	 * here.
	 */
	public GroupFragment(Activity act, PictureMainThumb.PictureMainThumbListener listener) {
		mAct = (MainActivity)act;
		this.mSelectListener = listener;
	}
    
    public int getIndex() 
    {
    	return mIndex ;
    }
    public void setIndex(int index) 
    {
    	mIndex = index ;
    }
    
    /**
     * Resolves position to group id (mGroups) and then to Group (mUidToGroup). If the index is
     * past the list end, or either lookup gives null, the current contents stay as they are. Needs
     * mSV to be set, so it runs only after onCreateView assigns it.
     */
    public void loadData()
    {
       	if( DataManager.inst().mGroups.size() > getIndex())
		{
			String gid = DataManager.inst().mGroups.get(getIndex());
        	if( gid != null )
        	{
	    		DataManager.Group g =  DataManager.inst().mUidToGroup.get(gid); 
		    	if( g != null )
		    	{
		    		this.mGroup = g;
		    		// The old group is unloaded before the new one is initialised, so pictures
		    		// from two groups never mix in one view.
		    		mSV.unloadAll();
		    		mSV.initWithPictureGroup(this.mGroup);
				}
			}
		}
    }
    
    // Stores the select listener and applies it to the scroll view.
    public void setSelectListener(PictureMainThumb.PictureMainThumbListener l) {
    	this.mSelectListener = l;
    	if(mSV !=null ) {
    		this.mSV.setListener(this.mSelectListener);
    	}
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {	
    	// When the no-argument constructor was used, as on recreation, mAct is still null, so the
    	// host activity becomes both mAct and the select listener.
    	if(mAct == null)
    	{
    		mAct = ((MainActivity)this.getActivity());
    		this.mSelectListener = mAct;        		
    	}
    	
    	// Paired with the unregister in onDestroyView, so each created view has exactly one
    	// registration.
    	EventBus.getDefault().register(this);
	
		JPhotoScrollView sv = new JPhotoScrollView(this.getActivity());
    	sv.onCreate();
    	sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	sv.setListener(this.mSelectListener);
        sv.setEditMode(mAct == null ? false : mAct.getEditMode());
    	
        mSV = sv;
        
        // The argument holds a page position set by the adapter, not a group uid, and it must be
        // present before loadData uses it.
        this.mIndex = getArguments().getInt(ARG_GROUP_UID);        
        loadData();
        
    	return sv;  
    }
    
    // EventBus에서 호출한다.
	public void onEventMainThread(UpdateGroupEvent ug) {
		// Events for other pages are ignored; only the group whose index equals this page's
		// position replaces mGroup.
		if (ug.getGroup().index == getIndex()) {
			this.mGroup = ug.getGroup();

			mSV.unloadAll();
			mSV.initWithPictureGroup(this.mGroup);
		}
	}

    
    @Override
	public void onDestroyView() {
		// The view is unloaded and destroyed, then nulled, so a later setSelectListener call skips
		// it instead of touching a dead view.
		mSV.unloadAll();
		mSV.onDestroy();
		mSV = null;		
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
    }
  
}
