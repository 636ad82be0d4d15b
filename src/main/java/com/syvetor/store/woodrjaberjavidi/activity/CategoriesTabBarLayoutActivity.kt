/*
 * Shows the children of the category given in the launching intent as tabs in a right-to-left
 * pager, each tab a SubCategoryFragment, alongside a slide-up cart panel. onCreate sets up the
 * toolbar and links the tabs to the pager, then fetchSubCategories asks the server for the
 * children. loadSubCategories builds the fragment array and the adapter from that reply.
 * Add-to-cart results, from the inherited buy-dialog flow or from productsListOnAddToCartListener,
 * reload the cart panel and push new quantities into every tab; failures end in a snackbar. The
 * fragment array and the category list the adapter holds come from the same reply, so indexes
 * match.
 */
package com.syvetor.store.woodrjaberjavidi.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.android.volley.VolleyError
import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.fragment.SlideUpCartFragment
import com.syvetor.store.woodrjaberjavidi.fragment.SubCategoryFragment
import com.syvetor.store.woodrjaberjavidi.interfaces.NetworkListeners
import com.syvetor.store.woodrjaberjavidi.interfaces.ProductsListOnAddToCartListener
import com.syvetor.store.woodrjaberjavidi.model.Category
import com.syvetor.store.woodrjaberjavidi.model.Product
import com.syvetor.store.woodrjaberjavidi.model.ShoppingCart
import com.syvetor.store.woodrjaberjavidi.model.otherModels.ProductCategory
import com.syvetor.store.woodrjaberjavidi.model.otherModels.SubCategories
import com.syvetor.store.woodrjaberjavidi.utils.HttpUrlBuilder
import com.syvetor.store.woodrjaberjavidi.utils.NetworkRequests
import com.syvetor.store.woodrjaberjavidi.utils.Saied.CustomSnackbar
import com.syvetor.store.woodrjaberjavidi.utils.TabLayoutFont
import com.duolingo.open.rtlviewpager.RtlViewPager

class CategoriesTabBarLayoutActivity : BaseCartActivity() {

    private val category: Category
        get() {
            // Read from the intent on every access, so the activity must be started with an intent
            // carrying a Category under CATEGORY_EXTRA_TAG, as built by
            // showCategoriesTabBarLayoutActivity; otherwise this throws.
            return intent.extras.getSerializable(CATEGORY_EXTRA_TAG) as Category
        }

    private val cartFragment: SlideUpCartFragment
        get() = supportFragmentManager.findFragmentById(R.id.slidingUpFragment) as SlideUpCartFragment

    /**
     * Empty until loadSubCategories runs; while empty, the quantity-sync loops do nothing.
     */
    var subFragmentList = arrayOf<SubCategoryFragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories_tab_bar_layout)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        setupActionBar()

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = findViewById<RtlViewPager>(R.id.pager)
        // Linked before any adapter exists; the tabs appear once loadSubCategories sets the
        // adapter.
        tabLayout.setupWithViewPager(viewPager)

        fetchSubCategories()

    }

    fun fetchSubCategories() {
        // For a category with id 7 this gives products/categories/v2?parent=7.
        val url = HttpUrlBuilder.getSyvetorUrlBuilder()
                .appendPath("products")
                .appendPath("categories")
                .appendPath("v2")
                .appendQueryParameter("parent", category.id.toString())
                .build().toString()

        val listeners = object : NetworkListeners {
            override fun onResponse(response: String?, tag: String?) {
                val cats = mObjectMapper.readValue(response, SubCategories::class.java)
                // The productCategories list sets both the number and the order of the tabs.
                loadSubCategories(cats.productCategories)
            }

            override fun onError(error: VolleyError?, tag: String?) {
                // On a network error only a toast is shown and the error logged; no tabs are
                // built, and nothing retries.
                Toast.makeText(this@CategoriesTabBarLayoutActivity, "خطای شبکه", Toast.LENGTH_SHORT).show()
                error?.apply {
                    Log.d(TAG, error.toString())
                }
            }

            // Offline leaves the pager empty with no message.
            override fun onOffline(tag: String?) {

            }
        }

        NetworkRequests.getRequest(this, url, true, listeners, TAG)
    }

    fun loadSubCategories(subCategories: List<ProductCategory>) {
        // One fragment per child at the same index, e.g. three children give fragments 0, 1 and 2
        // whose titles come from subCategories[0..2].
        subFragmentList = Array(subCategories.size) { i -> SubCategoryFragment.newInstance(subCategories[i]) }
        // A new adapter is set on each call, replacing any earlier tabs.
        findViewById<RtlViewPager>(R.id.pager).adapter = ScreenPagerAdapter(supportFragmentManager, subCategories)

        // Posted so the font change runs after the tab views for the new adapter have been
        // created; size 14 with the shared regular typeface.
        findViewById<TabLayout>(R.id.tabLayout).post {
            TabLayoutFont.changeTabsFont(findViewById<TabLayout>(R.id.tabLayout), mAppContainer.iranSansRegularTypeFace, 14)
        }
    }


    override fun getLoadingView(): View? = findViewById(R.id.progressbarFrame)

    /**
     * After an add through the buy dialog, the cart panel reloads and every tab shows the new
     * quantities of the cart's products.
     */
    override fun onAddedToCartSuccess(shoppingCart: ShoppingCart?) {
        cartFragment.loadCart(null)
        for (f in subFragmentList) {
            // Each line item's product is synced into each tab, so 2 tabs and 3 line items make 6
            // calls; a null cart or null line items skip the sync.
            shoppingCart?.lineItems?.forEach { f.syncProductListsQty(it.product) }
        }
    }

    override fun onAddedToCartFail(msg: String) {
        // Reuses the list listener's failure path, so buy-dialog failures show the same snackbar,
        // with no product.
        productsListOnAddToCartListener.onListAddToCartFail(msg, null)
    }

    /**
     * Only success and failure do work; clicks are ignored.
     */
    val productsListOnAddToCartListener: ProductsListOnAddToCartListener = object  : ProductsListOnAddToCartListener {

        override fun onListAddToCartSuccess(message: String?, product: Product) {
            // Unlike onAddedToCartSuccess, only the one product passed in is synced into each tab.
            cartFragment.loadCart(null)
            for (f in subFragmentList){
                f.syncProductListsQty(product)
            }
        }

        override fun onListAddToCartFail(error: String?, product: Product?) {
            // A null error falls back to a fixed text; the snackbar is anchored to the rootView
            // layout.
            CustomSnackbar.make(findViewById<LinearLayout>(R.id.rootView), error ?: "خطا در اضافه کردن به سبد", Snackbar.LENGTH_SHORT).show()
        }

        override fun onListAddToCartClick(product: Product?) {

        }


    }

    /**
     * Inner, so it reads subFragmentList; it only hands out fragments built in loadSubCategories
     * and creates none itself.
     */
    inner class ScreenPagerAdapter(fm: FragmentManager, val subCategories: List<ProductCategory>) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // The same position as getPageTitle; RtlViewPager mirrors the order for right-to-left.
            return subFragmentList[position]
        }

        override fun getCount(): Int {
            // Count comes from the fragment array while titles come from subCategories; both are
            // built from the same list, so they match in length.
            return subFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return subCategories[position].name
        }
    }

    companion object {

        val TAG = "CategoriesV3Activity"
        val CATEGORY_EXTRA_TAG = "CATEGORY_EXTRA_TAG"

        /**
         * Only builds the intent with the category as a serializable extra; the caller must start
         * it.
         */
        fun showCategoriesTabBarLayoutActivity(category: Category, context: Context): Intent {
            return Intent(context, CategoriesTabBarLayoutActivity::class.java)
                    .putExtra(CATEGORY_EXTRA_TAG, category)
        }
    }
}
