/*
 * Computes each picture's scaled size off the main thread and reports it through EventBus.
 * loadLayout queues a task on one static executor shared by all callers. Each task posts an
 * UpdatePictureLayoutEvent and, for the last picture of a subgroup, an
 * UpdatePictureLayoutCompletedEvent.
 */
package kr.co.bribetra.jphoto;

import android.content.Context;
import android.graphics.Point;

import de.greenrobot.event.EventBus;

import kr.co.bribetra.jphoto.DataManager.Picture;
import kr.co.bribetra.jphoto.DataManager.SubGroup;
import kr.co.bribetra.jphoto.eventbus.event.UpdatePictureLayoutCompletedEvent;
import kr.co.bribetra.jphoto.eventbus.event.UpdatePictureLayoutEvent;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;

public class LayoutLoader
{
	static LayoutLoader mInst;
	
	static String TAG = "jphoto";
	
	/**
	 * 스태틱 쓰레드. 앱당 하나씩.
	 */
	private static SSOneThreadExecutor gBackLoaderThread = new SSOneThreadExecutor("JPhotoLayerLoader");
	static {
		// 기본 thread priority 설정. 
		gBackLoaderThread.setThreadPriority(Thread.NORM_PRIORITY);
	}
	

	public LayoutLoader() {
		
	}
	
	public class Loader {
		public SSAsyncTask<Long, Long, Long> mTask;
		public String mKey;
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
	}
	
	/**
	 * Created on first call and reused after that.
	 */
	public static LayoutLoader inst() {
		if (mInst == null) {
			mInst = new LayoutLoader();
		}
		
		return mInst;
	}

	public void loadLayout(final Context context, final SubGroup sg, final Picture pic, final int maxWidth, final boolean fullWidth) {	
		Loader ref = new Loader();
		
		ref.mKey = pic.id;
		ref.mTask = new SSAsyncTask<Long, Long, Long>(){
			@Override
			protected Long doInBackground(Long... params) {
				if (pic.size == null) {
					pic.size = Utils.getInnerPhotoOriginSize(pic.data);
				}				
				
				// r is height over width; for maxWidth 339 and a 4000x3000 picture, r is 0.75 and
				// s becomes (339,254).
				float r = ((float)pic.size.y)/((float)pic.size.x);

				Point s = new Point(maxWidth, (int)(maxWidth*r));
				EventBus.getDefault().post(new UpdatePictureLayoutEvent(pic, sg, s, fullWidth));
				
				// The completion event is posted after the last picture's own layout event, from
				// the same task.
				if (pic.indexInSubGroup >= sg.uids.size()-1) {
					EventBus.getDefault().post(new UpdatePictureLayoutCompletedEvent(sg));
				}
				
				return null;
			}			
		};
		
		ref.mTask.execute(gBackLoaderThread);		
	}	
}
