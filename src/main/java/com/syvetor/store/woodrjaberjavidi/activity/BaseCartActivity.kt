/*
 * Sends one cart line item to the server's add-to-cart endpoint and hands the outcome to hooks
 * that subclasses override. submitAddProductToCart builds the body from the shared cart's session
 * JSON plus the item, shows the loading view and posts the request. Every listener branch hides
 * the loading view again. On success the returned cart replaces the cart in mAppContainer and is
 * synced to cache before onAddedToCartSuccess runs. A server-side error, a network error or being
 * offline each reach onAddedToCartFail as a single message string.
 */
package com.syvetor.store.woodrjaberjavidi.activity

import android.os.Build
import android.text.Html
import android.util.Log
import android.view.View

import com.android.volley.VolleyError
import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog.BuyBtnDialog
import com.syvetor.store.woodrjaberjavidi.interfaces.NetworkListeners
import com.syvetor.store.woodrjaberjavidi.model.CartLineItem
import com.syvetor.store.woodrjaberjavidi.model.Product
import com.syvetor.store.woodrjaberjavidi.model.ShoppingCart
import com.syvetor.store.woodrjaberjavidi.utils.HttpUrlBuilder
import com.syvetor.store.woodrjaberjavidi.utils.NetworkRequests

import org.json.JSONException
import org.json.JSONObject

abstract class BaseCartActivity : CustomActivity() {

    /**
     * Computed on each read from the runtime class, so in this class's code log lines carry the
     * concrete subclass's name.
     */
    val TAG: String get() = javaClass.name

    /**
     * May return null; every use here is null-safe, so a subclass without a loading view only
     * skips the show and hide steps.
     */
    abstract fun getLoadingView(): View?

    open fun onAddedToCartSuccess(shoppingCart: ShoppingCart?) {}

    /**
     * Receives the server's error text with HTML removed, a string resource on network error, or a
     * fixed text when offline.
     */
    open fun onAddedToCartFail(msg: String) {}

    fun submitAddProductToCart(lineItem: CartLineItem) {
        getLoadingView()?.visibility = View.VISIBLE
        // The customer id is passed only when a customer is set, otherwise null; the other three
        // arguments are always null here.
        val request = mAppContainer
                .shoppingCart
                .getCartSessionJSON(if (mAppContainer.customer != null) mAppContainer.customer.id else null, null, null, null)

        // Whatever getCartSessionJSON put under "checkout" is left out of the add request.
        request.remove("checkout")
        try {
            request.put("product_to_add", lineItem.cartSessionJson)
        } catch (e: JSONException) {
            // The failure is only logged; the request is still posted, just without
            // "product_to_add".
            Log.e(TAG, e.message, e)
        }

        val url = HttpUrlBuilder.getSyvetorUrlBuilder()
                .appendPath("cart")
                .appendPath("add_to_cart")
                .appendQueryParameter("locale", mDefaultLang)
                .build().toString()
        NetworkRequests.postRequest(this@BaseCartActivity, url, request, true, object : NetworkListeners {
            override fun onResponse(response: String?, tag: String?) {
                val responseBody = JSONObject(response)
                if (responseBody.optBoolean("success")) {
                    //Add to cart success
                    val cart = mObjectMapper.readValue(responseBody.getString("data"), ShoppingCart::class.java)
                    mAppContainer.shoppingCart = cart
                    mAppContainer.syncShoppingCartWithCache()
                    onAddedToCartSuccess(cart)
                } else {
                    // Both branches turn the HTML error into plain text; API 24 and later use the
                    // flag overload, older devices the one-argument form.
                    val errorMessage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(responseBody.getJSONObject("data").getString("error"), Html.FROM_HTML_MODE_LEGACY).toString()
                    } else {
                        Html.fromHtml(responseBody.getJSONObject("data").getString("error")).toString()
                    }
                    onAddedToCartFail(errorMessage)
                }
                getLoadingView()?.visibility = View.GONE
            }

            override fun onError(error: VolleyError?, tag: String?) {
                onAddedToCartFail(getString(R.string.error_to_add_to_cart))
                getLoadingView()?.visibility = View.GONE
            }

            override fun onOffline(tag: String?) {
                onAddedToCartFail("دسترسی به شبکه وجود نداره")
                getLoadingView()?.visibility = View.GONE
            }
        }, TAG)
        // Logged after the request has been queued, not after a reply.
        Log.d(TAG, "Request: $request")
    }

    /**
     * Opens the product's buy dialog with no fragment tag.
     */
    fun showProductDetailDialog(product: Product) {
        BuyBtnDialog.newInstance(product).show(supportFragmentManager, null)
    }

}
