/*
 * Stand-in for the ssiap in-app billing library; no store is here, so it answers unpaid:
 * purchaseItem and restoreAllItems answer ERROR_ETC and nothing is ever bought. Only while
 * StoreConfig.TestAlwasySuccessMode is true (the app sets it false; only a test's own call sets it
 * true) does purchaseItem record the item and answer SUCCESS (ERROR_PURCHASED_ALREADY when it is
 * recorded already), and restoreAllItems answer SUCCESS when something is recorded. Each change of
 * the recorded list calls the invalidate listener. Answers come on the main thread.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PurchaseManager {

	public static class StoreConfig {
		public static boolean TryRestoreWhenFirstPurchase = false;
		public static boolean TestAlwasySuccessMode = false;
		public static boolean ConfirmBeforePurchase = false;
	}

	public enum PublishingStore {
		GooglePlayStore, SKTStore, AmazonStore
	}

	public enum StoreItemType {
		SINGLE_PERMANENCY_ITEM
	}

	public enum ResultType {
		SUCCESS, ERROR_PURCHASE_CANCEL, ERROR_PURCHASED_ALREADY, ERROR_ETC
	}

	public static class StoreItem {
		public final String id;
		public final String storeItemId;
		public final String name;
		public final String price;
		public final StoreItemType type;

		public StoreItem(String id, String storeItemId, String name, String price, StoreItemType type) {
			this.id = id;
			this.storeItemId = storeItemId;
			this.name = name;
			this.price = price;
			this.type = type;
		}
	}

	public interface OnCompleteStoreProcessListener {
		boolean OnCompleteStoreProcess(ResultType resultType);
	}

	public interface IOnInvalidatePurchasedItemList {
		void onInvalidatePurchasedItemList();
	}

	private static PurchaseManager gInst;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final PublishingStore mStore;
	private final Map<String, StoreItem> mItems = new HashMap<String, StoreItem>();
	private final ArrayList<String> mPurchased = new ArrayList<String>();
	private IOnInvalidatePurchasedItemList mInvalidateListener;
	private Activity mCurrentActivity;

	private PurchaseManager(PublishingStore store) {
		mStore = store;
	}

	public static void initialize(Context context, PublishingStore store) {
		gInst = new PurchaseManager(store);
	}

	public static PurchaseManager inst() {
		return gInst;
	}

	public void registerStoreItem(StoreItem item) {
		mItems.put(item.id, item);
	}

	public void setOnInvalidatePurchasedItemListListener(IOnInvalidatePurchasedItemList l) {
		mInvalidateListener = l;
	}

	public void setCurrentActivity(Activity act) {
		mCurrentActivity = act;
	}

	public void closeStoreActivity() {
		mCurrentActivity = null;
	}

	public synchronized boolean isPurchasedItemByStoreItemID(String storeItemId) {
		for (String id : mPurchased) {
			if (mItems.get(id).storeItemId.equals(storeItemId)) {
				return true;
			}
		}
		return false;
	}

	public void purchaseItem(final String itemId, final OnCompleteStoreProcessListener listener, String payload) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ResultType result = ResultType.ERROR_ETC;
				if (StoreConfig.TestAlwasySuccessMode && mItems.containsKey(itemId)) {
					synchronized (PurchaseManager.this) {
						if (mPurchased.contains(itemId)) {
							result = ResultType.ERROR_PURCHASED_ALREADY;
						} else {
							mPurchased.add(itemId);
							result = ResultType.SUCCESS;
						}
					}
					if (result == ResultType.SUCCESS && mInvalidateListener != null) {
						mInvalidateListener.onInvalidatePurchasedItemList();
					}
				}
				listener.OnCompleteStoreProcess(result);
			}
		});
	}

	public void restoreAllItems(final OnCompleteStoreProcessListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean restored;
				synchronized (PurchaseManager.this) {
					restored = StoreConfig.TestAlwasySuccessMode && !mPurchased.isEmpty();
				}
				listener.OnCompleteStoreProcess(restored ? ResultType.SUCCESS : ResultType.ERROR_ETC);
			}
		});
	}
}
