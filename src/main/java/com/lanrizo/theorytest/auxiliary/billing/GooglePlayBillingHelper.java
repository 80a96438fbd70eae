/*
 * Connects to the Play Store in-app billing service and wraps its version 3 calls for "inapp"
 * items. startConnection binds the service, checks that billing is supported and then calls
 * SetupCallback. queryPurchases2, getSkuDetails and launchPurchaseFlow all use the bound service,
 * so they need setup to have finished with connectionState 5 and no endConnection since. Each
 * operation records its outcome as a small integer in its own state field, read back through the
 * getters, and usually returns null or calls an error callback instead of throwing.
 * getResponseCode turns the RESPONSE_CODE extra into an int for every call.
 */
package com.lanrizo.theorytest.auxiliary.billing;

import androidx.core.util.Pair;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingHelper {

    private Context context;

    /**
     * 0 before any attempt, 1 when no service resolves the bind intent, 2 after a disconnect, 3
     * when the support check throws, 4 when billing is not supported, 5 when ready.
     */
    private int connectionState = 0;
    /**
     * Set in onServiceConnected and cleared by endConnection or a disconnect; every billing call
     * dereferences it directly.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;

    /**
     * purchasesState: 1 remote failure, 2 error response, 3 no item list, 4 items found.
     * purchaseState: 1 already owned, 2 other error code, 3 send failure, 4 remote failure; a
     * successful launch leaves it unchanged.
     */
    private int purchasesState = 0;
    private int purchaseState = 0;

    /**
     * Set by getSkuDetails to a value from 1 to 7, where only 7 means success.
     */
    private int skuDetailsState = 0;

    public GooglePlayBillingHelper(Context context) {
        this.context = context;
    }

    public int getPurchasesState() {
        return purchasesState;
    }

    public int getSkuDetailsState() {
        return skuDetailsState;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Returns (productId, orderId) pairs for owned items, or null on any service failure, with
     * purchasesState saying why. Fields absent from a record become empty strings through
     * optString, while a record that is not valid JSON throws instead of setting a state.
     */
    public List<Pair<String, String>> queryPurchases2() {
        final List<Pair<String, String>> skuPurchase = new ArrayList<>();

        // check if purchased already
        Bundle ownedItems;
        try {
            // The null fourth argument is the continuation token, so only the first page of owned
            // items is requested.
            ownedItems = service.getPurchases(3, context.getPackageName(), "inapp", null); // query the Google Play Store for the items the user owns
        }
        catch (RemoteException e) {
            purchasesState = 1;
            return null;
        }

        // A bundle without RESPONSE_CODE counts as 0, that is success.
        int response = getResponseCode(ownedItems);
        if (response != 0) {
            /*** purchase query failed ***/
            purchasesState = 2;
            return null;
        }
        else {
            if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")) {
                /*** the user owns items ***/
                purchasesState = 4;

                // add them to the list
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (String purchaseData : ownedSkus) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.optString("productId");
                        String orderId = jo.optString("orderId");
                        skuPurchase.add(new Pair<>(sku, orderId));
                    }
                    catch (JSONException e) {
                        throw new RuntimeException("queryPurchases() error while parsing", e);
                    }
                }
            }
            else {
                /*** no item list returned ***/
                purchasesState = 3;
                return null;
            }
        }

        // return
        return skuPurchase;
    }

    public int getPurchaseState() {
        return purchaseState;
    }


    public interface SetupCallback {
        void onSetupFinished();
    }

    /**
     * Binding is asynchronous, so the listener normally runs later from onServiceConnected. When
     * nothing resolves the intent it runs before this method returns. Callers must check
     * getConnectionState afterwards, because the listener is called on failure as well.
     */
    public void startConnection(SetupCallback listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The listener is not called again here, so callers only learn of the drop through
                // the state.
                connectionState = 2;
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                GooglePlayBillingHelper.this.service = IInAppBillingService.Stub.asInterface(service);

                // check billing availability
                try {
                    int response = GooglePlayBillingHelper.this.service.isBillingSupported(3, context.getPackageName(), "inapp");
                    // On both failure paths the helper unbinds at once but still notifies the
                    // listener below.
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        connectionState = 5;
                    }
                    else {
                        connectionState = 4;
                        endConnection();
                    }
                }
                catch (RemoteException e) {
                    connectionState = 3;
                    endConnection();
                }
                listener.onSetupFinished();
            }
        };

        // The intent is limited to the Play Store package, and queryIntentServices checks it
        // first, so bindService is only attempted when a matching service exists.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (intentServices != null && !intentServices.isEmpty()) {
            context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE); // service available to handle that Intent
        }
        else {
            connectionState = 1;
            connection = null;
            listener.onSetupFinished();
        }
    }

    /**
     * Can be called repeatedly: once connection is cleared, the check skips unbinding. It also
     * runs inside onServiceConnected when the support check fails.
     */
    public void endConnection() { // This results in our connection to the in-app billing service being broken
        if (connection != null && context != null)
            context.unbindService(connection);
        connection = null;
        service = null;
    }


    public interface PurchaseCallback {
        void onPurchaseError();
    }

    /**
     * The callback only reports failures. On success the purchase result reaches parentActivity's
     * onActivityResult under the given request code, where getResponseCode(Intent) can read it.
     */
    public void launchPurchaseFlow(Activity parentActivity, int requestCodeForResponseFromPurchase, String sku, String developerPayload, PurchaseCallback listener) {
        Bundle buyIntentBundle;
        PendingIntent pendingIntent;
        try {
            buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", developerPayload);

            int response = getResponseCode(buyIntentBundle);

            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                // Code 7 means the item is already owned; it gets its own state so callers can
                // tell it apart from other errors.
                if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    /*** this means the sku has been purchased before ***/
                    purchaseState = 1;
                    listener.onPurchaseError();
                    return;
                }
                else {
                    /*** an error occurred ***/
                    purchaseState = 2;
                    listener.onPurchaseError();
                    return;
                }
            }
            else {
                // The PendingIntent under BUY_INTENT starts the store's purchase screen.
                pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            }

            /*** purchase checking has been passed, now launch the purchase flow ***/
            parentActivity.startIntentSenderForResult(
                pendingIntent.getIntentSender(),
                requestCodeForResponseFromPurchase,
                new Intent(),
                Integer.valueOf(0),
                Integer.valueOf(0),
                Integer.valueOf(0)
            );
        }
        catch (IntentSender.SendIntentException e) {
            purchaseState = 3;
            listener.onPurchaseError();
        }
        catch (RemoteException e) {
            purchaseState = 4;
            listener.onPurchaseError();
        }
    }





    /**
     * Billing response codes: 0 is success, 7 is item already owned.
     */
    private final static int BILLING_RESPONSE_RESULT_OK = 0;
    private final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * The order of checks decides the state. A missing DETAILS_LIST gives 2 with an error code or
     * 3 without one; a list with an error code gives 4; an empty list gives 5; a bad JSON entry
     * gives 6. Example: a zero response with two entries yields a two-element array and state 7.
     */
    public SkuDetails[] getSkuDetails(ArrayList<String> skuList)
    {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails;
        try {
            skuDetails = service.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
        }
        catch (RemoteException e)
        {
            skuDetailsState = 1;
            return null;
        }

        int response = getResponseCode(skuDetails);

        if (!skuDetails.containsKey("DETAILS_LIST"))
        {
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                skuDetailsState = 2;
                return null;
            }
            else
            {
                skuDetailsState = 3;
                return null;
            }
        }

        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            skuDetailsState = 4;
            return null;
        }

        ArrayList<String> skuDetailsJsonList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (skuDetailsJsonList.isEmpty())
        {
            skuDetailsState = 5;
            return null;
        }

        // Keeps the service's order, with one SkuDetails per JSON string; one malformed entry
        // discards the whole result.
        SkuDetails[] skuDetailsList = new SkuDetails[skuDetailsJsonList.size()];
        try {
            for (int l = 0; l < skuDetailsJsonList.size(); l++) {
                skuDetailsList[l] = new SkuDetails(skuDetailsJsonList.get(l));
            }
        }
        catch (JSONException e)
        {
            skuDetailsState = 6;
            return null;
        }

        skuDetailsState = 7;
        return skuDetailsList;
    }


    /**
     * Accepts Integer or Long, because the service may store the code as either. A Long is
     * narrowed by cast, so 7L becomes 7. An absent key counts as success, and any other type
     * throws.
     */
    public static int getResponseCode(Bundle bundle) {
        Object responseCode = bundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            return (int) (long) (Long) responseCode;
        } else {
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * Same rules as the Bundle version, applied to the extras of a result Intent such as the one
     * from the purchase flow.
     */
    public static int getResponseCode(Intent intent) {
        Object responseCode = intent.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            return (int) (long) (Long) responseCode;
        } else {
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }
}
