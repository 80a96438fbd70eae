package com.lanrizo.theorytest.auxiliary.amazon;

import com.amazon.device.iap.PurchasingService;

import java.util.Set;

/**
 * Keeps the state of the Amazon in-app purchasing requests; the answers arrive in the
 * PurchasingListener that MainActivity registers, which sets the statuses.
 * Product data: 0 no attempt, 1 waiting, 2 SKU unavailable, 3 ok, 4 failed, 5 not supported.
 * Purchase updates: 0 no attempt, 1 waiting, 2 ok, 3 failed, 4 not supported.
 */
public class AmazonBillingHelper {

    private int productDataStatus = 0;
    private int purchaseUpdatesStatus = 0;
    private boolean listenerRegistered = false;

    public void setProductDataStatus(int productDataStatus) {
        this.productDataStatus = productDataStatus;
    }

    public void setPurchaseUpdatesStatus(int purchaseUpdatesStatus) {
        this.purchaseUpdatesStatus = purchaseUpdatesStatus;
    }

    public int getPurchaseUpdatesStatus() {
        return purchaseUpdatesStatus;
    }

    public void setListenerRegistered(boolean listenerRegistered) {
        this.listenerRegistered = listenerRegistered;
    }

    /**
     * Asks for the products' data and for the purchases made so far (restore); both need the
     * listener registered first.
     */
    public void requestProductData(Set<String> skus) {
        productDataStatus = 1;
        PurchasingService.getProductData(skus);
        purchaseUpdatesStatus = 1;
        PurchasingService.getPurchaseUpdates(false);
    }
}
