// Stand-in for the Play billing client (a billing service, not rebuilt here): an owned purchase.
package com.mobirix.google;

public class Purchase {
    private final String mSku;
    private final String mOrderId;

    Purchase(String sku, String orderId) {
        mSku = sku;
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
