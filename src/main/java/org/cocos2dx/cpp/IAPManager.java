/*
 * Wraps the Google Play Billing client for a cocos2d-x game: it reads store product ids from an
 * asset JSON, connects to the billing service, loads product details, launches purchases and
 * restores owned items. The constructor stores the one instance in a static field, and the static
 * methods at the end route every call through it. Results go back to the game as boolean keys
 * written through Cocos2dxHelper. Product details arrive asynchronously after a successful
 * connection, so purchase, price and purchase-handling lookups only find a product once that query
 * has finished.
 */
package org.cocos2dx.cpp;

import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager {
    private final static String TAG = "IAPManager";
    private static AppActivity mGameActivity;
    /**
     * Set by the constructor; every static entry point dereferences it, so the constructor must
     * run before any of them is called.
     */
    private static IAPManager iapManager;
    private final BillingClient billingClient;

    /**
     * isReady becomes true only when billing setup returns OK, and turns false on disconnect;
     * isConnecting blocks a second startConnection while one is in flight.
     */
    private boolean isReady = false;
    private boolean isConnecting = false;

    /**
     * Maps config keys (such as coin_inapp_3) to store product ids; purchaseProduct and
     * getProductPrice take the key, not the store id.
     */
    private static final HashMap<String, String> configProducts = new HashMap<>();
    private boolean removedAds = false;
    private boolean allpurchased = false;
    private String removeAdsID, allPurchasedID;
    /**
     * Stays null until the first successful product query; each later successful query appends to
     * it rather than replacing it.
     */
    private List<ProductDetails> products = null;


    public IAPManager(AppActivity activity) {
        Log.d(TAG, "Initializing");
        iapManager = this;
        mGameActivity = activity;

        //===========================iap_config.json===========================
        try {
            InputStream is = mGameActivity.getAssets().open("iap_config.json");
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);

            String jsonText = new String(buffer);
            // Expects the shape {"android":{"items":{key:{"id":...}}}}; a missing level or id
            // throws JSONException, which stops the loop and leaves the map holding only the keys
            // read so far.
            JSONObject obj = new JSONObject(jsonText).getJSONObject("android").getJSONObject("items");
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String id = obj.getJSONObject(key).getString("id");
                Log.d(TAG, id);
                // Two keys are special: coin_inapp_3 supplies the remove-ads id and coin_inapp_4
                // the all-purchased id; both are still added to the general map below.
                if (key.equals("coin_inapp_3")) {
                    removeAdsID = id;
                    Log.d(TAG, "====="+removeAdsID);
                }
                if (key.equals("coin_inapp_4")) {
                    allPurchasedID = id;
                    Log.d(TAG, "====="+ allPurchasedID);
                }
                configProducts.put(key, id);
            }
        } catch (IOException | JSONException e) {
            // After a read or parse failure the special ids stay null, and construction continues
            // to the billing connection anyway.
            e.printStackTrace();
        }

        //===========================build billingClient===========================
        PurchasesUpdatedListener listener = (billingResult, list) -> {
            //Purchase successful
            if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
                Log.d(TAG, "Purchase Completed, Handling Purchases");
                //Handle all purchases
                for (Purchase purchase : list) handlePurchase(purchase);
                //Callback to Cpp
                Cocos2dxHelper.setBoolForKey("iap_success", true);
                // The app-open flag is cleared in both the success and the failure branches.
                if(AppActivity.adManager!=null) AppActivity.adManager.CanShowAppOpen = false;
            }
            //Purchase failed
            else {
                // Any non-OK response code lands here, including a user cancel, and so does an OK
                // code with a null list.
                Log.d(TAG, "Purchase Failed" + billingResult.getDebugMessage());
                //Callback to Cpp
                Cocos2dxHelper.setBoolForKey("iap_success", false);
                if(AppActivity.adManager!=null) AppActivity.adManager.CanShowAppOpen = false;
            }
        };
        // Pending one-time purchases are delivered to the listener, but handlePurchase acts only
        // on the PURCHASED state, so a pending one changes nothing until it completes.
        billingClient = BillingClient.newBuilder(mGameActivity)
                .setListener(listener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // Connecting at once means loadProducts and restoreRemoveAds run from the setup callback
        // without any call from the game.
        this.startConnection();
    }

    void startConnection() {
        // Prevents overlapping connection attempts when Is_Initialized is polled repeatedly.
        if (isConnecting) return;
        Log.d(TAG, "=====startConnection");
        isConnecting = true;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a non-OK result isReady stays false but isConnecting is still cleared below,
                // so a later Is_Initialized call can retry.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    isReady = true;
                    // Both calls are asynchronous and run in parallel; the restore does not need
                    // products because it compares purchase ids directly with removeAdsID and
                    // allPurchasedID.
                    loadProducts();
                    //special products
                    restoreRemoveAds(false);
                }
                isConnecting = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                isReady = false;
                isConnecting = false;
            }
        });
    }

    /**
     * Example: a PURCHASED purchase whose product is removeAdsID sets removedAds, writes
     * RemoveAds_Purchased and is acknowledged if it isn't already; a purchase of any other loaded
     * id is consumed, so it can be bought again.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            //===========================RemoveAds===========================
            boolean isRemoveAdsPurchase = false;
            boolean isAllPurchase = false;
            for (String prodID : purchase.getProducts()) {
                // An id that has no entry in the loaded products sets no flag and falls through to
                // the consume branch; the flags are only set when products has been loaded.
                for (ProductDetails product : products) {
                    if (product.getProductId().equals(prodID)) {
                        if (product.getProductId().equals(removeAdsID)) {
                            removedAds = true;
                            isRemoveAdsPurchase = true;
                            Log.d(TAG, "RemoveAds_Purchased Success: ");
                            Cocos2dxHelper.setBoolForKey("RemoveAds_Purchased", true);
                        }
                        if (product.getProductId().equals(allPurchasedID)) {
                            allpurchased = true;
                            isAllPurchase = true;
                            Cocos2dxHelper.setBoolForKey("All_Purchased", true);
                        }

                        Log.d(TAG, "Purchase Success: " + product.getProductId());
                        Log.d(TAG, "========= Item =========");
                        Log.d(TAG, "Name: " + product.getName());
                        Log.d(TAG, "ID: " + product.getProductId());
                        Log.d(TAG, "Title: " + product.getTitle());
                        Log.d(TAG, "Desc: " + product.getDescription());
                        // requireNonNull throws if the product has no one-time offer details.
                        Log.d(TAG, "Price: " + Objects.requireNonNull(product.getOneTimePurchaseOfferDetails()).getFormattedPrice());
                        Log.d(TAG, "Price Value: " + product.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                        Log.d(TAG, "Currency: " + product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                        Log.d(TAG, "orderID: " + purchase.getOrderId());
                    }
                }
            }

            // Both the remove-ads and the all-purchased branches only acknowledge, and never
            // consume, so those items stay owned; if one purchase holds both ids, the single
            // acknowledge applies to its one token.
            if (isRemoveAdsPurchase) {
                //Acknowledge purchase for RemoveAds
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.d(TAG, "Acknowledged RemoveAds");
                        }
                    });
                }
            } else if (isAllPurchase) {
                //Acknowledge purchase for All_Purchased
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            Log.d(TAG, "Acknowledged RemoveAds");
                        }
                    });
                }
            } else {
                //Consume normal purchase
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // Only the consume result is logged; nothing is reported back to the game here.
                billingClient.consumeAsync(consumeParams, (billingResult, s) -> Log.d(TAG, "Consumed Product"));
            }
        }
    }

    //===========================Products===========================
    public void loadProducts() {
        // Every configured id is queried as an in-app (one-time) product.
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String key : configProducts.keySet()) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(Objects.requireNonNull(configProducts.get(key))).setProductType(BillingClient.ProductType.INAPP).build());
        }

        ImmutableList<QueryProductDetailsParams.Product> immutableProductList = ImmutableList.copyOf(productList);

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(immutableProductList).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                // Created lazily so that getProductDetails can tell "never loaded" (null) apart
                // from a loaded list.
                if (products == null) {
                    products = new ArrayList<>();
                }
                products.addAll(queryProductDetailsResult.getProductDetailsList());
                Log.d(TAG, "Loaded products: " + queryProductDetailsResult.getProductDetailsList().size());
            } else {
                Log.e(TAG, "Failed to load products: " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Does nothing if the key is unknown or products aren't loaded yet; the billing flow is
     * launched on the UI thread.
     */
    void purchaseProduct(String productName) {
        ProductDetails productDetails = getProductDetails(productName);
        if (productDetails != null) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

            mGameActivity.runOnUiThread(() -> billingClient.launchBillingFlow(mGameActivity, billingFlowParams));
        }
    }

    /**
     * isTapRestore marks a restore started by the user: only then is iap_restore_success written
     * and a toast shown; the automatic restore after connecting only sets the ownership flags.
     */
    void restoreRemoveAds(boolean isTapRestore) {
        Log.d(TAG, "=====restoreRemoveAds");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, list) -> {
            Log.d(TAG, "=====restoreRemoveAds queryPurchasesAsync");
            if (!list.isEmpty()) {
                Log.d(TAG, "=====restoreRemoveAds Not purchases.isEmpty()");
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        for (String prod : purchase.getProducts()) {
                            Log.d(TAG, "RemoveAds_Purchased Success: getProducts" + removeAdsID);
                            if (prod.equals(removeAdsID)) {
                                Log.d(TAG, "RemoveAds_Purchased Success: restoreRemoveAds");
                                Cocos2dxHelper.setBoolForKey("RemoveAds_Purchased", true);
                                removedAds = true;
                                Log.d(TAG, "Restore Success: " + removeAdsID);
                                if (isTapRestore) {
                                    Cocos2dxHelper.setBoolForKey("iap_restore_success", true);
                                    mGameActivity.runOnUiThread(() -> Toast.makeText(mGameActivity, "Restored Remove Ads", Toast.LENGTH_SHORT).show());
                                    // This return exits the whole callback, skipping any remaining
                                    // purchases and the false write below. Example: a tap restore
                                    // where only allPurchasedID is owned sets All_Purchased true
                                    // but still ends with iap_restore_success false.
                                    return;
                                }
                            }
                            if (prod.equals(allPurchasedID)) {
                                allpurchased = true;
                                Cocos2dxHelper.setBoolForKey("All_Purchased", true);
                                Log.d(TAG, "Restore Success: " + allPurchasedID);
                            }
                        }
                    }
                }
            } else {
                Log.d(TAG, "=====restoreRemoveAds purchases.isEmpty()");
            }
            // Reached by a tap restore that found no remove-ads purchase, whether the list was
            // empty or not.
            if (isTapRestore) Cocos2dxHelper.setBoolForKey("iap_restore_success", false);
        });
    }

    ProductDetails getProductDetails(String productName) {
        // Returns null until both the config map and the product details are loaded.
        if (!configProducts.isEmpty() && products != null && !products.isEmpty()) {
            String productID = configProducts.get(productName);
            if (productID == null) {
                Log.d(TAG, "No product found with name: " + productName);
                return null;
            }

            for (ProductDetails product : products) {
                if (product.getProductId().equals(productID)) {
                    return product;
                }
            }

            Log.d(TAG, "Failed to fetch product details for id: " + productID);
            return null;
        }
        Log.d(TAG, "Product List Is Empty");
        return null;
    }

    /**
     * Returns an empty string for an unknown key or before the products have loaded.
     */
    String getProductPrice(String productName) {
        ProductDetails product = getProductDetails(productName);
        if (product != null) {
            return Objects.requireNonNull(product.getOneTimePurchaseOfferDetails()).getFormattedPrice();
        }
        return "";
    }

    /**
     * Has a side effect: if not ready it starts a reconnection but returns the current state at
     * once, so the caller has to poll until it becomes true.
     */
    public static boolean Is_Initialized() {
        if (!iapManager.isReady) iapManager.startConnection();
        return iapManager.isReady;
    }

    public static void Purchase_Product(String productName) {
        iapManager.purchaseProduct(productName);
    }

    public static String Get_Product_Price(String productName) {
        return iapManager.getProductPrice(productName);
    }

    /**
     * Reflects only what this session's callbacks have set; the value persisted through
     * Cocos2dxHelper is stored separately.
     */
    public static boolean RemovedAds() {
        return iapManager.removedAds;
    }

    public static boolean Allpurchased() {
        return iapManager.allpurchased;
    }

    public static void RestoreRemoveAds() {
        iapManager.restoreRemoveAds(true);
    }
}
