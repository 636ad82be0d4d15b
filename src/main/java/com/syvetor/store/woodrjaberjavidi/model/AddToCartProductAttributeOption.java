/*
 * Serializable pair of slug and name for one picked attribute option; only the slug has a getter.
 */
package com.syvetor.store.woodrjaberjavidi.model;

import java.io.Serializable;

/**
 * An attribute option picked in ProductSelectVariationDialog.
 */
public class AddToCartProductAttributeOption implements Serializable {

    String mSlug;

    String mName;

    public AddToCartProductAttributeOption(String slug, String name) {
        this.mSlug = slug;
        this.mName = name;
    }

    public String getSlug() {
        return mSlug;
    }
}
