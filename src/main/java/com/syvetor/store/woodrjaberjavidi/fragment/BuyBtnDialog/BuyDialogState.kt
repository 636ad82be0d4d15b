/*
 * Steps of the buy dialog as a sealed hierarchy, so a when over a state can cover each case.
 */
package com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog

import com.syvetor.store.woodrjaberjavidi.apiModels.VariationsResponse
import com.syvetor.store.woodrjaberjavidi.model.ProductCustomField

sealed class BuyDialogState {

    /** The attribute choices so far, keyed by attribute slug, and the slug changed last. */
    class SelectionState(val selection: Map<String, String>, val lastSelectionSlug: String) : BuyDialogState()

    /**
     * selection and variation default to empty and null, so the state can be built from custom
     * fields alone.
     */
    class CustomFieldsState(
        val customFields: List<ProductCustomField>,
        val selection: Map<String, String> = emptyMap(),
        val variation: VariationsResponse.Data.Variation? = null
    ) : BuyDialogState()

    /**
     * A data class, so states with equal values are equal, and copy can change qty alone.
     */
    data class QtySelectState(
        val qty: Int,
        val variation: VariationsResponse.Data.Variation? = null,
        val selection: Map<String, String>? = null,
        val customFieldValues: Map<String, String>? = null
    ) : BuyDialogState()
}
