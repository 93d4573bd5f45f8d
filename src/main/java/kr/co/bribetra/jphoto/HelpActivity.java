/*
 * Shows the tutorial as six image pages, or skips straight to the main activity on later launches.
 * onCreate reads the "intro" extra. When intro is on and the firstLaunch preference is already
 * false, it forwards to the main activity, carrying a group id taken from any local push info, and
 * finishes. Otherwise it clears firstLaunch and builds a ViewPager of HelpFragment pages with a
 * depth transition. Tapping an image advances a page, and a tap on the last page calls
 * closeActivity. In intro mode closeActivity restores purchases before opening the main activity;
 * the back key opens it directly.
 */
package kr.co.bribetra.jphoto;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import kr.co.sysavan.ssiap.PurchaseManager;

import org.json.JSONObject;

public class HelpActivity extends FragmentActivity {

    /**
     * True unless the intent says intro is false. It decides both whether the tutorial may be
     * skipped and whether leaving this screen opens the main activity.
     */
    private boolean mNeedStartActivity = true;
    private ViewPager mViewPager = null;
    private HelpPagerAdapter mPagerAdapter = null;
    /**
     * Built on the main thread with the activity, so work posted to it runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Fullscreen is requested before super.onCreate and setContentView so the window is laid
        // out without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        // Utils receives the activity and application before its preference helpers are used
        // below.
        Utils.setActivity(this);
        Utils.setApplication(this.getApplication());

        Intent intent = getIntent();
        if(intent != null) {
            // A missing extra defaults to true, so only an explicit false turns intro mode off.
            boolean bIntro = intent.getBooleanExtra("intro", true);
            if (!bIntro) mNeedStartActivity = false;
        }

        // Once the tutorial has been shown, go straight to the main activity.
        if (mNeedStartActivity && !Utils.getPrefBoolean("firstLaunch", true)) {

            Intent mainIntent = new Intent(this, Constants.MainActivityClass);

            if(intent != null) {
                String localPushInfo = intent.getStringExtra("localpushinfo");
                if (localPushInfo != null) {
                    try {
                        // The push info is JSON whose "data" field is the group id. If it fails to
                        // parse or lacks the field, the exception is swallowed and the main
                        // activity starts without a groupId.
                        JSONObject jsonObject = new JSONObject(localPushInfo);
                        String groupId = jsonObject.getString("data");
                        mainIntent.putExtra("groupId", groupId);
                    }
                    catch (Exception e) {
                    }
                }

                // CLEAR_TOP with NEW_TASK lets an existing main activity be brought forward
                // instead of being stacked again.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }


            startActivity(mainIntent);

            // Finishing keeps this tutorial screen out of the back stack.
            finish();
        }
        else {
            // Cleared as soon as the tutorial is shown, so the next launch in intro mode skips
            // straight to the main activity even if this one was left early.
            Utils.setPrefBoolean("firstLaunch", false);

            // Instantiate a ViewPager and a PagerAdapter.
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mPagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setPageTransformer(true, new DepthPageTransformer());
            // Every callback is empty; page changes need no extra handling.
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int i) {
                }

                @Override
                public void onPageScrollStateChanged(final int pageIndex) {
                }
            });
        }
    }

    /**
     * Called from the last tutorial page. In intro mode it waits for restoreAllItems to report
     * completion, whatever the result type, before opening the main activity.
     */
    public void closeActivity()
    {
        if (mNeedStartActivity) {
            PurchaseManager.inst().setCurrentActivity(this);

            PurchaseManager.inst().restoreAllItems(new PurchaseManager.OnCompleteStoreProcessListener() {
                @Override
                public boolean OnCompleteStoreProcess(PurchaseManager.ResultType resultType) {
                    // Posting through mHandler runs closing the store, starting the main activity
                    // and finishing on the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PurchaseManager.inst().closeStoreActivity();
                            Intent mainIntent = new Intent(HelpActivity.this, Constants.MainActivityClass);
                            startActivity(mainIntent);

                            finish();
                        }
                    });
                    return false;
                }
            });
        }
        else {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bProcessed = false;

        // Only the back key is consumed; other keys return false and are left to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bProcessed = true;

            // Unlike closeActivity, this path opens the main activity without restoring purchases.
            if(mNeedStartActivity) {
                Intent mainIntent = new Intent(this, Constants.MainActivityClass);
                startActivity(mainIntent);

                finish();
            }
            else {

                finish();

            }
        }

        return bProcessed;
    }





    public class HelpPagerAdapter extends FragmentPagerAdapter {

        public HelpPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = new HelpFragment();

            Bundle arg = new Bundle();
            arg.putInt("index", position);
            fragment.setArguments(arg);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Fixed at six pages, matching the index < 5 check in HelpFragment and the images
            // tutorial_01 to tutorial_06.
            return 6;
        }
    }


    public static class HelpFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


            // Position stored by HelpPagerAdapter.getItem.
            final int index = getArguments().getInt("index");
            final HelpActivity act = (HelpActivity) getActivity();



            RelativeLayout layout = new RelativeLayout(act);
            ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            layout.setLayoutParams(vp);

            layout.setBackgroundColor(Color.TRANSPARENT);

            // The spinner is added before the full-size image view, so it sits beneath the image
            // in drawing order.
            ProgressBar spinner = new ProgressBar(act);
            RelativeLayout.LayoutParams lp_spinner = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp_spinner.addRule(RelativeLayout.CENTER_IN_PARENT);

            spinner.setLayoutParams(lp_spinner);
            layout.addView(spinner);

            ImageView imageView = new ImageView(act);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            layout.addView(imageView);
            imageView.setTag(100);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pages 0 to 4 move to the next page; a tap on page 5, the last, closes the
                    // tutorial.
                    if(index < 5 ) {
                        act.mViewPager.setCurrentItem(index+1);
                    }
                    else
                    {
                        act.closeActivity();
                    }
                }
            });

            // Index 0 gives "drawable/tutorial_01"; the single leading zero fits only one-digit
            // page numbers, which six pages keep to.
            String imageName = String.format("drawable/tutorial_0%d", index+1);

            // The drawable is looked up by name at run time; getIdentifier returns 0 when no such
            // resource exists.
            int resId = getResources().getIdentifier(imageName,null,act.getPackageName());
            imageView.setImageResource(resId);


            return layout;
        }
    }


    // Depth animation which is activated default.
    public class DepthPageTransformer implements ViewPager.PageTransformer
    {
        /**
         * Smallest scale a page reaches when it is one full page to the right.
         */
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Views are reused across positions, so the values set in the other branch are
                // reset here.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // At position 0.5, alpha is 0.5, translation is minus half the page width, and
                // scale is 0.75 + 0.25 × 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
