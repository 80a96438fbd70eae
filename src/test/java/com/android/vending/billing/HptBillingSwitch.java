package com.android.vending.billing;

/** Lets the HPT tests set the billing stand-in's package-private paid switch. */
public final class HptBillingSwitch {

    private HptBillingSwitch() {}

    public static void setPaidSku(String sku) {
        IInAppBillingService.Stub.paidSku = sku;
    }
}
