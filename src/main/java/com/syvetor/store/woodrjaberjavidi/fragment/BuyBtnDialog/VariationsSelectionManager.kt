package com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog

import android.support.v4.app.Fragment
import android.view.View
import com.syvetor.store.woodrjaberjavidi.apiModels.VariationsResponse
import java.net.URLDecoder

object VariationsSelectionManager {

    /**
     * The variations that fit every non-empty choice; a variation's empty value for an attribute
     * fits any choice.
     */
    fun filterVariations(
        variations: List<VariationsResponse.Data.Variation>,
        selection: Map<String, String>
    ): List<VariationsResponse.Data.Variation> = variations.filter { variation ->
        selection.all { (slug, value) ->
            value.isEmpty() || variation.attributes[slug].isNullOrEmpty() || variation.attributes[slug] == value
        }
    }

    /**
     * The options to offer for [slug]: "" first, for the placeholder, then each value that the
     * variations give it, in order.
     */
    fun getRelevantOptions(variations: List<VariationsResponse.Data.Variation>, slug: String): Set<String> {
        val options = linkedSetOf("")
        variations.mapNotNullTo(options) { it.attributes[slug] }
        return options
    }
}

fun decodeUTF8(text: String): String = URLDecoder.decode(text, "UTF-8")

/** Support-fragment 28 has no requireView(). */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
