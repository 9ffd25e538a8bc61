package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches AppActivity and does the C++ game's part once, printing what comes back. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() {
        BillingClient.clearStore();
        BillingClient.addStoreProduct(new ProductDetails("coins_small", "Coins", "100 Coins", "A bag of coins", "$0.99", 990000, "USD"));
        BillingClient.addStoreProduct(new ProductDetails("remove_ads", "Remove Ads", "Remove Ads", "No more ads", "$1.99", 1990000, "USD"));
        Robolectric.buildActivity(AppActivity.class).setup();

        System.out.println("Is_Initialized() = " + IAPManager.Is_Initialized());
        System.out.println("Get_Product_Price(coin_inapp_1) = " + IAPManager.Get_Product_Price("coin_inapp_1"));
        System.out.println("Get_Product_Price(coin_inapp_3) = " + IAPManager.Get_Product_Price("coin_inapp_3"));
        // An unknown name gives an empty string, quoted so that it shows up in the output.
        System.out.println("Get_Product_Price(unknown) = \"" + IAPManager.Get_Product_Price("unknown") + "\"");
        IAPManager.Purchase_Product("coin_inapp_1");
        System.out.println("Purchase_Product(coin_inapp_1), unpaid: iap_success = " + Cocos2dxHelper.getBoolForKey("iap_success", false));
        // The unpaid flow left nothing owned, so the restore finds no remove-ads purchase and
        // iap_restore_success reads false.
        IAPManager.RestoreRemoveAds();
        System.out.println("RestoreRemoveAds(): iap_restore_success = " + Cocos2dxHelper.getBoolForKey("iap_restore_success", false));

        VoiceRecorderManager voice = VoiceRecorderManager.getInstance();
        System.out.println("isAudioPermissionGiven() = " + voice.isAudioPermissionGiven());
        // The loop records only once TALKING_STARTED is set, as
        // loopDoesNotRecordBeforeTalkingStarted checks.
        Cocos2dxHelper.setBoolForKey("TALKING_STARTED", true);
        voice.startVoiceLoop();
        // The loop's timers run only while the main looper is idled;
        // silenceReportsNoSpeechAfterFourSeconds shows that NO_SPEECH_DETECTED is set after 4 s of
        // silence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("startVoiceLoop(), 5 s of silence: Start_Recording = " + Cocos2dxHelper.getBoolForKey("Start_Recording", false)
                + ", NO_SPEECH_DETECTED = " + Cocos2dxHelper.getBoolForKey("NO_SPEECH_DETECTED", false));
        voice.stopVoiceLoop();
        System.out.println("stopVoiceLoop(): Start_Recording = " + Cocos2dxHelper.getBoolForKey("Start_Recording", false));
    }
}
