/*
 * Callback that reports a picked variation together with the chosen attribute options and its
 * price as HTML text.
 */
package com.syvetor.store.woodrjaberjavidi.interfaces;

import com.syvetor.store.woodrjaberjavidi.model.AddToCartProductAttributeOption;
import com.syvetor.store.woodrjaberjavidi.model.AddToCartProductVariation;

import java.util.HashMap;

public interface ProductSelectVariationListener {

    void onVariationSelected(HashMap<String, AddToCartProductAttributeOption> selectedAttributes, AddToCartProductVariation productVariation, String variation_price_html);
}
