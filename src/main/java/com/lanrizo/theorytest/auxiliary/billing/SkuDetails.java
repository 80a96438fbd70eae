/*
 * Immutable description of one purchasable item: id, type, price text, price in micros, currency
 * code, title and description. It is built from a billing service JSON string, from an in-app
 * purchasing Product, or back from a Parcel. writeToParcel and the Parcel constructor must list
 * the fields in the same order, because Parcel reads are positional.
 */
package com.lanrizo.theorytest.auxiliary.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.device.iap.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails implements Parcelable {

    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the private Parcel constructor exactly.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(sku);
        parcel.writeString(type);
        parcel.writeString(price);
        parcel.writeLong(priceAmountMicros);
        parcel.writeString(priceCurrencyCode);
        parcel.writeString(title);
        parcel.writeString(description);
    }

    /**
     * Absent keys become "" or 0 through optString and optLong, and only text that is not a JSON
     * object throws. Example: price_amount_micros 1990000 means 1.99 in price_currency_code.
     */
    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
        title = o.optString("title");
        description = o.optString("description");
    }

    /**
     * SUBSCRIPTION maps to "subs", CONSUMABLE and ENTITLED both map to "inapp", and anything else
     * to "unknown". For these objects the micros amount is always 0 and the currency code is
     * always "GBP", so only the price string carries the price.
     */
    public SkuDetails(Product product)
    {
        sku = product.getSku();
        switch(product.getProductType()) {
            case SUBSCRIPTION:
                type = "subs"; break;
            case CONSUMABLE:
            case ENTITLED:
                type = "inapp"; break;
            default:
                type = "unknown";
        }
        price = product.getPrice();
        priceAmountMicros = 0L;
        priceCurrencyCode = "GBP";
        title = product.getTitle();
        description = product.getDescription();
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them.
     */
    private SkuDetails(Parcel in) {
        sku = in.readString();
        type = in.readString();
        price = in.readString();
        priceAmountMicros = in.readLong();
        priceCurrencyCode = in.readString();
        title = in.readString();
        description = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SkuDetails> CREATOR = new Parcelable.Creator<SkuDetails>()
            {
                public SkuDetails createFromParcel(Parcel in) {
                    return new SkuDetails(in);
                }

                public SkuDetails[] newArray(int size)
                {
                    return new SkuDetails[size];
                }
            };
}
