/*
 * Checks the ad-removal purchase against the gallery: whether the menu offers Remove AD, what the
 * upgrade dialog leads to with and without the store's always-succeed test mode, which ad
 * placeholders MainActivity shows before and after a purchase, and how the purchase record in
 * preferences is tied to a device id. A purchase is faked by writing a device id under
 * KEY_PURCHASED before the gallery is launched again. The store's test mode is a static flag, so
 * it is cleared after every test.
 */
package kr.co.bribetra.jphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends Photos {

	@After
	public void unpaid() {
		// The flag is static and outlives this test instance; without this reset a later test in
		// the same run would see every purchase succeed.
		PurchaseManager.StoreConfig.TestAlwasySuccessMode = false;
	}

	/**
	 * Writes udid as the purchase record; as purchaseBelongsToTheDeviceThatMadeIt shows, only this
	 * device's own id from SSWebLog counts as purchased, and a foreign id asks for a restore
	 * instead.
	 */
	private static void recordPurchase(String udid) {
		Utils.setApplication(RuntimeEnvironment.getApplication());
		Utils.setPrefString(Constants.KEY_PURCHASED, udid);
	}

	private static boolean offersRemoveAd(MainActivity main) {
		// Uses the options menu that EditTest.menu builds for the gallery; the item is present
		// while the app still treats ads as unpaid.
		return EditTest.menu(main).findItem(Constants.ID_ACTION_BAR_REMOVEAD) != null;
	}

	/** Chooses More > Remove AD and answers the dialog with Upgrade. */
	private void upgrade(MainActivity main) throws InterruptedException {
		EditTest.menu(main).performIdentifierAction(Constants.ID_ACTION_BAR_REMOVEAD, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade to remove all ads from JPhoto.", shadowOf(dialog).getMessage());
		// Clearing the shadow's record lets the caller tell whether Upgrade brought a new dialog:
		// getLatestAlertDialog is null afterwards when it did not.
		ShadowAlertDialog.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Moves the main looper's clock on by half a second, so work posted with a delay after the
		// store's answer also runs before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void removesAdsOnlyWhenTheStoreSellsIt() throws Exception {
		photo("a.jpg", 300, 400, "2026.03.01 12:30:00");
		MainActivity main = gallery().get();
		assertTrue(offersRemoveAd(main));

		// Without the test mode the store does not complete the sale: no follow-up dialog, nothing
		// recorded, the menu item stays and the interstitial frame keeps its one placeholder.
		upgrade(main);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(DataManager.inst().getIsPurchased());
		assertTrue(offersRemoveAd(main));
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.frame_cpm)).getChildCount());

		// With the flag on, the same Upgrade path records the purchase and shows the closing
		// notice instead.
		PurchaseManager.StoreConfig.TestAlwasySuccessMode = true;
		upgrade(main);
		assertTrue(DataManager.inst().getIsPurchased());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ads are removed. JPhoto will now close; start it again.", shadowOf(done).getMessage());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming the notice finishes this gallery; a gallery launched afterwards builds its
		// menu without Remove AD.
		assertTrue(main.isFinishing());
		assertFalse(offersRemoveAd(gallery().get()));
	}

	@Test
	public void showsAdsUntilPurchased() throws Exception {
		MainActivity main = gallery().get();
		ViewGroup interstitial = (ViewGroup) main.findViewById(R.id.frame_cpm);
		ViewGroup banner = (ViewGroup) main.findViewById(R.id.frame_cpc);
		View pager = main.findViewById(R.id.pager_root);
		// Measured while the interstitial still covers the screen, so the later check sees how
		// much the banner takes from the pager.
		int height = pager.getHeight();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals("AD", find(interstitial, TextView.class).get(0).getText());

		// The Close button is the only Button in the interstitial placeholder; closing it empties
		// that frame, shows the banner and shrinks the pager by 66 pixels.
		find(interstitial, Button.class).get(0).performClick();
		settle();
		assertEquals(0, interstitial.getChildCount());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("AD", find(banner, TextView.class).get(0).getText());
		assertEquals(height - 66, pager.getHeight());

		// This device's own id as the record makes the next gallery start as paid, with both ad
		// frames left empty.
		recordPurchase(SSWebLog.inst().getUDID());
		MainActivity paid = gallery().get();
		assertEquals(0, ((ViewGroup) paid.findViewById(R.id.frame_cpm)).getChildCount());
		assertEquals(0, ((ViewGroup) paid.findViewById(R.id.frame_cpc)).getChildCount());
	}

	@Test
	public void restoresAPurchaseMadeOnAnotherDevice() throws Exception {
		recordPurchase("another-device");
		// Starting the gallery leaves a record from another device as it is, as long as the store
		// has not sold the item here.
		gallery();
		assertEquals("another-device", Utils.getPrefString(Constants.KEY_PURCHASED, null));

		PurchaseManager.StoreConfig.TestAlwasySuccessMode = true;
		// With the test mode on, this purchase goes through; the listener accepts any result and
		// no activity is passed.
		PurchaseManager.inst().purchaseItem(Constants.RemoveAdIapId, new PurchaseManager.OnCompleteStoreProcessListener() {
			@Override
			public boolean OnCompleteStoreProcess(PurchaseManager.ResultType resultType) {
				return true;
			}
		}, null);
		settle();
		// The record is set back to the foreign id, so the next start has to restore it: the test
		// expects the gallery to rewrite it to this device's id.
		recordPurchase("another-device");
		gallery();
		assertEquals(SSWebLog.inst().getUDID(), Utils.getPrefString(Constants.KEY_PURCHASED, null));
	}

	@Test
	public void purchaseBelongsToTheDeviceThatMadeIt() {
		DataManager dm = DataManager.inst();
		// No activity is launched in this test, so Utils gets the application directly before
		// DataManager reads the record through it.
		Utils.setApplication(RuntimeEnvironment.getApplication());
		// Three cases in turn: no record means neither purchased nor restore needed, the own id
		// means purchased, and a foreign id means not purchased but restore needed.
		assertFalse(dm.getIsPurchased());
		assertFalse(dm.needAutoRestore());

		recordPurchase(SSWebLog.inst().getUDID());
		assertNotNull(Utils.getPrefString(Constants.KEY_PURCHASED, null));
		assertTrue(dm.getIsPurchased());
		assertFalse(dm.needAutoRestore());

		recordPurchase("another-device");
		assertFalse(dm.getIsPurchased());
		assertTrue(dm.needAutoRestore());
	}
}
