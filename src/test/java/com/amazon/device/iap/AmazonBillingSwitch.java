package com.amazon.device.iap;

/** Lets the unlock tests set the Amazon stand-in's package-private paid switch. */
public final class AmazonBillingSwitch {

    private AmazonBillingSwitch() {}

    public static void setPaidSku(String sku) {
        PurchasingService.paidSku = sku;
    }
}
