/*
 * Connects to the Play Billing library once per process and queries owned in-app and subscription
 * purchases whenever the connection becomes ready or the screen resumes. Both the query results
 * and new purchases go through onPurchasesUpdated. That method raises premiumPurchased for
 * purchased items of a configured SKU and acknowledges any unacknowledged purchased item.
 * launchBillingFlow first fetches the SKU's details and then starts the store flow; its outcome
 * arrives later in onPurchasesUpdated.
 */
package com.garnevan.acapella.billing;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import logging.AppLog;

/**
 * One billing connection per process. premiumPurchased emits true once a purchase of a known SKU
 * (in-app or subscription) is found; it never emits false, since every emission marks the user as
 * a premium user.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Set on the first getInstance call; later calls get this object, and their arguments are
     * ignored.
     */
    private static BillingDataSource instance;

    /**
     * Kept private so only this class posts; callers observe premiumPurchased, the read-only view
     * of it.
     */
    private final MutableLiveData<Boolean> premium = new MutableLiveData<>();
    public final LiveData<Boolean> premiumPurchased = premium;

    private final BillingClient billingClient;
    private final List<String> inappSkus;
    private final List<String> subsSkus;

    /** autoConsumeSkus is accepted for the signature; nothing here consumes a purchase. */
    private BillingDataSource(Application application, String[] inappSkus, String[] subsSkus,
                              String[] autoConsumeSkus) {
        // Null arrays become empty lists, which queryPurchases then skips.
        this.inappSkus = inappSkus == null ? Collections.emptyList() : Arrays.asList(inappSkus);
        this.subsSkus = subsSkus == null ? Collections.emptyList() : Arrays.asList(subsSkus);
        // enablePendingPurchases lets pending purchases arrive; onPurchasesUpdated skips them
        // until their state is PURCHASED.
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Setup completes asynchronously in onBillingSetupFinished; until then isReady is false
        // and resume does nothing.
        billingClient.startConnection(this);
    }

    /**
     * synchronized keeps two first calls from building two clients.
     */
    public static synchronized BillingDataSource getInstance(Application application, String[] inappSkus,
                                                             String[] subsSkus, String[] autoConsumeSkus) {
        if (instance == null) {
            instance = new BillingDataSource(application, inappSkus, subsSkus, autoConsumeSkus);
        }
        return instance;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        AppLog.debug("Billing setup finished: %s %s", billingResult.getResponseCode(),
                billingResult.getDebugMessage());
        // Only a successful setup queries; a failed one leaves premium unset.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        AppLog.debug("Billing service disconnected");
    }

    /** Called when the screen comes back: purchases made elsewhere show up. */
    public void resume() {
        if (billingClient.isReady()) {
            queryPurchases();
        }
    }

    /**
     * Each non-empty SKU list gets its own query, and its result is handled by onPurchasesUpdated
     * like a new purchase.
     */
    private void queryPurchases() {
        if (!inappSkus.isEmpty()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onPurchasesUpdated);
        }
        if (!subsSkus.isEmpty()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this::onPurchasesUpdated);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A failed response or a null list ends here without changing premium.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            AppLog.debug("No purchases: %s %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending or unspecified purchases neither grant premium nor get acknowledged.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            for (String sku : purchase.getProducts()) {
                // A purchase with several matching products may post true more than once;
                // observers just see the same value again.
                if (inappSkus.contains(sku) || subsSkus.contains(sku)) {
                    premium.postValue(true);
                }
            }
            // Any purchased item is acknowledged, even one whose products match no configured SKU;
            // the result is only logged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, result ->
                        AppLog.debug("Acknowledge: %s %s", result.getResponseCode(), result.getDebugMessage()));
            }
        }
    }

    /** Looks up the SKU's details, then opens the store's purchase flow for it. */
    public void launchBillingFlow(Activity activity, String sku) {
        // An SKU not in the subscription list is treated as in-app.
        String type = subsSkus.contains(sku) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        List<String> skus = new ArrayList<>();
        skus.add(sku);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // A failed or empty lookup is logged and opens nothing.
            if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                AppLog.error("No details for " + sku + ": " + billingResult.getDebugMessage());
                return;
            }
            for (SkuDetails details : skuDetailsList) {
                // Only details for this exact SKU launch a flow.
                if (details.getSku().equals(sku)) {
                    BillingResult result = billingClient.launchBillingFlow(activity,
                            BillingFlowParams.newBuilder().setSkuDetails(details).build());
                    AppLog.debug("Billing flow: %s %s", result.getResponseCode(), result.getDebugMessage());
                }
            }
        });
    }
}
