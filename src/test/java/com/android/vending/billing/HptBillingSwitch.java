package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;

import org.robolectric.RuntimeEnvironment;

/** Lets the tests bind the billing stand-in and set its package-private paid switch. */
public final class HptBillingSwitch {

    private HptBillingSwitch() {}

    public static void setPaidSku(String sku) {
        IInAppBillingService.Stub.paidSku = sku;
    }

    /** A phone with the Play store's billing service (the stand-in, bound through its intent). */
    public static void installPlayStore() {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(billing, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "BillingService"), new Binder());
    }
}
