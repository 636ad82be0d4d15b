// Stand-in for Koin 0.9's view-model extensions (koin-android-architecture; no registry serves it):
// view models come from android.arch's ViewModelProviders, made by the factory the app sets.
package org.koin.android.architecture.ext

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import org.koin.dsl.context.ParameterProvider
import org.koin.dsl.context.emptyParameters
import kotlin.reflect.KClass

lateinit var viewModelFactory: ViewModelProvider.Factory

inline fun <reified T : ViewModel> LifecycleOwner.viewModel(): Lazy<T> =
    viewModelByClass(false, T::class, null, null, emptyParameters())

/**
 * With [fromActivity] a fragment gets its activity's instance, shared with the other fragments.
 */
fun <T : ViewModel> LifecycleOwner.viewModelByClass(
    fromActivity: Boolean, clazz: KClass<T>, key: String?, name: String?, parameters: ParameterProvider
): Lazy<T> = lazy {
    val owner = this
    val provider = when {
        owner is Fragment && fromActivity -> ViewModelProviders.of(owner.activity!!, viewModelFactory)
        owner is Fragment -> ViewModelProviders.of(owner, viewModelFactory)
        else -> ViewModelProviders.of(owner as FragmentActivity, viewModelFactory)
    }
    provider.get(clazz.java)
}
