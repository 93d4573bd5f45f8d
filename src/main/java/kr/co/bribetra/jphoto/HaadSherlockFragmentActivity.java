/*
 * Base activity that forwards lifecycle calls, activity launches and activity results to a
 * HaadCtrl once initHaad has created it. It also drives a horizontal progress dialog and the
 * action bar progress from LoadingDialogEvent messages. A show event sets the total, update events
 * move the progress, and a dismiss event closes the dialog. Every forwarding method checks for a
 * null HaadCtrl, so a subclass that never calls initHaad behaves as a plain
 * SherlockFragmentActivity.
 */
package kr.co.bribetra.jphoto;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.halib.haad.HaadCtrl;

import kr.co.bribetra.jphoto.eventbus.event.LoadingDialogEvent;

import org.json.JSONObject;

public class HaadSherlockFragmentActivity extends SherlockFragmentActivity {

	/**
	 * Null until initHaad runs and again after onDestroy.
	 */
	private HaadCtrl mHaadCtrl = null;
	public HaadCtrl getHaadCtrl() {
		return mHaadCtrl;
	}

	
	// 프로그레스 바
	protected ProgressDialog mProgressDialog;
	/**
	 * Total count from the last show event, used as the denominator for later progress updates.
	 */
	protected int mCount;

	/**
	 * isTop pins the banner layout to the top or the bottom, centred horizontally, before the
	 * HaadCtrl is built on the two layouts.
	 */
	protected void initHaad(RelativeLayout bannerlayout, RelativeLayout interstitiallayout, boolean isTop,  JSONObject option , HaadCtrl.IHaadCtrlListener listener)
	{
		if(isTop ) {
			bannerlayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
		} else {
			bannerlayout.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);	
		}
		
		
		mHaadCtrl = new HaadCtrl(this, bannerlayout, interstitiallayout, option );
		mHaadCtrl.setIHaadCtrlListener(listener);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mHaadCtrl != null) {
			mHaadCtrl.relay_onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mHaadCtrl != null) {
			mHaadCtrl.relay_onPause(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHaadCtrl != null) {
			mHaadCtrl.destroy();
			mHaadCtrl = null;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		boolean bDoLaunch = true;
		if (mHaadCtrl != null) {
			// The HaadCtrl decides whether the launch goes ahead; when it returns false the intent
			// is not started.
			bDoLaunch = mHaadCtrl.relay_startActivity(this, intent);
		}
		if (bDoLaunch)
			super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		boolean bDoLaunch = true;
		if (mHaadCtrl != null) {
			bDoLaunch = mHaadCtrl.relay_startActivity(this, intent);
		}
		
		if (bDoLaunch)
			super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHaadCtrl != null) {
			mHaadCtrl.relay_onActivityResult(this, requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	// 팝업 창 관련 이벤트 처리
	public void onEventMainThread(LoadingDialogEvent dlgEvent) {

		// Three cases: EVENT_SHOW opens the dialog, EVENT_DISMISS closes it, and any other type is
		// treated as a progress update.
		if (dlgEvent.getEventType().equals(LoadingDialogEvent.EVENT_SHOW)) {
			if (!isFinishing()) {
				// An existing dialog is reused, so a second show event only resets its message,
				// maximum and progress.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setCancelable(false);
				}

				mProgressDialog.setMessage(dlgEvent.getMessage());
				mProgressDialog.setMax(dlgEvent.getCount());
				mProgressDialog.setProgress(0);
				mProgressDialog.show();

				mCount = dlgEvent.getCount();
				
				setSupportProgressBarVisibility(true);				
			}
			
		} else if (dlgEvent.getEventType().equals(LoadingDialogEvent.EVENT_DISMISS)) {
			if (mProgressDialog != null) {
				
				mProgressDialog.dismiss();
				// Nulled so that the next show event builds a fresh dialog.
				mProgressDialog = null;
			}
			
			setSupportProgressBarVisibility(false);
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.setProgress(dlgEvent.getCount()); 
			}
			
			// For example, count 3 of a total of 12 gives 25.0 percent; the cast truncates it to
			// 25 before the multiply, so 2500 is passed on.
			float progress =  (float) dlgEvent.getCount() /  mCount *100 ;  
			setSupportProgress( (int)progress * 100);
		}
	}
	
	
}
