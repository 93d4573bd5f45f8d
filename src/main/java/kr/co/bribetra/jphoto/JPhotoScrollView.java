/*
 * Lays out a group's photos as a scrolling two-column timeline and keeps only the thumbnails near
 * the viewport attached. initWithPictureGroup builds a root RelativeLayout and starts the first
 * subgroup. loadSubGroup queues one LayoutLoader request per picture, and the results come back as
 * EventBus events handled on the main thread. Each UpdatePictureLayoutEvent places one picture
 * through addPictureLayout, and the completed event starts the next subgroup in the group's list.
 * mY carries the running top offset, so subgroups are placed strictly one after another. onCreate
 * must register with the bus before any events are handled.
 */
package kr.co.bribetra.jphoto;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kr.co.bribetra.jphoto.DataManager.Group;
import kr.co.bribetra.jphoto.DataManager.Picture;
import kr.co.bribetra.jphoto.DataManager.SubGroup;
import kr.co.bribetra.jphoto.PictureMainThumb.PictureMainThumbListener;
import kr.co.bribetra.jphoto.eventbus.event.UpdatePictureLayoutCompletedEvent;
import kr.co.bribetra.jphoto.eventbus.event.UpdatePictureLayoutEvent;
import kr.co.bribetra.jphoto.util.LayoutTraverser;
import kr.co.sysavan.sspatcher.SSLog;

public class JPhotoScrollView extends ScrollView 
{	

	public JPhotoScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public JPhotoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JPhotoScrollView(Context context) {
		super(context);
	}
		
	/**
	 * Display size in pixels, set by initWithPictureGroup; addPictureLayout and loadSubGroup read
	 * it, so both need that call first.
	 */
	private Point mScreenSize;
	private RelativeLayout mRoot;
	private PictureMainThumbListener mListener = null;
	private boolean mEditMode = false;
	private ProgressBar mSpinner;
	
	/**
	 * Subgroup currently being placed; layout events for any other subgroup are ignored.
	 */
	private SubGroupLayout mCurSubGroupLayout = null;
	/**
	 * Top of the current subgroup inside mRoot, the sum of the heights of subgroups placed before
	 * it.
	 */
	private int mY = 0;
	/**
	 * Lowest column bottom reached in the current subgroup; it becomes that subgroup's height and
	 * is added to mY when the next subgroup starts.
	 */
	private int mCurSubGroupHeight = 0;
	
	
	private Fragment mFragment;
	private Group mGroup;	
	
	public Point getScreenSize() {
		return mScreenSize;
	}
	
	public void setEditMode(boolean enable) {
		this.mEditMode = enable;
	}
	
	public boolean getEditMode() {
		return this.mEditMode;
	}
	
	/**
	 * 뷰에서 발생하는 이벤트를 수신 받는다. 
	 * 
	 * @param listener
	 */
	public void setListener(PictureMainThumbListener listener) {
		this.mListener = listener;
	}

	/**
	 * 이벤트를 수신받는 fragment 
	 * 
	 * @param f
	 */
	public void setFragment(Fragment f) {
		this.mFragment = f;
	}	

	/**
	 *  이벤트를 수신받는 fragment 를 반환 한다.
	 * 
	 * @return
	 */
	public Fragment getFragment() {
		return this.mFragment;
	}
	
	/**
	 * 스크롤뷰에 붙어있는 그룹을 얻는다.
	 * @return
	 */
	public Group getGroup() {
		return this.mGroup;
	}
	
	/**
	 * 스크롤뷰에 붙어있던 엘범뷰의 모든 메모리를 해제한다.
	 */
	public void unloadAll() {
		if (mRoot != null) {
			int cnt = mRoot.getChildCount();
			// 뒤에서부터 제거해야 인덱스가 밀리지 않는다.
			for (int i = cnt - 1; i >= 0; i--) {
				View v = mRoot.getChildAt(i);
				if (SubGroupLayout.class.isInstance(v)) {
					SubGroupLayout sgl = (SubGroupLayout)v;
					sgl.unloadAll();
					mRoot.removeView(sgl);
				}
			}
			
			// Once the subgroup layouts are gone, the root and its spinner are detached and all
			// placement state is reset, so a later initWithPictureGroup starts again from the top.
			removeView(mRoot);
			mRoot = null;
			mGroup = null;
				
			mY = 0;
			mCurSubGroupHeight = 0;
			mCurSubGroupLayout = null;
			mEditMode = false;
		}
	}
	
	/**
	 *  서브뷰를 추가한다. View 의 위치와 크기를 계산해서 붙어줄때 사용된다.
	 * @param pic
	 * @param s
	 * @param fullWidth
	 */
	public void addPictureLayout(Picture pic, Point s, boolean fullWidth) {
		int xs = (int)Utils.DPtoPx(0);
		int c = 0;
		// A picture is wide when width/height exceeds 1.3; for example, 400x300 gives 1.33 and
		// counts as wide.
		boolean wide = (((float)pic.size.x/(float)pic.size.y) > 1.3);
		int y = mCurSubGroupLayout.mYs.get(0);
		// Chooses a column from the column bottoms in mYs. For a wide picture c stays 0. For a
		// narrow one c becomes the column with the strictly smallest bottom, and ties keep the
		// earlier column; with mYs [500, 300], c=1 and y=300.
		for (int i = 0; i < mCurSubGroupLayout.mYs.size(); i++) {
			if (wide == true) {
				if (mCurSubGroupLayout.mYs.get(i) > y) {
					c = 0;
					y = mCurSubGroupLayout.mYs.get(i);
				}
			} else {
				if (mCurSubGroupLayout.mYs.get(i) < y) {
					c=i;
					y = mCurSubGroupLayout.mYs.get(c);
				}
			}
		}
		
		// When the shortest column is not the first, the picture goes half width; otherwise a
		// narrow picture is still widened if it is the last in its subgroup.
		if (c != 0) {
			fullWidth = false;
		} else {
			if (fullWidth == false) {
				if (pic.indexInSubGroup == mCurSubGroupLayout.mSubGroup.uids.size()-1) {
					fullWidth = true;
				}				
			}

		}

		// Rescales the requested size to the target width and keeps its aspect ratio; with a 1080
		// px screen, xs 0 and s=(300,200), full width gives 1080x720 and half width gives 540x360.
		if (fullWidth) {
			SSLog.d("jphoto", String.format("addPictureLayout:(%d,%d)", s.x, s.y));
			float oldWidth = (float)s.x;
			s.x = mScreenSize.x-xs*2;			
			s.y = (int)(s.x*((float)s.y)/oldWidth);				
		} else {
			float oldWidth = (float)s.x;
			s.x = (mScreenSize.x-xs*3)/2;
			s.y = (int)(s.x*((float)s.y)/oldWidth);					
		}
		
		// Second pass with the final width choice: full width takes the largest bottom, so the
		// picture starts below both columns, and c stays 0 because a nonzero column forces half
		// width; half width takes the lowest column.
		y = mCurSubGroupLayout.mYs.get(0);
		for (int i = 0; i < mCurSubGroupLayout.mYs.size(); i++) {
			if (fullWidth) {
				if (mCurSubGroupLayout.mYs.get(i) > y) {
					c = 0;
					y = mCurSubGroupLayout.mYs.get(i);
				}
			} else {
				if (mCurSubGroupLayout.mYs.get(i) < y) {
					c=i;
					y = mCurSubGroupLayout.mYs.get(c);
				}
			}
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(s.x, s.y);
		// Column 0 starts at xs; column 1 starts at half the screen plus xs/2, for example
		// 540+xs/2 on a 1080 px screen.
		lp.leftMargin = (mScreenSize.x/2)*c + (c!=0?xs/2:xs);
		lp.topMargin = y;		
	
				
		Log.d("jphoto", String.format("addPictureLayout:(%d,%d,%d,%d) %d,%d c=%d,y=%d", lp.leftMargin, lp.topMargin, lp.width, lp.height,
				mCurSubGroupLayout.mLayouts.size(), pic.indexInSubGroup, c, y));
		
		// Params are kept by the picture's index in its subgroup: appended when the index is new,
		// replaced otherwise. load and onScrollChanged read them by that same index.
		if (mCurSubGroupLayout.mLayouts.size() <= pic.indexInSubGroup) {
			mCurSubGroupLayout.mLayouts.add(lp);
		} else {
			mCurSubGroupLayout.mLayouts.set(pic.indexInSubGroup, lp);
		}
		
		// Advances the column bottom; a full-width picture moves every column to its own bottom,
		// so the next pictures start below it.
		y += lp.height;
		if (fullWidth) {
			mCurSubGroupLayout.mYs.set(c, y);
			for (int i=0; i < mCurSubGroupLayout.mYs.size (); i++) {
				mCurSubGroupLayout.mYs.set(i, y);
			}			
		} else {
			mCurSubGroupLayout.mYs.set(c, y);
		}
		
		// The subgroup's height becomes its lowest column bottom, and it is re-applied at top
		// offset mY.
		mCurSubGroupHeight = Math.max(mCurSubGroupHeight, y);
		
		RelativeLayout.LayoutParams sglp = (RelativeLayout.LayoutParams)mCurSubGroupLayout.getLayoutParams();
		sglp.height = mCurSubGroupHeight;
		sglp.leftMargin = 0;
		sglp.topMargin = mY;
		mCurSubGroupLayout.setLayoutParams(sglp);
		
		// The visibility test runs in root coordinates: the picture's top (mY+topMargin) must be
		// above scrollY plus the screen height, and its bottom must be below scrollY. Visible
		// pictures load and hide the spinner; all others unload.
		if ((mY+lp.topMargin) < this.getScrollY()+mScreenSize.y && 
			(mY+lp.topMargin+lp.height) > this.getScrollY()) {		
			mCurSubGroupLayout.load(pic.indexInSubGroup);
			mSpinner.setVisibility(GONE);
		} else {	
			mCurSubGroupLayout.unload(pic.indexInSubGroup);
		}		
	}
	
	/**
	 * 서브 뷰 사진의 레이아웃 이 업데이트 되었음을 알 수신 받는다. 
	 * @param evt
	 */
	public void onEventMainThread(UpdatePictureLayoutEvent evt) {
		if (mCurSubGroupLayout == null) return;		
		if (evt.getSubGroup().equals(mCurSubGroupLayout.mSubGroup) == false) return;
						
		addPictureLayout(evt.getPicture(), evt.getSize(), evt.getIsFullWidth());
	}
	
	public void onEventMainThread(UpdatePictureLayoutCompletedEvent evt) {
		// Finds the subgroup id that follows the completed one in the group's list; for the last
		// subgroup or an id not in the list, sid stays null and loading stops.
		if (mCurSubGroupLayout == null || evt.getSubGroup().equals(mCurSubGroupLayout.mSubGroup)) {			
			if (this.mGroup == null) return;
			
			String sid = null;
			
			for (int i = 0; i < this.mGroup.subgroups.size(); i++) {
				String tsid = this.mGroup.subgroups.get(i);
				if (evt.getSubGroup().id.equals(tsid) && i < this.mGroup.subgroups.size()-1) {
					sid = this.mGroup.subgroups.get(i+1);
					break;
				}
			}
				
			if (sid != null) {
				SubGroup sg = DataManager.inst().mUidToSubGroup.get(sid);
				loadSubGroup(sg);
			}			
			
			return;
		}
	}
	
	/**
	 * Block for one subgroup: a title row at the top, plus thumbnails positioned by mLayouts and
	 * created or removed by index as they scroll in and out.
	 */
	public class SubGroupLayout extends RelativeLayout {
		public ArrayList<LayoutParams> mLayouts = new ArrayList<LayoutParams>();
		/**
		 * Bottom offset of each of the two columns; loadSubGroup creates it with both entries at
		 * 40 dp, so pictures start below the title.
		 */
		private ArrayList<Integer> mYs;
		public SubGroup mSubGroup = null;
		/**
		 * Thumbnails taken off screen by unload; every access locks on the list itself.
		 */
		public ArrayList<PictureMainThumb> mRecycle = new ArrayList<PictureMainThumb>();
		
		public SubGroupLayout(Context context) {
			super(context);
			
		}

		public SubGroupLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public SubGroupLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
		public void init(SubGroup subgroup) {
			this.mSubGroup = subgroup;
			
			// The title row sits 10 dp from the top-left corner, inside the 40 dp the columns
			// start below.
			RelativeLayout timelineLayout = (RelativeLayout)View.inflate(getContext(), R.layout.subgroup_time, null);
			TextView timeText = (TextView)timelineLayout.findViewById(R.id.time_text);
			timeText.setText(subgroup.title);
			
			timelineLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			LayoutParams timelinelp = (LayoutParams)timelineLayout.getLayoutParams();
			timelinelp.leftMargin = (int)Utils.DPtoPx(10);
			timelinelp.topMargin = (int)Utils.DPtoPx(10);
			timelineLayout.setLayoutParams(timelinelp);
			
			this.addView(timelineLayout);			
		}		
		
		public void unloadAll() {
			int cnt = this.getChildCount();
			// 뒤에서부터 제거해야 인덱스가 밀리지 않는다.
			for (int i = cnt - 1; i >= 0; i--) {
				View v = this.getChildAt(i);
				if (PictureMainThumb.class.isInstance(v)) {
					PictureMainThumb pv = (PictureMainThumb)v;
					pv.unload();
					this.removeView(pv);
				}
			}	
			
			synchronized (mRecycle) {
				for (PictureMainThumb pv : mRecycle) {
					pv.unload();
				}
			}
			
			// With mLayouts cleared, onScrollChanged finds no entries and no longer loads
			// thumbnails for this block.
			mLayouts.clear();
		}
		
		public void load(int index) {			
			Picture pic = DataManager.inst().mUidToPicture.get(this.mSubGroup.uids.get(index));			
			if (pic == null) return;
			// Thumbnails are tagged with their picture index, so an attached one is only made
			// visible again; otherwise a new one is built from the stored params for that index.
			PictureMainThumb pv = (PictureMainThumb)findViewWithTag(index);
			if (pv != null) {
				pv.setVisibility(VISIBLE);
			} else {								
				synchronized (mRecycle) {
					if (mRecycle.size() > 0) {
						pv = mRecycle.get(mRecycle.size()-1);
						mRecycle.remove(mRecycle.size()-1);						
					}
				}
				pv = new PictureMainThumb(getContext());
				pv.setMaxWidth(mLayouts.get(index).width);
				pv.inflatePictureItem(pic);
				pv.setLayoutParams(mLayouts.get(index));
				pv.setListener(mListener);
				pv.setEditMode(mEditMode);
				pv.setTag(index);
				this.addView(pv);
				pv.load();
			}			
		}
		
		public void unload(int index) {
			// A thumbnail tagged with this index goes onto mRecycle, is unloaded and then
			// detached; nothing happens if none is attached.
			PictureMainThumb pv = (PictureMainThumb)findViewWithTag(index);
			if (pv != null) {
				synchronized (mRecycle) {
					mRecycle.add(pv);
				}
				
				pv.unload();
				this.removeView(pv);
			}
		}
	}

	/**
	 * Layout events reach the onEventMainThread handlers only between this call and onDestroy.
	 */
	public void onCreate() {
		EventBus.getDefault().register(this);
	}
	
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * 이 뷰를 표시하기위한 그롭 객체를 설정한다.
	 * @param group
	 */
	public void initWithPictureGroup(Group group) {		
		// A null group is recorded and nothing else changes.
		this.mGroup = group;
		if (mGroup == null) {
			return;
		} 
		
		DataManager dm = DataManager.inst();
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        
        mScreenSize = new Point();
        // Display.getSize exists from API 13; older devices fall back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display.getSize(mScreenSize);	
        } else {
        	mScreenSize.x = display.getWidth();
        	mScreenSize.y = display.getHeight();        	
        }        
        
		if (mRoot == null) {
			mRoot = new RelativeLayout(getContext());
			// The root is created once. Its initial height is the screen height minus 100 dp or
			// 200 dp, depending on purchase state; the centred spinner stays until the first
			// visible picture loads.
			mRoot.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(mScreenSize.y-Utils.DPtoPx(DataManager.inst().getIsPurchased()?100:200))));			
			this.addView(mRoot);
			
			mSpinner = new ProgressBar(getContext());
			RelativeLayout.LayoutParams lpSpinner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lpSpinner.addRule(RelativeLayout.CENTER_IN_PARENT);
			mSpinner.setLayoutParams(lpSpinner);
			
			mRoot.addView(mSpinner);
		}
		
		SubGroup sg = null;
		
		// Placement starts with the first subgroup id, so the group needs at least one.
		String sid = mGroup.subgroups.get(0);
		
		if (sid != null) {
			sg = dm.mUidToSubGroup.get(sid);
		}
				
		mY = 0;
		mCurSubGroupHeight = 0;
		mCurSubGroupLayout = null;		
		loadSubGroup(sg);
	}
	
	/**
	 * 서브그룹에 있는 뷰들을 로딩한다.
	 * @param subgroup
	 */
	public void loadSubGroup(SubGroup subgroup) {
		// Stacks the new subgroup below the previous one; right after a reset the current layout
		// is null, so mY stays 0.
		if (mCurSubGroupLayout != null)  mY +=mCurSubGroupHeight;		
		
		mCurSubGroupHeight = 0;
		// A third of the screen after three 7 dp gutters; with 1080 px and 7 dp = 21 px,
		// (1080-63)/3 = 339.
		int maxWidth = (int)((this.getScreenSize().x - (Utils.DPtoPx(7)*(3)))/(float)3);
		DataManager dm = DataManager.inst();
		
		// Subgroup layouts are tagged 100000 plus the subgroup index. An existing one is reused
		// with both columns reset to 40 dp; otherwise a new one is added with a placeholder height
		// of 10 px.
		mCurSubGroupLayout = (SubGroupLayout)mRoot.findViewWithTag(100000+subgroup.index);
		
		if (mCurSubGroupLayout != null) {		
			mCurSubGroupHeight = mCurSubGroupLayout.getHeight();
			mCurSubGroupLayout.mSubGroup = subgroup;
			mCurSubGroupLayout.mYs.clear();
			for (int i = 0; i < 2; i++) {
				mCurSubGroupLayout.mYs.add((int)Utils.DPtoPx(40));
			}
		} else {
			mCurSubGroupLayout = new SubGroupLayout(this.getContext());
			mCurSubGroupHeight = 0;
			mCurSubGroupLayout.mYs = new ArrayList<Integer>();
			for (int i = 0; i < 2; i++) {
				mCurSubGroupLayout.mYs.add((int)Utils.DPtoPx(40));
			}
			
			mCurSubGroupLayout.setLayoutParams(new RelativeLayout.LayoutParams(mScreenSize.x, 10));
			mCurSubGroupLayout.init(subgroup);
			mCurSubGroupLayout.setTag(100000+subgroup.index);
			mRoot.addView(mCurSubGroupLayout);
		}
		
		RelativeLayout.LayoutParams lblp = (RelativeLayout.LayoutParams)mCurSubGroupLayout.getLayoutParams();
		lblp.leftMargin = 0;
		lblp.topMargin = mY;
		mCurSubGroupLayout.setLayoutParams(lblp);
		
		for (int i=0; i < subgroup.uids.size (); i++) {
			Picture pic = dm.mUidToPicture.get(subgroup.uids.get(i));
			
			if (pic.size == null) {
				pic.size = Utils.getInnerPhotoOriginSize(pic.data);
			}
			
			// Width hint: a narrow picture takes it from a wide next picture, and the last picture
			// takes it from the one before; a single-picture subgroup is always full width.
			// addPictureLayout may still override it.
			boolean fullWidth = (((float)pic.size.x/(float)pic.size.y) > 1.3);
			if ((i+1) < subgroup.uids.size ()) {
				if (!fullWidth) {
					Picture nextPic = dm.mUidToPicture.get(subgroup.uids.get(i+1));
					if (nextPic.size == null) {
						nextPic.size = Utils.getInnerPhotoOriginSize(nextPic.data);
					}
					fullWidth = (((float)nextPic.size.x/(float)nextPic.size.y) > 1.3);				
				}
			} else {
				if (subgroup.uids.size() == 1) {
					fullWidth = true;
				} else if (i > 0){
					if (!fullWidth) {
						Picture prevPic = dm.mUidToPicture.get(subgroup.uids.get(i-1));
						if (prevPic.size == null) {
							prevPic.size = Utils.getInnerPhotoOriginSize(prevPic.data);
						}
						fullWidth = (((float)prevPic.size.x/(float)prevPic.size.y) > 1.3);				
					}
				}					
			}						
					
				// Sizes are computed on the loader's thread, so placement happens later, on the
				// main thread, as each event arrives.
				LayoutLoader.inst().loadLayout(getContext(), subgroup, pic, maxWidth, fullWidth);
		}
	}
		
	@Override
	protected void onScrollChanged(int l, int T, int oldl, int oldT) {
		super.onScrollChanged(l, T, oldl, oldT);
		
		// The scroll offset and view height are captured here; for each subgroup block, the
		// traversal posted below loads the entries overlapping [T, T+height) and unloads the rest.
		final int y = T;
		
		final int svHeight = this.getHeight();	
		
		final LayoutTraverser t = LayoutTraverser.build(new LayoutTraverser.Processor(){
			@Override
			public boolean process(View view) {
				if (SubGroupLayout.class.isInstance(view)) {						
					SubGroupLayout sgl = (SubGroupLayout)view;
					for (int i = 0; i < sgl.mLayouts.size(); i++) {
						RelativeLayout.LayoutParams lp = sgl.mLayouts.get(i);
						if ((view.getTop()+lp.topMargin) < y+svHeight && (view.getTop()+lp.topMargin+lp.height) > y) {
							sgl.load(i);
						} else {
							sgl.unload(i);
						}
					}
					
					return false;
				}
				
				return true;
			}			
		});
		
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				t.traverse(mRoot);
			}			
		});
	}
	
	/**
	 * Created with the view, so posted traversals run on the thread that built it.
	 */
	private Handler mHandler = new Handler();
}
