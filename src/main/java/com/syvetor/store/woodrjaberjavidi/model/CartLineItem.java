package com.syvetor.store.woodrjaberjavidi.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of the cart. The server fills product and line_total; the app sends the rest.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CartLineItem implements Serializable {

    @JsonProperty("product_id")
    int mProductId;

    /**
     * 0 when the line has no variation.
     */
    @JsonProperty("variation_id")
    int mVariationId;

    @JsonProperty("quantity")
    int mQuantity;

    @JsonProperty("variation")
    Map<String, String> mVariation;

    @JsonProperty("custom_fields")
    Map<String, String> mCustomFields;

    @JsonProperty("product")
    Product mProduct;

    @JsonProperty("line_total")
    double mLineTotal;

    public int getProductId() {
        return mProductId;
    }

    public void setProductId(int mProductId) {
        this.mProductId = mProductId;
    }

    /**
     * Boxed like the setter so that Kotlin sees one Int property it can assign an Int? to.
     */
    public Integer getVariationId() {
        return mVariationId;
    }

    /**
     * null means no variation and is kept as 0.
     */
    public void setVariationId(Integer variationId) {
        this.mVariationId = variationId != null ? variationId : 0;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int mQuantity) {
        this.mQuantity = mQuantity;
    }

    public Map<String, String> getVariation() {
        return mVariation;
    }

    public void setVariation(Map<String, String> mVariation) {
        this.mVariation = mVariation;
    }

    public Map<String, String> getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(Map<String, String> mCustomFields) {
        this.mCustomFields = mCustomFields;
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product mProduct) {
        this.mProduct = mProduct;
    }

    public double getLineTotal() {
        return mLineTotal;
    }

    /**
     * What the server needs to rebuild this line: {product_id, variation_id, quantity, variation,
     * custom_fields}; a missing map is sent as {}.
     */
    @JsonIgnore
    public JSONObject getCartSessionJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("product_id", mProductId);
        json.put("variation_id", mVariationId);
        json.put("quantity", mQuantity);
        json.put("variation", toJson(mVariation));
        json.put("custom_fields", toJson(mCustomFields));
        return json;
    }

    private static JSONObject toJson(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }
}
