/*
 * A fragment lists the products of the one category passed in its arguments and loads them page by
 * page from the server as the user scrolls. onCreate reads the category and builds an adapter that
 * starts empty. onViewCreated attaches that adapter to the recycler view and then sets up
 * Paginate, which calls loadProducts when the list nears its end. Paginate's callbacks and the
 * network listener share the isLoading, hasLoadedAllProducts and page fields; every listener
 * outcome clears isLoading so that a later page can be asked for. syncProductListsQty copies
 * quantities from the cart into the matching rows.
 */
package com.syvetor.store.woodrjaberjavidi.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.android.volley.VolleyError
import com.syvetor.store.woodrjaberjavidi.AppContainer
import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.activity.CategoriesTabBarLayoutActivity
import com.syvetor.store.woodrjaberjavidi.adapter.ProductCardAdapter
import com.syvetor.store.woodrjaberjavidi.interfaces.NetworkListeners
import com.syvetor.store.woodrjaberjavidi.model.Product
import com.syvetor.store.woodrjaberjavidi.model.Products
import com.syvetor.store.woodrjaberjavidi.model.otherModels.ProductCategory
import com.syvetor.store.woodrjaberjavidi.utils.HttpUrlBuilder
import com.syvetor.store.woodrjaberjavidi.utils.NetworkRequests
import com.syvetor.store.woodrjaberjavidi.utils.VerticalLayoutManagerItemDecoration
import com.paginate.Paginate

import java.io.IOException

import kotlinx.android.synthetic.main.fragment_sub_category.view.*

private const val SUB_CATEGORY_ARG_PARAM = "SUB_CATEGORY_ARG_PARAM"

class SubCategoryFragment : Fragment() {
    /**
     * Set only from the arguments in onCreate, so a fragment built without newInstance throws on
     * the first read of this lateinit field in loadProducts.
     */
    private lateinit var category: ProductCategory

    private var isLoading = false
    private var hasLoadedAllProducts = false

    private lateinit var adapter: ProductCardAdapter
    private lateinit var paginate: Paginate
    /**
     * Counts the pages loaded so far: a request asks for page + 1, so the first request asks for
     * page 1, and this grows only when a page comes back non-empty.
     */
    private var page = 0
    private lateinit var appContainer: AppContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            category = it.getSerializable(SUB_CATEGORY_ARG_PARAM) as ProductCategory
        }
        // The application must be an AppContainer, and the adapter below casts the activity to
        // CategoriesTabBarLayoutActivity, so this fragment works only inside that activity.
        appContainer = activity?.application as AppContainer

        adapter =
            ProductCardAdapter(
                context,
                activity,
                listOf(),
                true,
                (activity as CategoriesTabBarLayoutActivity).productsListOnAddToCartListener,
                childFragmentManager
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sub_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.recyclerView.layoutManager = LinearLayoutManager(context)
        view.recyclerView.adapter = adapter
        view.recyclerView.addItemDecoration(
            VerticalLayoutManagerItemDecoration(
                resources.getDimensionPixelSize(R.dimen.pad_8dp)
            )
        )

        // initPaginate reads view!!, so it must run only once onCreateView has returned a view, as
        // it does here.
        initPaginate()
    }

    fun initPaginate() {
        val callback = object : Paginate.Callbacks {
            override fun onLoadMore() {
                loadProducts()
            }

            override fun isLoading(): Boolean {
                // Qualified: a bare isLoading here is this callback's own isLoading() (Kotlin's
                // property for a Java getter), which calls itself without end.
                return this@SubCategoryFragment.isLoading
            }

            override fun hasLoadedAllItems(): Boolean {
                return hasLoadedAllProducts
            }

        }

        // With a threshold of 2, the next page is asked for when scrolling comes within two rows
        // of the end; the loading row is added below the products.
        paginate = Paginate.with(view!!.recyclerView, callback)
            .setLoadingTriggerThreshold(2)
            .addLoadingListItem(true)
            .build()

    }

    /**
     * Requests the next page of products of [category] and appends them to the adapter.
     */
    private fun loadProducts() {
        // After an empty page this stops any further request, even if Paginate calls onLoadMore
        // again.
        if (hasLoadedAllProducts) return
        // Set before the request goes out so that Paginate's isLoading() holds back duplicate
        // onLoadMore calls while this one is in flight.
        isLoading = true
        val urlBuilder = HttpUrlBuilder.getSyvetorUrlBuilder()
            .appendPath("products")
            .appendQueryParameter("category_id", category.id.toString())
            .appendQueryParameter("page", (page + 1).toString())
        val productsListener = object : NetworkListeners {
            @Throws(IOException::class)
            override fun onResponse(response: String?, tag: String?) {
                val products =
                    appContainer.objectMapper.readValue(response, Products::class.java).products
                // New rows go after the existing ones: with 20 products shown and 10 arriving,
                // rows 20 to 29 are inserted.
                val positionStart = adapter.products.size
                adapter.products.addAll(products)
                adapter.notifyItemRangeInserted(positionStart, products.size)
                // The first page goes in above the loading row, which the list would keep in view
                // (its end, so the next page would load at once): the list opens at its top.
                if (positionStart == 0) view?.recyclerView?.scrollToPosition(0)

                // An empty page signals the end: it marks everything as loaded and tells Paginate
                // to stop. Otherwise page advances, for example from 0 to 1 after the first page.
                if (products.size == 0) {
                    this@SubCategoryFragment.hasLoadedAllProducts = true
                    paginate.setHasMoreDataToLoad(false)
                } else this@SubCategoryFragment.page++
                isLoading = false

                // Done after the insert, so each new row picks up its current quantity in the
                // cart.
                for (product in products)
                    syncProductListsQty(product)
            }

            // The toast shows only while the fragment still has a context. Clearing isLoading lets
            // a later scroll retry, and because page is unchanged the same page is asked for
            // again.
            override fun onError(error: VolleyError?, tag: String?) {
                context?.let { Toast.makeText(it, "\u062e\u0637\u0627\u06cc \u0634\u0628\u06a9\u0647", Toast.LENGTH_SHORT).show() }
                Log.d(CategoriesTabBarLayoutActivity.TAG, error.toString())
                isLoading = false
            }

            // Only clears isLoading; page is unchanged, so the next onLoadMore repeats the same
            // page.
            override fun onOffline(tag: String?) {
                isLoading = false

            }

        }
        NetworkRequests.getRequest(
            context,
            urlBuilder.build().toString(),
            true,
            productsListener,
            "SubcategoryProductsRequest"
        )
    }

    fun syncProductListsQty(product: Product) {
        // A tab never opened has no list yet (onCreate has not run); it reads the cart when its
        // products load.
        if (!::adapter.isInitialized) return
        // Adds up the quantities of every cart line with this product's id, so lines of 2 and 3
        // give 5; a null or empty cart gives 0.
        val productQtyInCart =
            if (appContainer.shoppingCart == null || appContainer.shoppingCart.lineItems == null || appContainer.shoppingCart.lineItems.size <= 0) 0
            else appContainer.shoppingCart.lineItems.map { if (it.productId == product.id) it.quantity else 0 }.sum()
        // Sync with products in ProductCardAdapter
        for (i in 0 until adapter.products.size) {
            // Every row with a matching id is updated and redrawn, not just the first one.
            if (adapter.products[i].id == product.id) {
                adapter.products[i].qtyInCart = productQtyInCart
                adapter.notifyItemChanged(i)
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param subCategory The sub category to show.
         * @return A new instance of fragment SubCategoryFragment.
         */
        fun newInstance(subCategory: ProductCategory) =
            SubCategoryFragment().apply {
                // The category is stored as a Serializable in the arguments bundle, so onCreate
                // can read it back, including after the fragment is recreated.
                arguments = Bundle().apply {
                    putSerializable(SUB_CATEGORY_ARG_PARAM, subCategory)
                }
            }
    }
}
