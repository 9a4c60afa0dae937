// Stand-in for the anjlab in-app billing library (com.anjlab.android.iab.v3.BillingProcessor): billing is a Play
// service that can't be had here and is not rebuilt. It answers unpaid: nothing is purchased and a purchase does
// not complete (it ends in onBillingError with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE). Owned products are
// kept in the app's preferences, as the library caches them; only a test's own call to markPurchased adds one.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final String PREFS = "iab_stand_in_purchases";

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final Context context;
    private final IBillingHandler handler;
    private boolean initialized;

    /**
     * licenseKey is ignored here; the library uses it to verify purchase signatures.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (BillingProcessor.this.handler != null) BillingProcessor.this.handler.onBillingInitialized();
            }
        });
    }

    /**
     * Always true here, unlike the library, which checks whether a billing service can be bound.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    /** For tests only: marks a product as bought, as a completed purchase would. */
    public static void markPurchased(Context context, String productId) {
        prefs(context).edit().putBoolean(productId, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return initialized;
    }

    public boolean isPurchased(String productId) {
        return prefs(context).getBoolean(productId, false);
    }

    public boolean purchase(Activity activity, String productId) {
        if (handler != null) handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return null;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
        initialized = false;
    }
}
