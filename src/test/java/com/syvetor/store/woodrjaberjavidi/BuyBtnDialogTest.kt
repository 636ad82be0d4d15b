/*
 * Follows each flow of the buy dialog, opened by the product screen's add-to-cart button, to the
 * line it adds to the app's cart. The cases are a variable product whose color and size spinners
 * narrow each other, a product with required and optional custom fields, quantity limits set by
 * step, stock and the amount already in the cart, and the simple-button option, which adds one
 * unit with no dialog. Helpers start the product screen, wait until its button has a click
 * listener and read dialog views by id.
 */
package com.syvetor.store.woodrjaberjavidi

import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.syvetor.store.woodrjaberjavidi.TestSupport.waitUntil
import com.syvetor.store.woodrjaberjavidi.activity.ProductActivity
import com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog.BuyBtnDialog
import com.syvetor.store.woodrjaberjavidi.model.CartLineItem
import com.syvetor.store.woodrjaberjavidi.model.Product
import com.syvetor.store.woodrjaberjavidi.model.ShoppingCart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class BuyBtnDialogTest {

    /**
     * A getter, so each use reads the current application; tests replace its shoppingCart through
     * it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AppContainer

    /** Starts the product screen and waits until the product has loaded its add-to-cart button. */
    private fun startProduct(productId: Int): ProductActivity {
        TestSupport.server
        val activity = Robolectric.buildActivity(ProductActivity::class.java,
            ProductActivity.newIntent(app, productId, "p$productId")).setup().get()
        // A click before a listener exists would do nothing, so every helper that clicks this
        // button relies on this wait.
        waitUntil { activity.findViewById<View>(R.id.addToCartFrameLayout).hasOnClickListeners() }
        return activity
    }

    /** Taps the product screen's add-to-cart button and returns the buy dialog it opens. */
    private fun openDialog(productId: Int): BuyBtnDialog {
        val activity = startProduct(productId)
        activity.findViewById<View>(R.id.addToCartFrameLayout).performClick()
        // Waiting for a BuyBtnDialog whose view is not null lets callers use the returned
        // fragment's view at once with view!!.
        waitUntil { activity.supportFragmentManager.fragments.any { it is BuyBtnDialog && it.view != null } }
        return activity.supportFragmentManager.fragments.first { it is BuyBtnDialog } as BuyBtnDialog
    }

    private fun View.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.qty() = findViewById<TextView>(R.id.quickBuyQtyText).text.toString()

    /**
     * Returns the label text and the seek bar's max so one assertion compares both; they differ
     * when the step is not 1, as with step 2, where max is 500 for a label of 1000.
     */
    private fun View.maxQty() = listOf(findViewById<TextView>(R.id.maxQtyTextView).text.toString(), findViewById<SeekBar>(R.id.seekBar).max.toString())

    private fun Spinner.items() = (adapter as ArrayAdapter<*>).let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    private fun buyAndWaitForCartLine(dialog: View): CartLineItem {
        dialog.findViewById<View>(R.id.buyBtn).performClick()
        // lineItems may be null, so the check compares with true; single() then fails if the buy
        // added more than one line.
        waitUntil { app.shoppingCart.lineItems?.isNotEmpty() == true }
        return app.shoppingCart.lineItems.single()
    }

    private fun Spinner.choose(position: Int) {
        setSelection(position)
        waitUntil { true }
    }

    @Test
    fun variableProductChoiceReachesCart() {
        val fragment = openDialog(102)
        val dialog = fragment.view!!
        val selects = dialog.findViewById<LinearLayout>(R.id.variationsSelectView)
        waitUntil { selects.childCount == 2 }
        // Each attribute row is found by a tag equal to its attribute key, the same keys that
        // later appear in the cart line's variation map.
        val color = selects.findViewWithTag<View>("attribute_pa_color").findViewById<Spinner>(R.id.spinner)
        val size = selects.findViewWithTag<View>("attribute_pa_size").findViewById<Spinner>(R.id.spinner)
        val selectBtn = dialog.findViewById<View>(R.id.selectVariationBtn)
        val price = dialog.findViewById<TextView>(R.id.priceTV)
        // green (L) is out of stock, so the server lists no variation for it; blue's size is "" (any)
        assertEquals(listOf(PLACEHOLDER, "قرمز", "آبی"), color.items())
        assertEquals(listOf(PLACEHOLDER, "S", "M"), size.items())
        assertFalse(selectBtn.isEnabled)

        color.choose(2) // blue: its only variation gives the size no value of its own
        // Picking a color narrows the size spinner to the sizes that variations of that color
        // give; blue's empty size adds no entry.
        assertEquals(listOf(PLACEHOLDER), size.items())
        color.choose(1) // red
        assertEquals(listOf(PLACEHOLDER, "S", "M"), size.items())
        assertFalse(selectBtn.isEnabled)
        assertFalse(dialog.visible(R.id.priceTV))

        size.choose(2) // M: blue's "any size" still fits it
        assertEquals(listOf(PLACEHOLDER, "قرمز", "آبی"), color.items())
        // The select button and the price appear only once every attribute has a real choice that
        // matches a variation.
        assertTrue(selectBtn.isEnabled)
        assertTrue(dialog.visible(R.id.priceTV))
        assertEquals("۳۲۰٬۰۰۰ تومان", price.text.toString())

        selectBtn.performClick()
        waitUntil { dialog.visible(R.id.qtySelectContainer) }
        assertFalse(dialog.visible(R.id.variationContainerView))
        // The quantity starts at 0 because the cart holds nothing for this product yet.
        assertEquals("0", dialog.qty())
        assertEquals(listOf("1000", "1000"), dialog.maxQty()) // red M has no limit of its own
        dialog.findViewById<View>(R.id.quickBuyIncBtn).performClick()
        assertEquals("1", dialog.qty())

        val line = buyAndWaitForCartLine(dialog)
        assertEquals(102, line.productId)
        assertEquals(1022, line.variationId)
        assertEquals(1, line.quantity)
        // Attribute values are stored URL-encoded, so the non-ASCII color is compared in its
        // URLEncoder form while the size is the plain slug m.
        assertEquals(mapOf("attribute_pa_color" to URLEncoder.encode("قرمز", "UTF-8"), "attribute_pa_size" to "m"), line.variation)
        assertFalse(fragment.isAdded)

        // red S keeps 4 in stock: the quantity step stops there
        val redS = openDialog(102).view!!
        waitUntil { redS.findViewById<LinearLayout>(R.id.variationsSelectView).childCount == 2 }
        redS.findViewWithTag<View>("attribute_pa_color").findViewById<Spinner>(R.id.spinner).choose(1)
        redS.findViewWithTag<View>("attribute_pa_size").findViewById<Spinner>(R.id.spinner).choose(1)
        redS.findViewById<View>(R.id.selectVariationBtn).performClick()
        waitUntil { redS.visible(R.id.qtySelectContainer) }
        assertEquals(listOf("4", "4"), redS.maxQty())
        // Five presses against a max of 4 show that the increment stops at the limit instead of
        // going past it.
        repeat(5) { redS.findViewById<View>(R.id.quickBuyIncBtn).performClick() }
        assertEquals("4", redS.qty())
    }

    @Test
    fun requiredCustomFieldIsCheckedAndValuesReachCart() {
        val dialog = openDialog(109).view!!
        waitUntil { dialog.visible(R.id.customFieldsContainer) }
        val fields = dialog.findViewById<LinearLayout>(R.id.customFieldsView)
        // Each custom field view is tagged with its field key, and these keys reappear in
        // line.customFields.
        val text = fields.findViewWithTag<TextInputLayout>("print_text")
        val note = fields.findViewWithTag<TextInputLayout>("order_note")
        assertEquals(2, fields.childCount)
        assertEquals("متن چاپ (الزامی)", text.hint.toString())
        assertEquals("توضیحات سفارش (اختیاری)", note.hint.toString())
        assertEquals(1, text.findViewById<TextInputEditText>(R.id.customFieldET).maxLines)
        assertEquals(3, note.findViewById<TextInputEditText>(R.id.customFieldET).minLines)

        val apply = dialog.findViewById<View>(R.id.customFieldsApplyBtn)
        note.findViewById<TextInputEditText>(R.id.customFieldET).setText("سایز بزرگ")
        apply.performClick()
        waitUntil { true }
        assertEquals("فیلد متن چاپ الزامی است.", text.error.toString())
        assertTrue(dialog.visible(R.id.customFieldsContainer))
        assertFalse(dialog.visible(R.id.qtySelectContainer))

        text.findViewById<TextInputEditText>(R.id.customFieldET).setText("سلام")
        apply.performClick()
        waitUntil { dialog.visible(R.id.qtySelectContainer) }
        assertFalse(dialog.visible(R.id.customFieldsContainer))
        // The quantity starts at 0 here too, so one press makes it 1 before buying.
        dialog.findViewById<View>(R.id.quickBuyIncBtn).performClick()
        val line = buyAndWaitForCartLine(dialog)
        assertEquals(109, line.productId)
        assertEquals(1, line.quantity)
        assertEquals(mapOf("print_text" to "سلام", "order_note" to "سایز بزرگ"), line.customFields)
    }

    @Test
    fun quantityMovesInStepsWithinLimits() {
        // step 2, no stock management: max 1000, the seek bar counts steps
        var dialog = openDialog(111).view!!
        waitUntil { dialog.visible(R.id.qtySelectContainer) }
        val seekBar = dialog.findViewById<SeekBar>(R.id.seekBar)
        val inc = dialog.findViewById<View>(R.id.quickBuyIncBtn)
        val dec = dialog.findViewById<View>(R.id.quickBuyDecBtn)
        assertEquals(500, seekBar.max)
        assertEquals("1000", dialog.findViewById<TextView>(R.id.maxQtyTextView).text.toString())
        inc.performClick(); inc.performClick()
        assertEquals("4", dialog.qty())
        assertEquals(2, seekBar.progress)
        // Calling the listener directly with progress 3 as a user change sets the quantity to 3 ×
        // 2 = 6.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 3, true)
        assertEquals("6", dialog.qty())
        dec.performClick(); dec.performClick(); dec.performClick()
        assertEquals("0", dialog.qty())
        // Three decrements from 6 reach 0; a fourth keeps it at 0 instead of going negative.
        dec.performClick()
        assertEquals("0", dialog.qty())

        // stock 3, starting from the 2 already in the cart
        app.shoppingCart = app.objectMapper.readValue("""{"line_items":[{"product_id":108,"quantity":2}]}""",
            ShoppingCart::class.java)
        dialog = openDialog(108).view!!
        waitUntil { dialog.visible(R.id.qtySelectContainer) }
        assertEquals("2", dialog.qty())
        // The step here is 1, so the seek bar max equals the stock of 3 and the progress equals
        // the starting quantity of 2.
        assertEquals(3, dialog.findViewById<SeekBar>(R.id.seekBar).max)
        assertEquals(2, dialog.findViewById<SeekBar>(R.id.seekBar).progress)
        dialog.findViewById<View>(R.id.quickBuyIncBtn).performClick()
        dialog.findViewById<View>(R.id.quickBuyIncBtn).performClick()
        assertEquals("3", dialog.qty())

        // the host's own call opens the same dialog
        val host = startProduct(111)
        // mProduct is private, so it is read by reflection to pass the loaded product to
        // showProductDetailDialog; renaming the field breaks this line.
        host.showProductDetailDialog(ProductActivity::class.java.getDeclaredField("mProduct").apply { isAccessible = true }.get(host) as Product)
        waitUntil { host.supportFragmentManager.fragments.any { it is BuyBtnDialog && it.view?.visible(R.id.qtySelectContainer) == true } }
    }

    @Test
    fun otherButtonTypeAddsOneUnitAtOnce() {
        // With simple_button set, the add-to-cart click adds one unit at once and no BuyBtnDialog
        // is ever added.
        TestSupport.setShopOptions(app, """{"cart_button_type":"simple_button"}""")
        val activity = startProduct(110)
        activity.findViewById<View>(R.id.addToCartFrameLayout).performClick()
        waitUntil { app.shoppingCart.lineItems?.isNotEmpty() == true }
        val line = app.shoppingCart.lineItems.single()
        assertEquals(110, line.productId)
        assertEquals(1, line.quantity)
        assertTrue(activity.supportFragmentManager.fragments.none { it is BuyBtnDialog })
    }

    /**
     * The first entry of every attribute spinner before a value is chosen.
     */
    private companion object {
        const val PLACEHOLDER = "انتخاب کنید"
    }
}
