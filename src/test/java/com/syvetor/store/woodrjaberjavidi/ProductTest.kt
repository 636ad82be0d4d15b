/*
 * Robolectric tests that drive ProductActivity, and the screens it opens, against the test server
 * that TestSupport starts, and check what each product shows and what buying, favouriting and
 * retrying do. Each test opens products through open, which waits until the loading bar hides, and
 * buys through buy, which steps through BuyBtnDialog. The application's cart and shop options live
 * on across the open calls of one test, so the order of steps matters: setShopOptions changes
 * every screen opened after it. The Picasso singleton is replaced once per JVM run, and restart
 * builds a new AppContainer over the same storage to check what was saved.
 */
package com.syvetor.store.woodrjaberjavidi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.*
import com.afollestad.materialdialogs.MaterialDialog
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import com.syvetor.store.woodrjaberjavidi.activity.*
import com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog.BuyBtnDialog
import com.syvetor.store.woodrjaberjavidi.model.CartLineItem
import com.syvetor.store.woodrjaberjavidi.model.ShoppingCart
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProductTest {

    /**
     * Read on each use, because Robolectric gives each test a new application object, so a value
     * kept from an earlier test would point at the wrong one.
     */
    private val app: AppContainer get() = RuntimeEnvironment.getApplication() as AppContainer
    /**
     * Persian digits and no fraction digits, so expected prices match the screen's text; 4.33
     * formats as a Persian 4.
     */
    private val nf = NumberFormat.getNumberInstance(Locale("fa")).apply { maximumFractionDigits = 0 }
    /**
     * Touching the server starts it on first use, so base is the address every link and media path
     * is built on.
     */
    private val base get() = TestSupport.server.baseUrl()

    @Before
    fun localImagesOnly() {
        // Starts the server before any activity is built, so the first request finds it listening.
        TestSupport.server
        // The flag lives in the companion object, so the singleton is installed only on the first
        // test of a run.
        if (localPicasso) return
        // The address tab's map comes from a public host: only this machine may answer.
        val picasso = Picasso.Builder(app).downloader(object : Downloader {
            override fun load(uri: Uri, networkPolicy: Int): Downloader.Response {
                // Any other host fails with an IOException, so the map image fails to load instead
                // of reaching the network.
                if (uri.host != "127.0.0.1") throw IOException("not this machine: $uri")
                val c = URL(uri.toString()).openConnection() as HttpURLConnection
                // Marks each answer as not cached and passes on the length the server sent.
                return Downloader.Response(c.inputStream, false, c.contentLength.toLong())
            }

            override fun shutdown() {}
        }).build()
        try {
            // Picasso throws IllegalStateException if a singleton already exists, for example one
            // built by the app through Picasso.with.
            Picasso.setSingletonInstance(picasso)
        } catch (e: IllegalStateException) {
            // Overwrites Picasso's private static field so the local downloader still takes
            // effect.
            Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, picasso)
        }
        localPicasso = true
    }

    /**
     * setup runs the activity through create, start, resume and becoming visible before it is
     * returned.
     */
    private fun <T : Activity> start(c: Class<T>, i: Intent): T = Robolectric.buildActivity(c, i).setup().get()

    /**
     * Pass loaded = false where the load is expected to fail and the progress bar may never hide.
     */
    private fun open(id: Int, loaded: Boolean = true) = start(ProductActivity::class.java, ProductActivity.newIntent(app, id, "t"))
            .also { if (loaded) TestSupport.waitUntil { !shown(it, R.id.loading_data_progress_bar) } }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    private fun cartItem(a: Activity) = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.shopping_cart)
    /**
     * price(250000) gives 250000 grouped in Persian digits, then a space and the currency word.
     */
    private fun price(v: Int) = nf.format(v) + " تومان"
    /**
     * Flips the connection status of the active network's info object, so the app's next
     * connectivity check sees it.
     */
    private fun setOnline(online: Boolean) = shadowOf((app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo)
            .setConnectionStatus(if (online) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)

    private fun cartOf(id: Int, qty: Int) {
        // Replaces the whole cart with one line, set only on this device; the server is not told.
        app.shoppingCart = ShoppingCart().apply { lineItems = mutableListOf(CartLineItem().apply { productId = id; quantity = qty }) }
    }

    /** Buy button → BuyBtnDialog → + [plus] times → buy. */
    private fun buy(a: ProductActivity, plus: Int = 1) {
        // The dialog's fragment is committed later, so the loop waits for it before its views are
        // touched.
        a.findViewById<View>(R.id.addToCartFrameLayout).performClick()
        TestSupport.waitUntil { a.supportFragmentManager.fragments.any { it is BuyBtnDialog } }
        // single() fails if a dialog from an earlier buy were still attached.
        val d = a.supportFragmentManager.fragments.filterIsInstance<BuyBtnDialog>().single().view!!
        // Each + adds one to the quantity the dialog opened at, which is the product's current
        // cart quantity.
        repeat(plus) { d.findViewById<View>(R.id.quickBuyIncBtn).performClick() }
        d.findViewById<View>(R.id.buyBtn).performClick()
    }

    private fun errorDialogAfter(previous: Any?): String {
        // Waits for a MaterialDialog other than previous, so a dialog still open from an earlier
        // step is not read again; null accepts any.
        TestSupport.waitUntil { ShadowDialog.getLatestDialog().let { it is MaterialDialog && it !== previous } }
        return (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString()
    }

    @Test
    fun productScreenShowsProductByItsRules() {
        val p = open(101)
        assertEquals("تی‌شرت نخی ساده", text(p, R.id.product_title))
        assertEquals(price(250000), text(p, R.id.product_price))
        // Three images give three pager pages and three dots.
        assertEquals(3, p.findViewById<ViewPager>(R.id.images_pager).adapter!!.count)
        assertEquals(3, p.findViewById<LinearLayout>(R.id.vDots).childCount)
        assertTrue(shown(p, R.id.vDots) && shown(p, R.id.productInfoContainer) && shown(p, R.id.btnMoreInfo))
        val tabs = p.findViewById<LinearLayout>(R.id.custom_tabs_container)
        val guide = tabs.getChildAt(0).findViewById<TextView>(R.id.content)
        // The size guide must hold exactly one link, and clicking it opens the page's address
        // joined to the base URL.
        val span = (guide.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        span.onClick(guide)
        assertEquals(base + "pages/size-guide", shadowOf(p).nextStartedActivity.data.toString())
        val address = tabs.getChildAt(1)
        assertEquals(View.VISIBLE, address.findViewById<View>(R.id.mapImage).visibility)
        val tels = address.findViewById<LinearLayout>(R.id.contentContainer)
        // Only the phone rows are kept, in layout order, from the address tab's content.
        val phone = (0 until tels.childCount).map { tels.getChildAt(it) }.filter { it.id == R.id.telRoot }
        assertEquals(listOf("02188776655", "09121234567"), phone.map { text(it, R.id.telTextView) })
        phone[1].performClick()
        // Tapping the second number starts a dial intent for it rather than calling directly.
        shadowOf(p).nextStartedActivity.let { assertEquals("${Intent.ACTION_DIAL} tel:09121234567", "${it.action} ${it.data}") }
        assertTrue(shown(p, R.id.ratingContainer))
        // 4.33 shows as 4, because the formatter keeps no fraction digits.
        assertEquals(nf.format(4.33), text(p, R.id.ratingText))
        val related = p.findViewById<RecyclerView>(R.id.related_products_recycler_view)
        // Related products load after the product itself, so the test waits for all 3.
        TestSupport.waitUntil { related.adapter!!.itemCount == 3 }

        val variable = open(102)
        // A variable product shows its lowest and highest price; only the upper one carries the
        // currency.
        assertEquals(nf.format(280000) + " - " + price(320000), text(variable, R.id.product_price))

        val sale = open(103)
        assertEquals(price(320000), text(sale, R.id.product_price))
        // 320000 against a regular 400000 is 80000 off, 80000 / 400000 = 20%.
        assertEquals(price(400000), text(sale, R.id.product_regular_price))
        assertTrue(sale.findViewById<TextView>(R.id.product_regular_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(nf.format(20) + "%", text(sale, R.id.discountCircleTextView))
        assertTrue(shown(sale, R.id.product_regular_price) && shown(sale, R.id.discountCircleTextView))

        val outOfStock = open(107)
        // Out of stock shows the notice and hides the buy button.
        assertTrue(shown(outOfStock, R.id.product_out_of_stock))
        assertFalse(shown(outOfStock, R.id.addToCartFrameLayout))

        val free = open(201)
        // A free product shows its 2 download links in place of the buy area.
        assertTrue(shown(free, R.id.downloadContainer))
        assertFalse(shown(free, R.id.buyContainer))
        assertEquals(2, free.findViewById<RecyclerView>(R.id.downloadLinksRecyclerView).adapter!!.itemCount)

        // a 40-day offer counts down its hours, past the 24.8 days that seconds × 1000 fit in an int
        val offer = open(104)
        assertTrue(shown(offer, R.id.specialOfferContainer))
        // 40 days is 960 hours and 39 days is 936, so the countdown's leading hours field must
        // hold the total hours, not hours within a day.
        assertTrue(text(offer, R.id.specialOfferCountDown).substringBefore(":").toInt() > 39 * 24)
        // With product_expiration_date switched on, the offer still shows on a fresh open.
        TestSupport.setShopOptions(app, """{"product_expiration_date":true}""")
        assertTrue(shown(open(104), R.id.specialOfferContainer))
    }

    @Test
    fun buyAddsToServerCartWithSnackbarAndBadge() {
        val p = open(110)
        buy(p)
        // The snackbar text is the app's own added-to-cart string.
        assertEquals(p.getString(R.string.product_added_to_cart), TestSupport.waitForSnackbar(p))
        assertEquals(1, app.shoppingCart.getProductQuantity(110))
        // One of product 110 at 210000 makes the cart total 210000.
        assertEquals(210000.0, app.shoppingCart.total, 0.0)
        val badge = cartItem(p).actionView.findViewById<TextView>(R.id.cartCountTextView)
        assertEquals(nf.format(1), badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)
        // The quantity must survive a restart, so the cart was saved as well as sent.
        assertEquals(1, TestSupport.restart(app).shoppingCart.getProductQuantity(110))

        // the dialog opens at the 1 in the cart: + twice makes the line 3, not 1 + 3
        buy(p, plus = 2)
        // The second buy answers asynchronously, so both the cart and the badge are awaited.
        TestSupport.waitUntil { app.shoppingCart.getProductQuantity(110) == 3 && badge.text.toString() == nf.format(3) }
    }

    @Test
    fun addedProductLeadsToCrossSellsOrCartBySettings() {
        val p = open(203)
        buy(p)
        // Under the default options, adding product 203 opens a dialog with one cross-sell product
        // and starts no other screen.
        TestSupport.waitUntil {
            (ShadowDialog.getLatestDialog() as? MaterialDialog)?.customView
                    ?.findViewById<RecyclerView>(R.id.cross_sell_products_recycler_view)?.adapter?.itemCount == 1
        }
        assertNull(shadowOf(p).nextStartedActivity)

        // Cross-sells off and redirect on: the next add must open the cart screen.
        TestSupport.setShopOptions(app, """{"easy_shopping_cart":false,"cart_redirect_after_add":true}""")
        buy(p)
        // peek leaves the intent queued, so nextStartedActivity below still reads it.
        TestSupport.waitUntil { shadowOf(p).peekNextStartedActivity() != null }
        assertEquals(CartActivity::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusedOrOfflineAddShowsErrorDialog() {
        // 2 of a stock of 3 in the cart: + to 3 is the line's new quantity, within the stock
        cartOf(108, 2)
        // Product 108 has a stock of 3, so 2 in the cart plus one + stays within it.
        val p = open(108)
        buy(p)
        TestSupport.waitUntil { app.shoppingCart.getProductQuantity(108) == 3 }

        // With an empty cart the dialog opens at 0, and buying 0 is refused with the server's
        // message.
        app.shoppingCart = ShoppingCart()
        buy(p, plus = 0)
        assertEquals("تعداد باید بیشتر از صفر باشد", errorDialogAfter(null))
        assertEquals(0, app.shoppingCart.getProductQuantity(108))

        // Kept so the offline error is only accepted once a newer dialog appears.
        val refusal = ShadowDialog.getLatestDialog()
        // Offline, the add fails before any request, with the no-network message.
        setOnline(false)
        buy(p)
        assertEquals("دسترسی به شبکه وجود نداره", errorDialogAfter(refusal))
    }

    @Test
    fun failedLoadShowsRetrySnackbarWhoseActionReloads() {
        // Product 999 is unknown to the server, so the load fails and shows the retry snackbar.
        val missing = open(999, loaded = false)
        assertEquals("خطا در اتصال", TestSupport.waitForSnackbar(missing))

        // opened with a featured image of its own, which the loaded product's images replace
        setOnline(false)
        // The extra image address is missing on the server, so the pager starts with that one
        // page.
        val p = start(ProductActivity::class.java, ProductActivity.newIntent(app, 101, "t", base + "missing.png"))
        assertEquals("خطا در اتصال", TestSupport.waitForSnackbar(p))
        val pager = p.findViewById<ViewPager>(R.id.images_pager)
        assertEquals(1, pager.childCount)
        setOnline(true)
        // The snackbar's action reloads the product once the network is back.
        p.window.decorView.findViewById<View>(R.id.snackbar_action).performClick()
        TestSupport.waitUntil { text(p, R.id.product_title) == "تی‌شرت نخی ساده" }
        assertEquals(price(250000), text(p, R.id.product_price))
        // All pager pages must hold a drawn image once the product's own images replace the first.
        TestSupport.waitUntil { (0 until pager.childCount).all { (pager.getChildAt(it) as ImageView).drawable != null } }
        // to the last image and back: one view a page
        pager.currentItem = 2
        pager.currentItem = 0
        // ViewPager keeps one page on each side by default, so back at page 0 only pages 0 and 1
        // remain; page 2 is destroyed.
        assertEquals(2, pager.childCount)
    }

    @Test
    fun favouriteTogglesAndSurvivesRestart() {
        val p = open(101)
        val fav = p.findViewById<ImageButton>(R.id.btnFavorite)
        fav.performClick()
        // The heart icon switches to the red one and the favourite is saved to storage.
        assertEquals(R.drawable.ic_favorite_red_24dp, shadowOf(fav.drawable).createdFromResId)
        assertTrue(app.productIsInFavorites(101))
        assertTrue(TestSupport.restart(app).productIsInFavorites(101))

        fav.performClick()
        assertEquals(R.drawable.ic_favorite_border_gray_24dp, shadowOf(fav.drawable).createdFromResId)
        assertFalse(app.productIsInFavorites(101))
        assertFalse(TestSupport.restart(app).productIsInFavorites(101))
    }

    @Test
    fun sideScreensOpenFromProductWithTheirContent() {
        val p = open(101)
        // The shadow queues started intents in order, and each nextStartedActivity takes the
        // oldest.
        val started = shadowOf(p)

        p.findViewById<View>(R.id.btnMoreInfo).performClick()
        val spec = start(ProductSpecificationsActivity::class.java, started.nextStartedActivity)
        val rows = spec.findViewById<LinearLayout>(R.id.specificationsContainer)
        // The specifications screen lists both rows in the product's order.
        assertEquals(listOf("جنس", "کشور سازنده"), (0 until rows.childCount).map { text(rows.getChildAt(it), R.id.specNameTextView) })
        assertEquals("نخ پنبه", text(rows.getChildAt(0), R.id.specValueTextView))

        p.findViewById<View>(R.id.btnReviews).performClick()
        val reviews = start(ProductReviewsActivity::class.java, started.nextStartedActivity)
        val list = reviews.findViewById<LinearLayout>(R.id.reviewsContainer)
        TestSupport.waitUntil { list.childCount == 3 }
        assertEquals("مریم", text(list.getChildAt(0), R.id.reviewerTextView))
        assertFalse(shown(reviews, R.id.noReviewsTextView))
        // Product 103 has no reviews, so the empty notice shows.
        val none = start(ProductReviewsActivity::class.java, ProductReviewsActivity.newIntent(app, 103, "t"))
        TestSupport.waitUntil { shown(none, R.id.noReviewsTextView) }

        val pager = p.findViewById<ViewPager>(R.id.images_pager)
        // Pager children need not be in page order, so each is tapped and the tap for image 1 is
        // picked by its extra.
        val taps = (0 until pager.childCount).map { pager.getChildAt(it).performClick(); started.nextStartedActivity }
        val tap = taps.single { it.getIntExtra("CURRENT_IMAGE_POSITION", -1) == 1 }
        val gallery = start(ProductImagesGalleryActivity::class.java, tap)
        // The gallery holds all 3 images and opens at the tapped one.
        gallery.findViewById<ViewPager>(R.id.galleryPager).let { assertEquals(listOf(3, 1), listOf(it.adapter!!.count, it.currentItem)) }

        p.findViewById<View>(R.id.playVideoBtn).performClick()
        val video = start(VideoPlayerActivity::class.java, started.nextStartedActivity)
        assertEquals(base + "videos/p101.mp4", shadowOf(video.findViewById<VideoView>(R.id.videoView)).videoURIString)

        p.findViewById<View>(R.id.btnShare).performClick()
        // The share text ends with the product's address on the base URL.
        started.nextStartedActivity.let { assertTrue(it.action == Intent.ACTION_SEND && it.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(base + "product/101")) }

        cartOf(101, 2)
        cartItem(p).actionView.performClick()
        val cart = start(CartActivity::class.java, started.nextStartedActivity)
        // 2 of product 101 at 250000 make the 500000 total.
        TestSupport.waitUntil { text(cart, R.id.cartTotalTextView) == cart.getString(R.string.cart_total_amount, price(500000)) }
        val lines = cart.findViewById<RecyclerView>(R.id.cartRecyclerView)
        // The list is laid out later, so the first row's holder is awaited before it is read.
        TestSupport.waitUntil { lines.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, lines.adapter!!.itemCount)
        assertEquals("تی‌شرت نخی ساده", text(lines.findViewHolderForAdapterPosition(0)!!.itemView, R.id.lineTitleTextView))
    }

    companion object {
        private var localPicasso = false
    }
}
