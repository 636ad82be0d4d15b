/*
 * Declares an add-to-cart contract: submit a line item, then get either the updated cart or an
 * error message.
 */
package com.syvetor.store.woodrjaberjavidi.activity

import com.syvetor.store.woodrjaberjavidi.model.CartLineItem
import com.syvetor.store.woodrjaberjavidi.model.ShoppingCart

interface BaseCartView {

    fun onAddedToCartFail(e: String)

    fun onAddedToCartSuccess(shoppingCart: ShoppingCart)

    fun submitAddProductToCart(lineItem: CartLineItem)

}
