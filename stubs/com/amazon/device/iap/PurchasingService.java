// Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (com.amazon.device.iap): answers unpaid.
// It has no product catalogue (product data: every SKU unavailable); purchase() ends FAILED (cancelled) and
// purchase updates hold no receipts, unless paidSku names the SKU this account has bought: then buying it
// succeeds and the updates hold its receipt. paidSku is null and only code in this package (tests) can set it.
// Responses reach the registered listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class PurchasingService {

    static String paidSku;

    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getProductData(final Set<String> skus) {
        final RequestId requestId = new RequestId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(requestId,
                        ProductDataResponse.RequestStatus.SUCCESSFUL, new HashMap<String, Product>(), skus));
            }
        });
        return requestId;
    }

    public static RequestId purchase(final String sku) {
        final RequestId requestId = new RequestId();
        final boolean paid = sku.equals(paidSku);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(paid
                        ? new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, new Receipt(sku))
                        : new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final List<Receipt> receipts = new ArrayList<>();
        if (paidSku != null) {
            receipts.add(new Receipt(paidSku));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        Log.d("PurchasingService", "fulfillment " + receiptId + ": " + fulfillmentResult);
    }
}
