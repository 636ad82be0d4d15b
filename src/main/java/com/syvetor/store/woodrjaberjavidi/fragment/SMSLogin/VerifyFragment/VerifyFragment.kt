/*
 * Second SMS sign-in screen. newInstance stores the mobile number in the arguments, and the button
 * sends it with the typed code through VerifyViewModel. The observer on verifyOutcome turns
 * progress into the button's loading look and failure into a snackbar. Success becomes a stored
 * customer and a finished activity.
 */
package com.syvetor.store.woodrjaberjavidi.fragment.SMSLogin.VerifyFragment

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.syvetor.store.woodrjaberjavidi.AppContainer
import com.syvetor.store.woodrjaberjavidi.R
import com.syvetor.store.woodrjaberjavidi.utils.Saied.CustomSnackbar
import com.syvetor.store.woodrjaberjavidi.utils.Saied.Outcome
import com.saied.home.androidloadingexts.loadX

import org.koin.android.architecture.ext.viewModelByClass
import org.koin.dsl.context.emptyParameters

private const val MOBILE_ARG_PARAM = "MOBILE_ARG_PARAM"

/**
 * The second sign-in step: the code sent to the mobile number is checked by the server, then the
 * customer is stored and the sign-in screen closes.
 */
class VerifyFragment : Fragment() {

    val viewModel by viewModelByClass(false, VerifyViewModel::class, null, null, emptyParameters())

    /**
     * Read from the arguments on each access; the !! throws a NullPointerException if the fragment
     * was not made by newInstance.
     */
    private val mobile: String
        get() = arguments!!.getString(MOBILE_ARG_PARAM)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Registered before the view exists. LiveData delivers only while the fragment is started,
        // which is after onViewCreated, so the view!! lookups below find a view.
        viewModel.verifyOutcome.observe(this, Observer { outcome ->

            when (outcome) {

                is Outcome.Success -> {
                    (activity!!.application as AppContainer).setCustomer(outcome.data.data.customer)
                    // The customer is stored before finish, so it is in place before the sign-in
                    // screen closes.
                    activity!!.finish()
                }
                is Outcome.Progress -> {
                    view!!.findViewById<AppCompatButton>(R.id.verifyBtn).loadX(outcome.loading, true)
                }
                is Outcome.Failure -> {
                    // outcome.e carries the error the snackbar shows over the root layout.
                    CustomSnackbar.make(view!!.findViewById<RelativeLayout>(R.id.rootView), outcome.e).show()
                    // Clears the button's loading state and leaves no stale error to show again.
                    viewModel.verifyOutcome.value = Outcome.loading(false)
                }
            }
        })

        return inflater.inflate(R.layout.fragment_verify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.verifyMessageTextView).text = getString(R.string.verify_message, mobile)

        view.findViewById<AppCompatButton>(R.id.verifyBtn).setOnClickListener {
            // Read at tap time; an empty field is sent as an empty string.
            val code = view.findViewById<TextInputEditText>(R.id.codeInputET).text.toString()

            viewModel.submitVerifyRequest(mobile, code)
        }
    }

    companion object {
        /**
         * The number goes in the arguments Bundle, which Android keeps when it recreates the
         * fragment, unlike a constructor argument.
         */
        fun newInstance(mobile: String): VerifyFragment = VerifyFragment().apply {
            arguments = Bundle().apply {
                putString(MOBILE_ARG_PARAM, mobile)
            }
        }
    }
}
