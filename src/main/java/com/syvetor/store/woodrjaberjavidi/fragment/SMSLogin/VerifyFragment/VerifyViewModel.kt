package com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.VerifyFragment

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.syvetor.store.woodrjaberjavidi.api.SMSLoginAPI
import com.syvetor.store.woodrjaberjavidi.apiModels.VerifyReq
import com.syvetor.store.woodrjaberjavidi.apiModels.VerifyRes
import com.syvetor.store.woodrjaberjavidi.utils.Saied.Outcome

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.adapter.rxjava2.Result

open class VerifyViewModel(private val smsLoginAPI: SMSLoginAPI) : ViewModel() {

    private var request: Disposable? = null

    val verifyOutcome = MutableLiveData<Outcome<VerifyRes>>()

    fun submitVerifyRequest(mobile: String, code: String) {

        // Set before the request starts, so the button shows loading at once.
        verifyOutcome.value = Outcome.loading(true)

        // Runs on the io scheduler and delivers on the main thread; a Result wraps network errors
        // too, so a wrong code or a failure arrives here as a Failure.
        request = smsLoginAPI.verify(VerifyReq(mobile, code))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { result: Result<VerifyRes> ->

                    verifyOutcome.value = Outcome.fromResult(result)
                }
    }

    override fun onCleared() {
        request?.dispose()
    }
}
