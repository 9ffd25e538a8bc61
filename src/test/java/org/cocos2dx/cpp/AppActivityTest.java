package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** Fills the billing stand-in's store with the four items of iap_config.json, then launches the app. */
    static AppActivity launchWithStore() {
        BillingClient.clearStore();
        BillingClient.addStoreProduct(new ProductDetails("coins_small", "Coins", "100 Coins", "A bag of coins", "$0.99", 990000, "USD"));
        BillingClient.addStoreProduct(new ProductDetails("coins_large", "Coins", "500 Coins", "A chest of coins", "$2.99", 2990000, "USD"));
        BillingClient.addStoreProduct(new ProductDetails("remove_ads", "Remove Ads", "Remove Ads", "No more ads", "$1.99", 1990000, "USD"));
        BillingClient.addStoreProduct(new ProductDetails("all_items", "All Items", "All Items", "Everything unlocked", "$4.99", 4990000, "USD"));
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void launchJoinsBillingReadsConfigAndHandsOnTheVoiceManager() {
        AppActivity activity = launchWithStore();

        assertTrue(IAPManager.Is_Initialized());
        // coin_inapp_2 is a name from the app's config, not a store id; of the stocked products
        // only coins_large is priced $2.99.
        assertEquals("$2.99", IAPManager.Get_Product_Price("coin_inapp_2"));
        assertNotNull(AppActivity.adManager);
        assertNotNull(VoiceRecorderManager.getInstance());
        assertSame(AppActivity.voicerecoderManager, VoiceRecorderManager.getInstance());
    }
}
