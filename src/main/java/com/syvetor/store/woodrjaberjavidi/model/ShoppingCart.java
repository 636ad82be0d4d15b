package com.syvetor.store.woodrjaberjavidi.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart as the server computes it (lines and total), also cached on the device as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ShoppingCart implements Serializable {

    public static final String TAG = "ShoppingCart";

    @JsonProperty("line_items")
    List<CartLineItem> mLineItems = new ArrayList<>();

    @JsonProperty("coupon_code")
    String mCouponCode;

    @JsonProperty("total")
    double mTotal;

    /**
     * Id of the chosen shipping rate, sent back as the session's shipping_rate.
     */
    @JsonProperty("selected_shipping_rate")
    String mSelectedShippingRate;

    /**
     * Id of the chosen payment method, sent back as the session's payment_method.
     */
    @JsonProperty("selected_payment_method")
    String mSelectedPaymentMethod;

    public List<CartLineItem> getLineItems() {
        return mLineItems;
    }

    public void setLineItems(List<CartLineItem> mLineItems) {
        this.mLineItems = mLineItems;
    }

    public void setCouponCode(String mCouponCode) {
        this.mCouponCode = mCouponCode;
    }

    public double getTotal() {
        return mTotal;
    }

    public void setSelectedShippingRate(String mSelectedShippingRate) {
        this.mSelectedShippingRate = mSelectedShippingRate;
    }

    public void setSelectedPaymentMethod(String mSelectedPaymentMethod) {
        this.mSelectedPaymentMethod = mSelectedPaymentMethod;
    }

    /**
     * Units of the product over all its lines: lines of 2 and 3 give 5; none gives 0.
     */
    public int getProductQuantity(int productId) {
        int quantity = 0;
        if (mLineItems != null) {
            for (CartLineItem lineItem : mLineItems) {
                if (lineItem.getProductId() == productId) {
                    quantity += lineItem.getQuantity();
                }
            }
        }
        return quantity;
    }

    /**
     * The session the server rebuilds the cart from: {customer_id, line_items, coupon_code,
     * shipping_rate, payment_method, checkout: {customer_note, billing, shipping}}. Missing values
     * are sent as JSON null. It never throws; a JSONException is only logged.
     */
    public JSONObject getCartSessionJSON(Integer customerId, String customerNote, JSONObject billing, JSONObject shipping) {
        JSONObject session = new JSONObject();
        try {
            JSONArray lineItems = new JSONArray();
            if (mLineItems != null) {
                for (CartLineItem lineItem : mLineItems) {
                    lineItems.put(lineItem.getCartSessionJson());
                }
            }
            session.put("customer_id", orNull(customerId));
            session.put("line_items", lineItems);
            session.put("coupon_code", orNull(mCouponCode));
            session.put("shipping_rate", orNull(mSelectedShippingRate));
            session.put("payment_method", orNull(mSelectedPaymentMethod));
            JSONObject checkout = new JSONObject();
            checkout.put("customer_note", orNull(customerNote));
            checkout.put("billing", orNull(billing));
            checkout.put("shipping", orNull(shipping));
            session.put("checkout", checkout);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return session;
    }

    private static Object orNull(Object value) {
        return value != null ? value : JSONObject.NULL;
    }
}
