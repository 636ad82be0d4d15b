/*
 * Exercises the category screen under Robolectric. It checks the right-to-left tabs and the pager
 * of SubCategoryFragment pages, paging product lists, network error toasts, and how
 * ProductCardAdapter cards show prices, discounts, stock and plugin markers under different shop
 * options. It also covers the two ways of adding to the cart. Private fragment fields are read by
 * reflection, so renaming adapter, hasLoadedAllProducts or isLoading breaks these tests. Cards are
 * bound in a RecyclerView of their own, and the cart panel is read from the slidingUpFragment
 * fragment.
 */
package com.syvetor.store.woodrjaberjavidi

import android.graphics.Paint
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvetor.store.woodrjaberjavidi.activity.CategoriesTabBarLayoutActivity
import com.syvetor.store.woodrjaberjavidi.adapter.ProductCardAdapter
import com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog.BuyBtnDialog
import com.syvetor.store.woodrjaberjavidi.fragment.SubCategoryFragment
import com.syvetor.store.woodrjaberjavidi.model.Category
import com.syvetor.store.woodrjaberjavidi.model.Product
import com.syvetor.store.woodrjaberjavidi.model.otherModels.ProductCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.NumberFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CategoriesTest {

    /**
     * Fetched as each test instance is created; tests change the shop options and the cart through
     * it.
     */
    private val app = RuntimeEnvironment.getApplication() as AppContainer
    /**
     * A formatter for the fa locale with no fraction digits, so its digits and separators match
     * the card text. price appends a space and the app's currencyString, so price(250000) is the
     * formatted number, a space and the currency.
     */
    private val nf = NumberFormat.getInstance(Locale("fa")).apply { maximumFractionDigits = 0 }
    private fun price(amount: Int) = nf.format(amount) + " " + app.currencyString

    private fun openShop(id: Int = 0): CategoriesTabBarLayoutActivity {
        TestSupport.server
        // Id 0 is what the launcher's shop button sends; the error test passes 999 instead.
        val intent = CategoriesTabBarLayoutActivity.showCategoriesTabBarLayoutActivity(Category().apply { this.id = id; name = "فروشگاه" }, app)
        return Robolectric.buildActivity(CategoriesTabBarLayoutActivity::class.java, intent).setup().get()
    }

    private fun field(f: SubCategoryFragment, name: String) =
        SubCategoryFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(f)

    private fun cards(f: SubCategoryFragment) = field(f, "adapter") as ProductCardAdapter
    private fun ids(f: SubCategoryFragment) = cards(f).products.map { it.id }
    private fun list(f: SubCategoryFragment) = f.view!!.findViewById<RecyclerView>(R.id.recyclerView)

    /** Selects the tab titled [title] and returns the page the pager shows for it, once loaded. */
    private fun openTab(activity: CategoriesTabBarLayoutActivity, title: String): SubCategoryFragment {
        TestSupport.waitUntil { activity.subFragmentList.isNotEmpty() }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.select()
        lateinit var shown: SubCategoryFragment
        TestSupport.waitUntil {
            // single requires exactly one added fragment with userVisibleHint true. Setting shown
            // inside the wait means the fragment last checked is returned once its products are
            // loaded and its list has laid out a row.
            shown = activity.subFragmentList.single { it.isAdded && it.userVisibleHint }
            cards(shown).products.isNotEmpty() && list(shown).childCount > 0
        }
        return shown
    }

    /**
     * Both !! fail the test if the slidingUpFragment fragment or its view is absent.
     */
    private fun cartPanel(activity: CategoriesTabBarLayoutActivity) = activity.supportFragmentManager.findFragmentById(R.id.slidingUpFragment)!!.view!!

    private fun cartHeader(activity: CategoriesTabBarLayoutActivity) = cartPanel(activity).text(R.id.cartHeaderTextView)

    /** A card bound by a ProductCardAdapter on the category screen, laid out in a list of its own. */
    private fun card(activity: CategoriesTabBarLayoutActivity, product: Product): View {
        // A standalone list sized 1080 by 4000 px, so the single card is measured and laid out and
        // getChildAt(0) exists.
        val rv = RecyclerView(activity)
        rv.layoutManager = LinearLayoutManager(activity)
        // Passing the activity's own productsListOnAddToCartListener and fragment manager means a
        // card bound here reaches the same handlers the activity holds.
        rv.adapter = ProductCardAdapter(activity, activity, listOf(product), true, activity.productsListOnAddToCartListener, activity.supportFragmentManager)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return rv.getChildAt(0)
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun tabsShowTheirSubcategoryProductsAndPageToTheEnd() {
        val activity = openShop()
        TestSupport.waitUntil { activity.subFragmentList.isNotEmpty() }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertEquals(listOf("پوشاک", "کالای دیجیتال", "کتاب"), titles)
        // right to left: tab 0 at the right end, selected, and its page shown; then the left end
        val strip = tabs.getChildAt(0) as ViewGroup
        TestSupport.waitUntil { (0 until strip.childCount).all { strip.getChildAt(it).width > 0 } }
        val lefts = (0 until strip.childCount).map { strip.getChildAt(it).left }
        // Decreasing left edges mean tab 0 is rightmost; lefts is passed as the failure message.
        assertTrue(lefts.toString(), lefts[0] > lefts[1] && lefts[1] > lefts[2])
        assertEquals(0, tabs.selectedTabPosition)
        for (title in listOf("پوشاک", "کتاب")) {
            val products = cards(openTab(activity, title)).products
            assertTrue(title, products.all { title in it.categories })
        }
        // the pager's next page lies left of the first and selects the next tab
        activity.findViewById<ViewPager>(R.id.pager).currentItem = 1
        assertEquals(1, tabs.selectedTabPosition)
        assertTrue(cards(openTab(activity, titles[1])).products.all { titles[1] in it.categories })
        assertTrue(activity.subFragmentList[0].view!!.left > activity.subFragmentList[1].view!!.left)

        val clothes = openTab(activity, "پوشاک")
        // The first load gives ten products, 101 to 110; scrolling far past the end loads the next
        // page, which adds 111 and 112.
        assertEquals((101..110).toList(), ids(clothes))
        list(clothes).scrollBy(0, 100000)
        TestSupport.waitUntil { ids(clothes).size > 10 }
        assertEquals((101..112).toList(), ids(clothes))
        // Scrolls again on each check until hasLoadedAllProducts is true. The counts stay at 12,
        // so no request after the last page adds items or adapter rows.
        TestSupport.waitUntil { list(clothes).scrollBy(0, 100000); field(clothes, "hasLoadedAllProducts") == true }
        assertEquals(12, ids(clothes).size)
        assertEquals(12, list(clothes).adapter!!.itemCount)
    }

    @Test
    fun failedRequestsShowTheNetworkErrorToast() {
        // Category 999 makes the subcategory request fail, so no tabs are built and one toast
        // shows.
        val activity = openShop(999)
        TestSupport.waitUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals("خطای شبکه", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.subFragmentList.isEmpty())

        val unknown = app.objectMapper.readValue("""{"id": 998, "name": "ناشناس"}""", ProductCategory::class.java)
        // Loading subcategories directly with the unknown id 998 builds one tab whose product
        // request fails, giving a second toast and an empty product list.
        activity.loadSubCategories(listOf(unknown))
        TestSupport.waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("خطای شبکه", ShadowToast.getTextOfLatestToast())
        assertTrue(ids(activity.subFragmentList[0]).isEmpty())

        // a tab that is gone when its request fails shows nothing and does not crash
        val gone = SubCategoryFragment.newInstance(unknown)
        // Adding and at once removing the fragment leaves its request to end after it is gone.
        // isLoading turning false shows the request ended, and the toast count staying at 2 shows
        // that it raised no toast.
        activity.supportFragmentManager.beginTransaction().add(gone, null).commitNow()
        activity.supportFragmentManager.beginTransaction().remove(gone).commitNow()
        TestSupport.waitUntil { field(gone, "isLoading") == false }
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun cardsShowPricesDiscountsMarkersAndBuyControls() {
        val activity = openShop()
        // Products from two tabs are merged into one map by id so that each case can pick its
        // product.
        val products = (cards(openTab(activity, "پوشاک")).products + cards(openTab(activity, "کالای دیجیتال")).products).associateBy { it.id }

        // a plain product: its price and the buy button, nothing struck or marked
        card(activity, products.getValue(101)).apply {
            assertEquals(price(250000), text(R.id.product_price))
            assertTrue(shown(R.id.buyBtn))
            assertFalse(shown(R.id.product_regular_price) || shown(R.id.discountCircleTextView) || shown(R.id.product_out_of_stock))
        }
        // on sale: the sale price, the struck regular price and the v1 circle
        card(activity, products.getValue(103)).apply {
            assertEquals(price(320000), text(R.id.product_price))
            assertTrue(shown(R.id.product_regular_price))
            assertEquals(price(400000), text(R.id.product_regular_price))
            // The regular price must be drawn with the strike-through paint flag, which is tested
            // by masking paintFlags.
            assertTrue(findViewById<TextView>(R.id.product_regular_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
            assertTrue(shown(R.id.discountCircleTextView) && !shown(R.id.discountBadge))
            // 20 matches (400000 − 320000) / 400000 = 0.2; it is formatted with nf so its digits
            // match the card.
            assertEquals(nf.format(20) + "%", text(R.id.discountCircleTextView))
        }
        // out of stock: the marker, no price and no buy button
        card(activity, products.getValue(107)).apply {
            assertTrue(shown(R.id.product_out_of_stock))
            assertFalse(shown(R.id.product_price) || shown(R.id.buyBtn))
        }
        // free virtual download: the download button and "free", no cart controls
        card(activity, products.getValue(201)).apply {
            assertTrue(shown(R.id.downloadBtn))
            assertEquals(activity.getString(R.string.free), text(R.id.product_price))
            assertFalse(shown(R.id.easyShoppingCartContainer))
        }

        // v2: the badge instead of the circle
        TestSupport.setShopOptions(app, """{"percentage_discount_view_type": "v2"}""")
        card(activity, products.getValue(103)).apply {
            assertTrue(shown(R.id.discountBadge) && !shown(R.id.discountCircleTextView))
            assertEquals(activity.getString(R.string.discount_percent_badge_text, nf.format(20)), text(R.id.discountPercentTextView))
        }

        // the expiration-date plugin: soon and expired offers are marked, a running one is not
        TestSupport.setShopOptions(app, """{"product_expiration_date": true}""")
        assertTrue(card(activity, products.getValue(105)).run { shown(R.id.product_soon) && !shown(R.id.product_expired) })
        assertTrue(card(activity, products.getValue(106)).run { shown(R.id.product_expired) && !shown(R.id.product_soon) })
        assertFalse(card(activity, products.getValue(104)).run { shown(R.id.product_soon) || shown(R.id.product_expired) })
        // an end of 0 is no end: the offer that starts in two days is still soon
        assertTrue(card(activity, products.getValue(105).apply { salePriceDatesTo = 0L }).shown(R.id.product_soon))

        // catalog mode: title only, no prices, discounts or buy controls
        TestSupport.setShopOptions(app, """{"catalog_mode": true}""")
        card(activity, products.getValue(103)).apply {
            assertEquals(products.getValue(103).title, text(R.id.product_title))
            for (id in listOf(R.id.product_price, R.id.product_regular_price, R.id.discountBadge, R.id.easyShoppingCartContainer, R.id.buyBtn))
                assertFalse(shown(id))
        }
    }

    @Test
    fun toggleButtonsChangeTheLocalCartWithinStock() {
        // The toggle option is set before the shop opens, so this test's cards show quantity
        // controls.
        TestSupport.setShopOptions(app, """{"cart_button_type": "toggle"}""")
        val activity = openShop()
        val clothes = openTab(activity, "پوشاک")
        val position = ids(clothes).indexOf(108)
        list(clothes).scrollToPosition(position)
        // The card is looked up again on each call, since the list can rebind or recycle the
        // holder after a change; it is null while the row is not laid out.
        val card = { list(clothes).findViewHolderForAdapterPosition(position)?.itemView }
        // press clicks a button and waits until both the card's quantity and the cart panel header
        // show qty, then checks that the local cart holds qty of product 108.
        fun press(button: Int, qty: Int) {
            card()!!.findViewById<View>(button).performClick()
            TestSupport.waitUntil {
                card()?.text(R.id.quickBuyQtyText) == qty.toString() && cartHeader(activity) == activity.getString(R.string.cart_header_count, nf.format(qty))
            }
            assertEquals(qty, app.shoppingCart.getProductQuantity(108))
        }
        TestSupport.waitUntil { card() != null }
        assertTrue(card()!!.shown(R.id.quickBuyContainer))

        press(R.id.quickBuyIncBtn, 1)
        assertEquals("جوراب طرح‌دار", cartPanel(activity).findViewById<RecyclerView>(R.id.cartRecyclerView)
            .findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.lineTitleTextView))
        press(R.id.quickBuyIncBtn, 2)
        press(R.id.quickBuyIncBtn, 3)
        // the stock is 3: the fourth is refused with the stock message
        card()!!.findViewById<View>(R.id.quickBuyIncBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("تنها 3 عدد از این محصول موجود است", TestSupport.snackbar(activity))
        assertEquals(3, app.shoppingCart.getProductQuantity(108))

        press(R.id.quickBuyDecBtn, 2)
        press(R.id.quickBuyDecBtn, 1)
        // − at 1 removes the line; the emptied cart drops its coupon, shipping rate and payment method
        app.shoppingCart.apply { setCouponCode("OFF10"); setSelectedShippingRate("flat_rate"); setSelectedPaymentMethod("cod") }
        card()!!.findViewById<View>(R.id.quickBuyDecBtn).performClick()
        assertTrue(app.shoppingCart.lineItems.isEmpty())
        // Null arguments still return the session JSON; org.json's isNull is true for a key that
        // is missing or null, so either passes.
        val session = app.shoppingCart.getCartSessionJSON(null, null, null, null)
        assertTrue(session.isNull("coupon_code") && session.isNull("shipping_rate") && session.isNull("payment_method"))
        TestSupport.waitUntil { card()?.text(R.id.quickBuyQtyText) == "0" && cartPanel(activity).shown(R.id.emptyCartTextView) }
    }

    @Test
    fun buyButtonAddsToTheServerCartThroughTheDialog() {
        val activity = openShop()
        val clothes = openTab(activity, "پوشاک")
        // The buy button of the first card, product 101, opens the dialog as a child fragment of
        // the page, not of the activity.
        list(clothes).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.buyBtn).performClick()
        lateinit var dialog: BuyBtnDialog
        TestSupport.waitUntil {
            clothes.childFragmentManager.fragments.filterIsInstance<BuyBtnDialog>().firstOrNull()?.also { dialog = it }?.view != null
        }
        val view = dialog.view!!
        assertTrue(view.shown(R.id.qtySelectContainer))
        assertEquals("0", view.text(R.id.quickBuyQtyText))
        view.findViewById<View>(R.id.quickBuyIncBtn).performClick()
        view.findViewById<View>(R.id.quickBuyIncBtn).performClick()
        assertEquals("2", view.text(R.id.quickBuyQtyText))
        view.findViewById<View>(R.id.buyBtn).performClick()
        // The activity's progress overlay shows right after buy, while the add request runs.
        assertTrue(activity.findViewById<View>(R.id.progressbarFrame).visibility == View.VISIBLE)

        TestSupport.waitUntil { app.shoppingCart.getProductQuantity(101) == 2 && activity.findViewById<View>(R.id.progressbarFrame).visibility == View.GONE }
        assertFalse(dialog.isAdded)
        TestSupport.waitUntil { cartHeader(activity) == activity.getString(R.string.cart_header_count, nf.format(2)) }
        val panel = cartPanel(activity)
        // Two units of product 101 at 250000 give 500000, both as the cart total and as the line
        // total.
        assertEquals(activity.getString(R.string.cart_total_amount, price(500000)), panel.text(R.id.cartTotalTextView))
        val line = panel.findViewById<RecyclerView>(R.id.cartRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("تی‌شرت نخی ساده", line.text(R.id.lineTitleTextView))
        assertEquals(price(500000), line.text(R.id.lineTotalTextView))
        // The adapter's product object also records the quantity now in the cart.
        assertEquals(2, cards(clothes).products.first { it.id == 101 }.qtyInCart)
    }
}
