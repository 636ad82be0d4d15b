package com.syvetor.store.woodrjaberjavidi.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.volley.VolleyError
import com.syvetor.store.woodrjaberjavidi.AppContainer
import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.interfaces.NetworkListeners
import com.syvetor.store.woodrjaberjavidi.model.CartLineItem
import com.syvetor.store.woodrjaberjavidi.model.ShoppingCart
import com.syvetor.store.woodrjaberjavidi.utils.HttpUrlBuilder
import com.syvetor.store.woodrjaberjavidi.utils.NetworkRequests
import com.syvetor.store.woodrjaberjavidi.utils.Saied.BaseAdapter

import org.json.JSONObject

import java.text.NumberFormat
import java.util.Locale

/**
 * The cart as the server computes it: a header with the item count and total, then the lines.
 * Tapping the header folds the lines away, so a long cart does not cover the host screen.
 */
class SlideUpCartFragment : Fragment() {

    private val appContainer: AppContainer
        get() = AppContainer.getInstance()

    private val numberFormat: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale(appContainer.defaultLang)).apply { maximumFractionDigits = 0 }
    }

    private val linesAdapter by lazy { CartLinesAdapter() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_slide_up_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.cartRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = linesAdapter
        view.findViewById<View>(R.id.cartHeaderTextView).setOnClickListener {
            if (linesAdapter.itemCount > 0) {
                recyclerView.visibility = if (recyclerView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }

        // The cached cart shows at once; the server's answer replaces it.
        showCart(appContainer.shoppingCart)
        loadCart(null)
    }

    /**
     * Posts the cart session to the server and shows the cart it answers, which is also stored
     * and cached. The callback runs after the answer, whatever it was.
     */
    fun loadCart(callback: (() -> Unit)?) {
        val request = appContainer.shoppingCart.getCartSessionJSON(appContainer.customer?.id, null, null, null)
        request.remove("checkout")
        val url = HttpUrlBuilder.getSyvetorUrlBuilder()
                .appendPath("cart")
                .appendQueryParameter("locale", appContainer.defaultLang)
                .build().toString()

        NetworkRequests.postRequest(appContainer, url, request, true, object : NetworkListeners {
            override fun onResponse(response: String?, tag: String?) {
                val responseBody = JSONObject(response)
                if (responseBody.optBoolean("success")) {
                    appContainer.shoppingCart = appContainer.objectMapper.readValue(responseBody.getString("data"), ShoppingCart::class.java)
                    appContainer.syncShoppingCartWithCache()
                }
                showCart(appContainer.shoppingCart)
                callback?.invoke()
            }

            override fun onError(error: VolleyError?, tag: String?) {
                Log.d(TAG, error?.message ?: "cart request failed")
                callback?.invoke()
            }

            override fun onOffline(tag: String?) {
                callback?.invoke()
            }
        }, TAG)
    }

    /**
     * Does nothing once the view is gone, as an answer may arrive after the screen closed.
     */
    private fun showCart(cart: ShoppingCart) {
        val root = view ?: return
        val lines = cart.lineItems ?: emptyList<CartLineItem>()
        val count = lines.sumOf { it.quantity }

        root.findViewById<TextView>(R.id.cartHeaderTextView).text =
                getString(R.string.cart_header_count, numberFormat.format(count))
        root.findViewById<TextView>(R.id.cartTotalTextView).text =
                getString(R.string.cart_total_amount, formatPrice(cart.total))
        root.findViewById<View>(R.id.emptyCartTextView).visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE
        // An empty cart hides the list; lines arriving in an empty list unfold it again, while
        // otherwise the list stays as the header tap left it.
        val recyclerView = root.findViewById<View>(R.id.cartRecyclerView)
        if (lines.isEmpty()) recyclerView.visibility = View.GONE
        else if (linesAdapter.itemCount == 0) recyclerView.visibility = View.VISIBLE
        linesAdapter.setData(lines)
    }

    private fun formatPrice(price: Double): String {
        return numberFormat.format(price) + " " + (appContainer.currencyString ?: "")
    }

    inner class CartLinesAdapter : BaseAdapter<CartLineItem>() {
        override val layoutResourceId: Int = R.layout.item_cart_line

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val line = listData[position]
            itemView.findViewById<TextView>(R.id.lineTitleTextView).text = line.product?.title
            itemView.findViewById<TextView>(R.id.lineQtyTextView).text =
                    getString(R.string.cart_line_qty, numberFormat.format(line.quantity))
            itemView.findViewById<TextView>(R.id.lineTotalTextView).text = formatPrice(line.lineTotal)
        }
    }

    companion object {
        const val TAG = "SlideUpCartFragment"
    }
}
