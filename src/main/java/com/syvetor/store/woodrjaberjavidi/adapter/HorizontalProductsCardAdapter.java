/*
 * Adds nothing to ProductCardAdapter: the constructor passes every argument straight to it, so all
 * binding and add-to-cart handling come from the parent, and this class only gives horizontal
 * lists their own type.
 */
package com.syvetor.store.woodrjaberjavidi.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.syvetor.store.woodrjaberjavidi.interfaces.ProductsListOnAddToCartListener;
import com.syvetor.store.woodrjaberjavidi.model.Product;

import java.util.List;

/**
 * Product cards in the narrow layout, for horizontal lists.
 */
public class HorizontalProductsCardAdapter extends ProductCardAdapter {

    public HorizontalProductsCardAdapter(Context context, Activity activity, List<Product> products, ProductsListOnAddToCartListener productsListOnAddToCartListener, FragmentManager fragmentManager) {
        super(context, activity, products, productsListOnAddToCartListener, fragmentManager);
    }
}
