package com.syvetor.store.woodrjaberjavidi

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.support.design.widget.TabLayout
import android.widget.Button
import com.android.volley.VolleyError
import com.syvetor.store.woodrjaberjavidi.activity.BlogActivityNew.BlogActivityNew
import com.syvetor.store.woodrjaberjavidi.activity.CategoriesTabBarLayoutActivity
import com.syvetor.store.woodrjaberjavidi.activity.MainActivity
import com.syvetor.store.woodrjaberjavidi.interfaces.NetworkListeners
import com.syvetor.store.woodrjaberjavidi.model.CartLineItem
import com.syvetor.store.woodrjaberjavidi.model.Category
import com.syvetor.store.woodrjaberjavidi.model.Customer
import com.syvetor.store.woodrjaberjavidi.model.Product
import com.syvetor.store.woodrjaberjavidi.utils.HttpUrlBuilder
import com.syvetor.store.woodrjaberjavidi.utils.NetworkRequests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppCoreTest {

    @Test
    fun launcherOpensShopAndBlog() {
        TestSupport.server
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.shopBtn).performClick()
        val shop = shadowOf(main).nextStartedActivity
        assertEquals(CategoriesTabBarLayoutActivity::class.java.name, shop.component!!.className)
        assertEquals(0, (shop.getSerializableExtra(CategoriesTabBarLayoutActivity.CATEGORY_EXTRA_TAG) as Category).id)
        val tabs = Robolectric.buildActivity(CategoriesTabBarLayoutActivity::class.java, shop).setup().get()
            .findViewById<TabLayout>(R.id.tabLayout)
        TestSupport.waitUntil { tabs.tabCount == 3 }
        main.findViewById<Button>(R.id.blogBtn).performClick()
        assertEquals(BlogActivityNew::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun cartCustomerAndFavouritesSurviveRestart() {
        val app = RuntimeEnvironment.getApplication() as AppContainer
        val line = CartLineItem().apply { productId = 101; quantity = 2 }
        app.shoppingCart.lineItems.add(line)
        app.syncShoppingCartWithCache()
        app.setCustomer(app.objectMapper.readValue("""{"id": 7, "mobile": "09120000007"}""", Customer::class.java))
        app.favoriteProducts[103] = app.objectMapper.readValue("""{"id": 103, "title": "t", "type": "simple"}""", Product::class.java)
        app.syncFavoriteProductsWithCache()

        val restarted = AppContainer()
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(restarted, app.baseContext)
        restarted.onCreate()

        assertEquals(2, restarted.shoppingCart.getProductQuantity(101))
        assertEquals(7, restarted.customer.id)
        assertTrue(restarted.productIsInFavorites(103))
    }

    @Test
    fun networkRequestsReportResponseErrorAndOffline() {
        TestSupport.server
        val app = RuntimeEnvironment.getApplication() as AppContainer
        val outcomes = mutableListOf<String>()
        val listener = object : NetworkListeners {
            override fun onResponse(response: String, tag: String) { outcomes += "response $tag " + response.contains("\"product\"") }
            override fun onError(error: VolleyError, tag: String) { outcomes += "error $tag " + error.networkResponse.statusCode }
            override fun onOffline(tag: String) { outcomes += "offline $tag" }
        }
        fun url(id: Int) = HttpUrlBuilder.getSyvetorUrlBuilder().appendPath("products").appendPath(id.toString()).build().toString()

        NetworkRequests.getRequest(app, url(101), false, listener, "found")
        TestSupport.waitUntil { outcomes.size == 1 }
        NetworkRequests.getRequest(app, url(999999), false, listener, "missing")
        TestSupport.waitUntil { outcomes.size == 2 }
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        NetworkRequests.getRequest(app, url(101), false, listener, "offline")
        TestSupport.waitUntil { outcomes.size == 3 }

        assertEquals(listOf("response found true", "error missing 404", "offline offline"), outcomes)
    }
}
