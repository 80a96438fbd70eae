// Stand-in for the Play store's purchase screen that the BUY_INTENT of IInAppBillingService.getBuyIntent opens
// (declared in the app's manifest). It finishes at once, cancelled (RESPONSE_CODE 1) - unless the test-only
// Stub.paidSku is the SKU asked for: then bought, with the purchase data the app reads (INAPP_PURCHASE_DATA).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sku = getIntent().getStringExtra("sku");
        if (sku.equals(IInAppBillingService.Stub.paidSku)) {
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", IInAppBillingService.Stub.purchaseData(sku)));
        } else {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        finish();
    }
}
