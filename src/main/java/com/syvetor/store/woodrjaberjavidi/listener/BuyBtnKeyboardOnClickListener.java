/*
 * Click listener that shows the buy dialog for the product set on it.
 */
package com.syvetor.store.woodrjaberjavidi.listener;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.syvetor.store.woodrjaberjavidi.AppContainer;
import com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog.BuyBtnDialog;
import com.syvetor.store.woodrjaberjavidi.interfaces.ProductsListOnAddToCartListener;
import com.syvetor.store.woodrjaberjavidi.model.Product;

/**
 * Opens the buy dialog for its product.
 */
public class BuyBtnKeyboardOnClickListener implements View.OnClickListener {

    private final Context mContext;
    private Product mProduct;

    public BuyBtnKeyboardOnClickListener(Context context, AppContainer appContainer, String defaultLang, ProductsListOnAddToCartListener productsListOnAddToCartListener) {
        mContext = context;
    }

    /**
     * Must be called before a click; onClick passes mProduct as it stands, null if never set.
     */
    public void setProduct(Product product) {
        mProduct = product;
    }

    @Override
    public void onClick(View v) {
        // mContext must be a FragmentActivity or the cast fails; the dialog is shown with no tag.
        BuyBtnDialog.Companion.newInstance(mProduct).show(((FragmentActivity) mContext).getSupportFragmentManager(), null);
    }
}
