/*
 * Holds which step SMSLoginFragment shows; MobileFragment sets Verify, with the number, after
 * login succeeds.
 */
package com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class SMSLoginViewModel : ViewModel(){

     val smsLoginStateLiveData = MutableLiveData<SMSLoginState>()

    sealed class SMSLoginState(){

        class Mobile() : SMSLoginState()
        class Verify(val mobileNum : String): SMSLoginState()


    }
}
