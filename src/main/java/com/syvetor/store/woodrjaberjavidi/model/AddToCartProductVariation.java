/*
 * Serializable record of a picked variation's id and price; the price is a boxed Double that may
 * be null, and only the id has a getter.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import java.io.Serializable;

/**
 * The variation picked in ProductSelectVariationDialog.
 */
public class AddToCartProductVariation implements Serializable {

    int mVariationId;

    Double mPrice;

    public AddToCartProductVariation(int variationId, Double price) {
        this.mVariationId = variationId;
        this.mPrice = price;
    }

    public int getVariationId() {
        return mVariationId;
    }
}
