/*
 * Runs the login call on the io scheduler and publishes loading, then the converted result,
 * through loginOutcome. Retrofit's Result wraps both responses and network errors, so a single
 * subscribe callback sees every outcome.
 */
package com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.MobileFragment

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.syvetor.store.woodrjaberjavidi.api.SMSLoginAPI
import com.syvetor.store.woodrjaberjavidi.apiModels.LoginReq
import com.syvetor.store.woodrjaberjavidi.apiModels.LoginRes
import com.syvetor.store.woodrjaberjavidi.utils.Saied.Outcome

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.adapter.rxjava2.Result

open class MobileViewModel(private val smsLoginAPI: SMSLoginAPI) : ViewModel(){

    private var request: Disposable? = null

    val loginOutcome = MutableLiveData<Outcome<LoginRes>>()

    fun submitLoginRequest(mobileNum : String){


        // Set synchronously so the button shows progress before the call starts.
        loginOutcome.value = Outcome.loading(true)

        request = smsLoginAPI.login(LoginReq(mobileNum))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe{result: Result<LoginRes> ->

                    loginOutcome.value = Outcome.fromResult(result)
                }

    }

    override fun onCleared() {
        // Disposing stops the callback writing to loginOutcome after the view model is cleared.
        request?.dispose()
    }
}
