// Stand-in for the Play billing client (a billing service, not rebuilt here). Its store answers
// unpaid: a purchase fails and nothing is owned. Only a test's own call to setStoreAnswersPaid
// makes it answer paid; no start, setting or code path of the app calls it.
package com.mobirix.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";

    private static boolean sStoreAnswersPaid = false;
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();
    private static int sOrderCount = 0;

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String operation) {
            super("Can't start async operation because another async operation (" + operation + ") is in progress.");
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mDisposed;
    private String mAsyncOperation;
    private int mRequestCode;
    private String mPurchaseSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String gameId, String gameType) {
    }

    /** For tests only: makes the stand-in store answer paid (true) or unpaid (false). */
    public static synchronized void setStoreAnswersPaid(boolean paid) {
        sStoreAnswersPaid = paid;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    private void post(Runnable r) {
        mMain.post(() -> {
            if (!mDisposed) r.run();
        });
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) throw new IabAsyncInProgressException(mAsyncOperation);
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Setup here always reports success on the main looper without binding to a billing
        // service. The Play billing helper must bind first, and its setup fails when billing is
        // unavailable.
        post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The SKU-detail flag and the extra SKU lists are ignored here, and the inventory is a
        // copy of one map shared by every helper in the process. The Play helper fetches SKU
        // details for those lists when querySkuDetails is true.
        startAsync("refresh inventory");
        post(() -> {
            mAsyncOperation = null;
            Inventory inv;
            synchronized (IabHelper.class) {
                inv = new Inventory(sOwned);
            }
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
        });
    }

    /** Starts the store's purchase screen; handleActivityResult for requestCode ends the flow. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchaseSku = sku;
        mPurchaseListener = listener;
        // Here the purchase screen is a plain activity Intent carrying the SKU. The Play helper
        // instead asks the billing service for a buy intent and starts its IntentSender.
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncOperation = null;
        IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (resultCode != Activity.RESULT_OK) {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
            } else if (!sStoreAnswersPaid) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment not received.");
            } else {
                purchase = new Purchase(mPurchaseSku, String.format("GPA.0000-0000-0000-%05d", ++sOrderCount));
                sOwned.put(mPurchaseSku, purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("consume");
        post(() -> {
            mAsyncOperation = null;
            boolean owned;
            synchronized (IabHelper.class) {
                owned = sOwned.remove(purchase.getSku()) != null;
            }
            listener.onConsumeFinished(purchase, owned
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Item not owned: " + purchase.getSku()));
        });
    }

    /** Ends the helper: no listener is called after this. */
    public void disposeWhenFinished() {
        mDisposed = true;
    }
}
