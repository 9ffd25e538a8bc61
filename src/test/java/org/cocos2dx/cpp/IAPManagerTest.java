package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerTest {

    @Before
    public void launch() {
        AppActivityTest.launchWithStore();
    }

    private static void buyPaid(String name) {
        BillingClient.setNextFlowPaid(true);
        IAPManager.Purchase_Product(name);
    }

    @Test
    public void priceOfConfiguredNameAndEmptyForUnknown() {
        assertEquals("$0.99", IAPManager.Get_Product_Price("coin_inapp_1"));
        // Prices are looked up by configured name, so a store product id such as coins_small gives
        // an empty string.
        assertEquals("", IAPManager.Get_Product_Price("coins_small"));
    }

    @Test
    public void paidConsumableSucceedsAndIsConsumed() {
        buyPaid("coin_inapp_1");

        assertTrue(Cocos2dxHelper.getBoolForKey("iap_success", false));
        assertFalse(AppActivity.adManager.CanShowAppOpen);
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());
        assertFalse(IAPManager.RemovedAds());
    }

    @Test
    public void paidRemoveAdsAndAllPurchasedAreAcknowledgedNotConsumed() {
        buyPaid("coin_inapp_3");
        assertTrue(Cocos2dxHelper.getBoolForKey("RemoveAds_Purchased", false));
        assertTrue(IAPManager.RemovedAds());
        assertFalse(IAPManager.Allpurchased());

        buyPaid("coin_inapp_4");
        assertTrue(Cocos2dxHelper.getBoolForKey("All_Purchased", false));
        assertTrue(IAPManager.Allpurchased());

        List<Purchase> owned = BillingClient.getOwnedPurchases();
        assertEquals(2, owned.size());
        for (Purchase purchase : owned) assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void unpaidPurchaseFailsAndOwnsNothing() {
        // The key is set to true first, so the assertion shows that the failed flow writes false
        // rather than leaving a default.
        Cocos2dxHelper.setBoolForKey("iap_success", true);
        IAPManager.Purchase_Product("coin_inapp_3");

        assertFalse(Cocos2dxHelper.getBoolForKey("iap_success", true));
        assertFalse(AppActivity.adManager.CanShowAppOpen);
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());
        assertFalse(IAPManager.RemovedAds());
    }

    @Test
    public void restoreWithRemoveAdsOwnedSucceedsWithToast() {
        buyPaid("coin_inapp_3");
        IAPManager.RestoreRemoveAds();

        assertTrue(Cocos2dxHelper.getBoolForKey("iap_restore_success", false));
        // The toast comes from this explicit restore; launchRestoresOwnedItemsSilently shows that
        // the launch-time restore makes none.
        assertEquals("Restored Remove Ads", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreWithNothingOwnedFails() {
        Cocos2dxHelper.setBoolForKey("iap_restore_success", true);
        IAPManager.RestoreRemoveAds();

        assertFalse(Cocos2dxHelper.getBoolForKey("iap_restore_success", true));
    }

    @Test
    public void launchRestoresOwnedItemsSilently() {
        buyPaid("coin_inapp_3");
        buyPaid("coin_inapp_4");
        // Clearing the key shows that the second launch writes it again from the owned purchases.
        Cocos2dxHelper.setBoolForKey("RemoveAds_Purchased", false);

        // The second launch sees the same static store, so IAPManager's startup query finds both
        // owned items.
        Robolectric.buildActivity(AppActivity.class).setup();

        assertTrue(IAPManager.RemovedAds());
        assertTrue(IAPManager.Allpurchased());
        assertTrue(Cocos2dxHelper.getBoolForKey("RemoveAds_Purchased", false));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
