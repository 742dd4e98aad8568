// Stand-in for Google Play Billing (com.android.billingclient): no store is reached. Connecting answers OK;
// a product query answers the products that a test's own offer() put in; a purchase answers USER_CANCELED
// (unpaid) unless a test's own payPurchases(true) set it to pay; consuming answers OK with the token.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    private static final Map<String, SkuDetails> offered = new LinkedHashMap<>();
    private static boolean paying = false;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * No such hook exists in the real library; the map is static, so an offer reaches every client
     * built afterwards.
     */
    public static void offer(SkuDetails product) {
        offered.put(product.getSku(), product);
    }

    public static void payPurchases(boolean pay) {
        paying = pay;
    }

    /**
     * The context is ignored here; the real builder keeps it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : offered.values()) {
            if (params.skus.contains(product.getSku())) found.add(product);
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /**
     * Shows no purchase screen and returns OK at once, unlike the real flow; the outcome reaches
     * the listener only when the main looper next runs.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paying) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        try {
            JSONObject json = new JSONObject().put("productId", params.skuDetails.getSku())
                    .put("purchaseToken", "token-" + System.nanoTime()).put("purchaseState", 1);
            final Purchase purchase = new Purchase(json.toString(), "");
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        } catch (JSONException e) {
            return new BillingResult(BillingResponseCode.ERROR);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
    }

    public @interface BillingResponseCode {
        int ERROR = 6;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
