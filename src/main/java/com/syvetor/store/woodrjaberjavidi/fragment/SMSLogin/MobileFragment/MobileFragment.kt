/*
 * Collects a mobile number and sends it for login, then reacts to the result. onCreateView
 * registers an observer on loginOutcome, and onViewCreated wires the submit button to
 * submitLoginRequest. Progress, success and failure from that call all come back through the one
 * observer. On success it sets the parent view model's state to Verify, which hands control to
 * SMSLoginFragment.
 */
package com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.MobileFragment

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.apiModels.LoginRes
import com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.SMSLoginViewModel
import com.syvetor.store.woodrjaberjavidi.utils.Saied.CustomSnackbar
import com.syvetor.store.woodrjaberjavidi.utils.Saied.Outcome
import com.saied.home.androidloadingexts.loadX

import org.koin.android.architecture.ext.viewModelByClass
import org.koin.dsl.context.emptyParameters

class MobileFragment : Fragment() {

    /**
     * false gives this fragment its own MobileViewModel, unlike the parent view model below.
     */
    val viewModel by viewModelByClass(false, MobileViewModel::class, null, null, emptyParameters())
    // Shared with the parent SMSLoginFragment to switch between the mobile and verify steps
    val parentViewModel by viewModelByClass(true, SMSLoginViewModel::class, null, null, emptyParameters())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        viewModel.loginOutcome.observe(this, Observer {outcome->

            when(outcome){

                is Outcome.Success ->{
                    // The number is taken from the response body rather than the text field, and
                    // Verify makes the parent swap in VerifyFragment.
                    parentViewModel.smsLoginStateLiveData.value = SMSLoginViewModel.SMSLoginState.Verify(outcome.data.data.mobile)
                }
                is Outcome.Progress->{
                    // view!! assumes progress arrives while the view exists; submits only start
                    // from the button set up in onViewCreated.
                    val submitBtn  =  view!!.findViewById<AppCompatButton>(R.id.submitBtn)
                    submitBtn.loadX(outcome.loading, true)
                }

                is Outcome.Failure->{

                   CustomSnackbar.make(view!!.findViewById<RelativeLayout>(R.id.rootView), outcome.e).show()
                   // Replacing the stored Failure means an observer attached later gets this
                   // loading value instead of repeating the error.
                   viewModel.loginOutcome.value = Outcome.loading(false)
                }
            }
        })

        return inflater.inflate(R.layout.fragment_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        view.findViewById<AppCompatButton>(R.id.submitBtn).setOnClickListener{
            val mobileNum = view.findViewById<TextInputEditText>(R.id.mobileInptET).text.toString()

            viewModel.submitLoginRequest(mobileNum)
        }



    }
}
