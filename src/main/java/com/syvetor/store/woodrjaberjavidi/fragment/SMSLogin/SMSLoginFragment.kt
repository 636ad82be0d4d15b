/*
 * Hosts the two SMS login steps in fragContainer and swaps them when the shared SMSLoginViewModel
 * state changes. It starts with MobileFragment. A Verify state, set by MobileFragment after a
 * successful login, replaces that with VerifyFragment for the number. A Mobile state brings number
 * entry back.
 */
package com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.MobileFragment.MobileFragment
import com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.VerifyFragment.VerifyFragment

import org.koin.android.architecture.ext.viewModelByClass
import org.koin.dsl.context.emptyParameters

class SMSLoginFragment() : Fragment() {

    /**
     * MobileFragment also passes true, which is how both reach the same instance.
     */
    val viewModel by viewModelByClass(true, SMSLoginViewModel::class, null, null, emptyParameters())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewModel.smsLoginStateLiveData.observe(this, Observer { state ->
            when(state){
                is SMSLoginViewModel.SMSLoginState.Mobile ->{

                    childFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left)
                            .replace(R.id.fragContainer, MobileFragment()).commit()
                }
                is SMSLoginViewModel.SMSLoginState.Verify ->{
                    childFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_left,R.anim.exit_to_right)
                            .replace(R.id.fragContainer,VerifyFragment.newInstance(state.mobileNum)).commit()
                }
            }
        })


        return inflater.inflate(R.layout.fragment_smslogin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // LiveData dispatches only once the fragment is started, so this commit comes before any
        // stored state is applied. Without it, the container stays empty until a state is set.
        childFragmentManager.beginTransaction().replace(R.id.fragContainer, MobileFragment()).commit()
    }
}
