/*
 * Fetches a product's variations on the io scheduler and publishes first the loading state, then
 * the result, on the main thread through variationsOutcome; stateLiveData holds the dialog's step.
 */
package com.syvetor.store.woodrjaberjavidi.fragment.BuyBtnDialog

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.syvetor.store.woodrjaberjavidi.api.ProductApi
import com.syvetor.store.woodrjaberjavidi.apiModels.VariationsResponse
import com.syvetor.store.woodrjaberjavidi.utils.Saied.Outcome
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BuyBtnDialogViewModel(private val productApi: ProductApi) : ViewModel() {

    val variationsOutcome = MutableLiveData<Outcome<VariationsResponse>>()

    /** The step the dialog shows: variation choice, custom fields or quantity. */
    val stateLiveData = MutableLiveData<BuyDialogState>()

    fun getVariations(productId: Int) {
        // Set synchronously before the call, so observers see loading before any answer;
        // fromResult then replaces it with the answer.
        variationsOutcome.value = Outcome.loading(true)
        productApi.getVariations(productId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { variationsOutcome.value = Outcome.fromResult(it) }
    }
}
