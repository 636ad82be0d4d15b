package com.syvetor.store.woodrjaberjavidi.interfaces;

import com.syvetor.store.woodrjaberjavidi.model.Product;

/**
 * What a product list reports to its screen after a card changes the cart.
 */
public interface ProductsListOnAddToCartListener {

    void onListAddToCartSuccess(String message, Product product);

    void onListAddToCartFail(String error, Product product);

    void onListAddToCartClick(Product product);
}
