/*
 * Configures process-wide services when the application starts. It first sets up SSPatcher and
 * then the PurchaseManager store with one permanent item. A listener sets DataManager's purchased
 * flag whenever the purchased list shows that item. Push registration, debug logging and the
 * Universal Image Loader setup follow. PurchaseManager.initialize runs before any
 * PurchaseManager.inst() call that depends on it.
 */
package kr.co.bribetra.jphoto;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspush.SSPush;

public class JPhotoApplication extends Application {

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		SSPatcher patcher = SSPatcher.inst();
		patcher.setApplication(this);
		patcher.setConfig("http://cms.example/version", Constants.CmsId, Constants.AppId);
		patcher.setStartableWithoutVersionInfo(true);
        
       
        // 인앱결제 설정
        PurchaseManager.StoreConfig.TryRestoreWhenFirstPurchase = false;    //첫 결제일때 복구를 할지 안할지 결정
        PurchaseManager.StoreConfig.TestAlwasySuccessMode = false;     //테스트모드 여부 (결제가 항상 성공함)
        PurchaseManager.StoreConfig.ConfirmBeforePurchase = false;
        
        // The same id fills both id arguments and is the one the listener below checks for.
        PurchaseManager.StoreItem item = new PurchaseManager.StoreItem(Constants.RemoveAdIapId, Constants.RemoveAdIapId, "Remove AD", "1000", PurchaseManager.StoreItemType.SINGLE_PERMANENCY_ITEM);
        // Must come before registerStoreItem and the listener setup, which both go through inst().
        PurchaseManager.initialize(this, Constants.StoreType);
        PurchaseManager.inst().registerStoreItem(item);
        PurchaseManager.inst().setOnInvalidatePurchasedItemListListener(new PurchaseManager.IOnInvalidatePurchasedItemList() {
            @Override
            public void onInvalidatePurchasedItemList() {
                // The flag is only ever set to true here; a purchased list without the item leaves
                // it unchanged.
                if(PurchaseManager.inst().isPurchasedItemByStoreItemID(Constants.RemoveAdIapId))
                {
                    DataManager.inst().setIsPurchased(true);
                }
            }
        });

        //push-noti 사용을 위함
        SSPush.setIntentClass(this, MainActivity.class.getName());
        SSPush.setAppName(this, this.getString(R.string.app_name));
        SSPush.setIconResVal(this, R.drawable.ic_launcher);

        // Push 서버에 등록하는 메소드
        SSPush.initPush(this, "YOUR_PUSH_SENDER_ID", Constants.CmsId);

        // Turns on SSLog debug output for the whole process.
        SSLog.DEBUG = true;
        
        // The application context is used so the loader never holds an activity.
        JPhotoApplication.initImageLoader(getApplicationContext());
	}
	
    public static void initImageLoader(Context context) 
    {
        // Weak references let the GC reclaim cached bitmaps, and only one decoded size per image
        // stays in memory. Disk cache files are named by MD5 hash. LIFO makes the most recently
        // requested images load first.
        ImageLoaderConfiguration config               = new ImageLoaderConfiguration.Builder(context)
            .memoryCache(new WeakMemoryCache())
            .threadPriority(Thread.NORM_PRIORITY)
            .denyCacheImageMultipleSizesInMemory()
            .discCacheFileNameGenerator(new Md5FileNameGenerator())
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
}
