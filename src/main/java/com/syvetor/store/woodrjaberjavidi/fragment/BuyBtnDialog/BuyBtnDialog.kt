/*
 * Lets the user pick a product's variation, fill its custom text fields and choose a quantity,
 * then adds the result to the cart as a CartLineItem through the host BaseCartActivity. The flow
 * is driven by stateLiveData in BuyBtnDialogViewModel, moving from SelectionState to
 * CustomFieldsState to QtySelectState, and each state is rendered by one observer branch that
 * shows one of three containers and hides the others. Variable products first load their
 * variations through variationsOutcome, while other products start at CustomFieldsState or
 * QtySelectState. User input from spinners, buttons and the seek bar is written back into
 * stateLiveData and redrawn by that observer rather than changing views directly.
 */
package com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatSeekBar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.syvetor.store.woodrjaberjavidi.AppContainer
import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.activity.BaseCartActivity
import com.syvetor.store.woodrjaberjavidi.apiModels.VariationsResponse
import com.syvetor.store.woodrjaberjavidi.model.CartLineItem
import com.syvetor.store.woodrjaberjavidi.model.Product
import com.syvetor.store.woodrjaberjavidi.model.ProductCustomField
import com.syvetor.store.woodrjaberjavidi.utils.Saied.Outcome
import com.syvetor.store.woodrjaberjavidi.widgets.StyledTextView

import java.text.NumberFormat
import java.util.Locale

import org.koin.android.architecture.ext.viewModel

/**
 * Reads its Product from arguments set by newInstance, so it must be created through that factory.
 * The lazy properties can only be touched once the fragment has arguments and is attached to an
 * activity.
 */
class BuyBtnDialog : DialogFragment() {


    /**
     * Obtained through Koin's viewModel delegate. Its LiveData holds the current state, which an
     * observer receives again when it is attached.
     */
    val viewModel: BuyBtnDialogViewModel by viewModel()
    val product by lazy {
        arguments!!.getSerializable(PRODUCT_ARG) as Product
    }
    val appContainer by lazy {
        activity!!.application as AppContainer
    }

    /**
     * Formats whole numbers in the app's default language, falling back to "fa". It is used for
     * the variation price.
     */
    val numberFormat by lazy {
        NumberFormat.getNumberInstance(Locale(appContainer.defaultLang ?: "fa")).apply {
            maximumFractionDigits = 0
        }
    }

    /**
     * Recomputed on every read from the shopping cart, so it reflects the quantity of this product
     * id already in the cart.
     */
    val initQty: Int
        get() {
            return appContainer.shoppingCart.getProductQuantity(product.id)
        }
    /**
     * The quantity unit for the seek bar and the +/- buttons. Seek bar positions count steps, not
     * items.
     */
    val stepQty: Int by lazy {
        product.stepCount
    }
    /**
     * Computed from the variation field, which is set only when QtySelectState is rendered. It
     * reflects the chosen variation only from that point on.
     */
    val maxQty: Int
        get() {
            return calculateMaxQty(product, variation)
        }
    var variation: VariationsResponse.Data.Variation? = null

    companion object {
        fun newInstance(product: Product): BuyBtnDialog {
            val f = BuyBtnDialog()

            val args = Bundle()
            args.putSerializable(PRODUCT_ARG, product)
            f.arguments = args

            return f
        }

        private const val PRODUCT_ARG = "PRODUCT_ARG"
    }

    /**
     * Assigned only when the variations request succeeds. The SelectionState branch checks
     * isInitialized before using them.
     */
    lateinit var variationsAll: List<VariationsResponse.Data.Variation>
    lateinit var attributesAll: List<VariationsResponse.Data.Attribute>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_select_product_qty, container, false)
    }

    /**
     * Widens the dialog window to the full screen width on each resume by writing back a modified
     * copy of the window attributes.
     */
    override fun onResume() {
        super.onResume()
        val params = dialog.window.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window.attributes = params
    }

    /**
     * Removes the title bar. requestFeature must be called before the dialog's content is set,
     * which is why it happens here rather than in onViewCreated.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With maxQty 12 and stepQty 3 the bar has 4 positions, and an initial quantity of 6 sits
        // at position 2.
        requireView().findViewById<AppCompatSeekBar>(R.id.seekBar).max = maxQty / stepQty
        requireView().findViewById<AppCompatSeekBar>(R.id.seekBar).progress = initQty / stepQty
        initQtySelect(requireView().findViewById(R.id.qtySelectContainer))
        // Drives the loading indicator. On success it stores the variation lists, builds one
        // spinner per attribute and starts SelectionState with nothing chosen.
        viewModel.variationsOutcome.observe(this, Observer {
            when (it) {
                is Outcome.Progress -> {
                    if (it.loading)
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                            View.VISIBLE
                    else
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                            View.GONE
                }
                is Outcome.Failure -> {
                    Toast.makeText(context, it.e, Toast.LENGTH_SHORT).show()
                }
                is Outcome.Success -> {
                    // Posts a Progress value with loading false so the indicator hides before the
                    // spinners are filled.
                    viewModel.variationsOutcome.value = Outcome.loading(false)
                    variationsAll = it.data.data.variations!!
                    attributesAll = it.data.data.attributes!!
                    initSpinners(attributesAll)
                    // An empty lastSelectionSlug excludes no attribute from the refill below, so
                    // every spinner gets its options.
                    viewModel.stateLiveData.value = BuyDialogState.SelectionState(emptyMap(), "")
                }
            }
        })
        viewModel.stateLiveData.observe(this, Observer { newState ->
            when (newState) {
                is BuyDialogState.SelectionState -> {

                    requireView().findViewById<LinearLayout>(R.id.variationContainerView).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.customFieldsContainer).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.qtySelectContainer).visibility =
                        View.GONE

                    // The containers are already switched at this point, but without variation
                    // data there is nothing to fill, so the branch stops here.
                    if (!::variationsAll.isInitialized || !::attributesAll.isInitialized) {
                        return@Observer
                    }


                    // all() is true on an empty map, so the size check keeps the button disabled
                    // until every attribute has been chosen.
                    if (newState.selection.all { it.value.isNotEmpty() } && newState.selection.size == attributesAll.size) {
                        //all attributes are selected
                        val selectedVariation = VariationsSelectionManager.filterVariations(
                            variationsAll,
                            newState.selection
                        )[0]
                        // The button is enabled only once every attribute is chosen. Its listener
                        // captures this selection and the first variation filterVariations returns
                        // for it, and moves on to CustomFieldsState when pressed.
                        requireView().findViewById<AppCompatButton>(R.id.selectVariationBtn).isEnabled =
                            true
                        // Shows that variation's price with no fraction digits, followed by
                        // appContainer.currencyString.
                        requireView().findViewById<TextView>(R.id.priceTV).text =
                                numberFormat.format(selectedVariation.price.toInt()) + " ${appContainer.currencyString}"
                        requireView().findViewById<TextView>(R.id.priceTV).visibility =
                            View.VISIBLE
                        requireView().findViewById<AppCompatButton>(R.id.selectVariationBtn)
                            .setOnClickListener {
                                viewModel.stateLiveData.value = BuyDialogState.CustomFieldsState(product.customFields,
                                    newState.selection, selectedVariation)

                            }
                    } else {
                        requireView().findViewById<AppCompatButton>(R.id.selectVariationBtn).isEnabled =
                            false
                        requireView().findViewById<TextView>(R.id.priceTV).visibility =
                                View.GONE
                    }

                    // Refills every spinner except the one the user just changed, whose adapter
                    // and listener stay as they are. For each of the others, options come from
                    // getRelevantOptions applied to filterVariations on the selection with this
                    // attribute's own entry removed, so an attribute's current choice does not
                    // narrow its own list.
                    attributesAll.filterNot {
                        it.slug == newState.lastSelectionSlug
                    }
                        .forEach { attribute ->
                            val view =
                                requireView().findViewById<LinearLayout>(R.id.variationsSelectView)
                                    .findViewWithTag<View>(attribute.slug)

                            val relevantOptions =
                                VariationsSelectionManager.getRelevantOptions(
                                    VariationsSelectionManager.filterVariations(
                                        variationsAll,
                                        newState.selection.minus(attribute.slug)
                                    ), attribute.slug
                                )

                            // A new listener is installed on each render so it captures this
                            // state's selection. A pick copies that selection, sets this attribute
                            // and emits a SelectionState naming it as the last one changed.
                            view.findViewById<Spinner>(R.id.spinner)
                                .onItemSelectedListener =
                                        object : AdapterView.OnItemSelectedListener {
                                    override fun onNothingSelected(parent: AdapterView<*>?) {
                                        return
                                    }

                                    override fun onItemSelected(
                                        parent: AdapterView<*>?,
                                        view: View?,
                                        position: Int,
                                        id: Long
                                    ) {
                                        // position indexes relevantOptions in iteration order,
                                        // which matches the order in which the adapter is filled
                                        // below.
                                        val selectedOption =
                                            relevantOptions.toList()[position]
                                        val newSelection =
                                            newState.selection.toMutableMap()
                                        newSelection[attribute.slug] = selectedOption
                                        viewModel.stateLiveData.value = BuyDialogState.SelectionState(
                                            newSelection,
                                            attribute.slug
                                        )
                                    }


                                }

                            // This is the empty ArrayAdapter created in initSpinners; clear and
                            // addAll replace its items in place.
                            val adapter =
                                view.findViewById<Spinner>(R.id.spinner).adapter as ArrayAdapter<String>
                            adapter.clear()
                            adapter.addAll(relevantOptions.toList().map {
                                // An empty option slug is shown with a fixed label, and any other
                                // slug is shown by the name of the matching attribute option.
                                if (it.isNotEmpty())
                                    attribute.options.find { option -> option.slug == it }!!.name
                                else
                                    "انتخاب کنید"
                            })
                            // Moves the spinner to this attribute's chosen option without
                            // animation.
                            view.findViewById<Spinner>(R.id.spinner).setSelection(
                                relevantOptions.indexOf(newState.selection[attribute.slug]),
                                false
                            )

                        }
                }
                is BuyDialogState.CustomFieldsState -> {
                    // With no custom fields this step is skipped by emitting QtySelectState at
                    // once, starting from product.qtyInCart and carrying the variation along.
                    if (product.customFields == null || product.customFields.isEmpty()) {
                        viewModel.stateLiveData.value = BuyDialogState.QtySelectState(product.qtyInCart, newState.variation)
                        return@Observer
                    }
                    requireView().findViewById<LinearLayout>(R.id.variationContainerView).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.customFieldsContainer).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.qtySelectContainer).visibility =
                        View.GONE
                    initCustomFields(product.customFields, newState.variation)
                }
                is BuyDialogState.QtySelectState -> {
                    // Stored before maxQty is read below, since maxQty is computed from this
                    // field.
                    variation = newState.variation
                    // Only the "keyboard" cart button type shows the quantity picker. Any other
                    // type adds one item straight away and closes the dialog.
                    if (appContainer.shopOptions.cartButtonType == "keyboard") {
                        requireView().findViewById<LinearLayout>(R.id.variationContainerView).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(R.id.customFieldsContainer).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(R.id.qtySelectContainer).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.quickBuyQtyText).text =
                                newState.qty.toString()
                        requireView().findViewById<StyledTextView>(R.id.maxQtyTextView).text = maxQty.toString()
                        requireView().findViewById<AppCompatSeekBar>(R.id.seekBar).max = maxQty / stepQty
                        requireView().findViewById<AppCompatSeekBar>(R.id.seekBar).progress =
                                newState.qty / stepQty
                    } else {
                        submitBuy(
                            1,
                            newState.variation?.variationId,
                            newState.variation?.attributes?.map {
                                decodeUTF8(
                                    it.key
                                ) to it.value
                            }?.toMap(),
                            newState.customFieldValues
                        )
                    }
                }
            }
        })
        // Starts the flow. Variable products wait for their variations. Other products go to the
        // custom fields step when they have any, or else straight to quantity selection starting
        // at the cart's current quantity.
        if (product.type == "variable") {
            viewModel.getVariations(product.id)
        } else {
            if (product.customFields != null && product.customFields.isNotEmpty()){
                viewModel.stateLiveData.value = BuyDialogState.CustomFieldsState(product.customFields)
            }else
                viewModel.stateLiveData.value = BuyDialogState.QtySelectState(initQty)
        }
    }


    /**
     * Builds one input per custom field of type text or textarea, tagged with the field name, and
     * wires the apply button; fields of other types are neither shown nor submitted. It expects
     * stateLiveData to hold a CustomFieldsState when called, and passes that state's selection on
     * to QtySelectState.
     */
    private fun initCustomFields(customFields: List<ProductCustomField>, variation: VariationsResponse.Data.Variation?) {
        val currentState = viewModel.stateLiveData.value as BuyDialogState.CustomFieldsState
        customFields.filter { listOf("text", "textarea").contains(it.type) }.forEach {
            val fieldView = LayoutInflater.from(context).inflate(R.layout.layout_product_custom_fields_text, requireView().findViewById<LinearLayout>(R.id.customFieldsView), false)
            when(it.type){
                "text" -> fieldView.findViewById<TextInputEditText>(R.id.customFieldET).maxLines =1
                "textarea" -> fieldView.findViewById<TextInputEditText>(R.id.customFieldET).minLines =3
            }

            // The hint gets a suffix marking the field as required or optional.
            fieldView.findViewById<TextInputLayout>(R.id.customFieldTIL).hint = it.label + if (it.required) " (الزامی)" else " (اختیاری)"
            // The tag lets the apply listener find this field again by name.
            fieldView.tag = it.name
            requireView().findViewById<LinearLayout>(R.id.customFieldsView).addView(fieldView)
        }

        // Reads each field back by its tag. The first empty required field stops the collection
        // and shows its message on that field, leaving the state unchanged. When all fields pass,
        // the name-to-text map moves on to QtySelectState with product.qtyInCart as the starting
        // quantity.
        requireView().findViewById<AppCompatButton>(R.id.customFieldsApplyBtn).setOnClickListener{
            try{
                val fields = customFields.filter { listOf("text", "textarea").contains(it.type) }.map {
                    val fieldView = requireView().findViewById<LinearLayout>(R.id.customFieldsView).findViewWithTag<View>(it.name)
                    val editText = fieldView.findViewById<TextInputEditText>(R.id.customFieldET)
                    val value = editText.text.toString()
                    if (it.required && value.isEmpty()){
                        throw FieldException(fieldView, "فیلد ${it.label} الزامی است.")
                    }
                    it.name to value
                }
                viewModel.stateLiveData.value = BuyDialogState.QtySelectState(product.qtyInCart, variation, currentState.selection, fields.toMap())
            }catch (e: FieldException){
                (e.view as TextInputLayout).error = e.msg
            }


        }

    }
    /**
     * Carries the offending field view and its message out of the map lambda to the catch in the
     * apply listener.
     */
    class FieldException(val view: View, val msg: String): Throwable(msg)
    /**
     * A set variation decides the limit, and an empty maxQty string gives 1000. Without a
     * variation, stock quantity applies when the product manages stock, and 1000 applies
     * otherwise. For example, a variation with maxQty "5" gives 5 even if the product stock is 20.
     */
    private fun calculateMaxQty(
        product: Product,
        variation: VariationsResponse.Data.Variation?
    ): Int {
        return when {
            variation != null -> {
                if (variation.maxQty.isEmpty())
                    1000
                else
                    variation.maxQty.toInt()
            }
            product.isManagingStock -> {

                product.stockQuantity.toInt()
            }
            else -> 1000
        }
    }

    /**
     * Adds one titled spinner row per attribute, tagged with its slug so the SelectionState branch
     * can find it. Each row starts with an empty adapter that is filled later.
     */
    private fun initSpinners(attributes: List<VariationsResponse.Data.Attribute>) {
        attributes.forEach {
            val view = LayoutInflater.from(context).inflate(
                R.layout.variation_select_attribute_spinner,
                requireView().findViewById<LinearLayout>(R.id.variationsSelectView),
                false
            )
            view.tag = it.slug
            view.findViewById<StyledTextView>(R.id.title).text = it.name
            requireView().findViewById<LinearLayout>(R.id.variationsSelectView).addView(view)
            view.findViewById<Spinner>(R.id.spinner).adapter =
                    ArrayAdapter<String>(
                        view.context,
                        R.layout.support_simple_spinner_dropdown_item,
                        arrayListOf()
                    )
        }
    }

    /**
     * Sets the picker's starting values and listeners once; later QtySelectState renders only
     * update the texts and the seek bar. Every listener casts the current state to QtySelectState,
     * so the picker is meant to be used only in that state.
     */
    private fun initQtySelect(qtySelectView: View) {
        qtySelectView.findViewById<TextView>(R.id.quickBuyQtyText).text = initQty.toString()
        requireView().findViewById<StyledTextView>(R.id.maxQtyTextView).text = maxQty.toString()
        requireView().findViewById<AppCompatSeekBar>(R.id.seekBar).progress = initQty / stepQty
        requireView().findViewById<AppCompatSeekBar>(R.id.seekBar).max = maxQty / stepQty
        requireView().findViewById<AppCompatSeekBar>(R.id.seekBar).jumpDrawablesToCurrentState()
        requireView().findViewById<AppCompatSeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags update the state. The observer's own progress writes arrive with
                // fromUser false, which keeps them from looping back. A drag to position 4 with
                // stepQty 3 sets qty to 12.
                if (fromUser)
                    viewModel.stateLiveData.value = (viewModel.stateLiveData.value as  BuyDialogState.QtySelectState).copy(qty = progress * stepQty)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        // Steps down by stepCount but never below zero: from 2 with a step of 3, the press is
        // ignored.
        qtySelectView.findViewById<AppCompatImageButton>(R.id.quickBuyDecBtn).setOnClickListener {
            val qtyState =  viewModel.stateLiveData.value as  BuyDialogState.QtySelectState
            val quantityValue = qtyState.qty - product.stepCount
            if (quantityValue >= 0){
                viewModel.stateLiveData.value = qtyState.copy(qty = quantityValue)
            }
        }

        // Steps up only while the result stays within maxQty: with qty 10, step 3 and maxQty 12,
        // the result 13 is rejected.
        qtySelectView.findViewById<AppCompatImageButton>(R.id.quickBuyIncBtn).setOnClickListener {
            val qtyState = viewModel.stateLiveData.value as  BuyDialogState.QtySelectState
            val quantityValue =  qtyState.qty + product.stepCount
            if (quantityValue <= maxQty){
                viewModel.stateLiveData.value = qtyState.copy(qty = quantityValue)
            }
        }



        // Attribute names and values are sent with the line item only when the variation has a
        // positive id; otherwise null is sent.
        requireView().findViewById<AppCompatButton>(R.id.buyBtn).setOnClickListener {
            val qtyState = viewModel.stateLiveData.value as BuyDialogState.QtySelectState
            submitBuy(qtyState.qty,
                qtyState.variation?.variationId, if (qtyState.variation?.variationId != null && qtyState.variation.variationId > 0) qtyState.variation.attributes.map { decodeUTF8(it.key) to it.value }.toMap() else null, qtyState.customFieldValues)
        }
    }

    /**
     * Packs the choice into a new CartLineItem, hands it to the host activity, which must be a
     * BaseCartActivity, and closes the dialog.
     */
    private fun submitBuy(qty:Int, variationId:Int?, variationSelection: Map<String, String>?, customFields: Map<String, String>?) {
        val lineItem = CartLineItem()
        lineItem.productId = product.id
        lineItem.quantity = qty
        lineItem.variation = variationSelection
        lineItem.customFields = customFields
        lineItem.variationId = variationId
        (activity as BaseCartActivity).submitAddProductToCart(lineItem)
        dismiss()
    }


}
