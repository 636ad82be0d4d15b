/*
 * Builds a Snackbar that defaults to LENGTH_LONG and restyles its message view; the caller still
 * has to call show().
 */
package com.syvetor.store.woodrjaberjavidi.utils.Saied

import android.graphics.Color
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.TextView
import com.syvetor.store.woodrjaberjavidi.AppContainer

/**
 * A snackbar in the app's font with white text.
 */
object CustomSnackbar {
    fun make(view: View, text: String, duration: Int = Snackbar.LENGTH_LONG): Snackbar {
        val snackbar = Snackbar.make(view, text, duration)
        val textView = snackbar.view.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        // The cast requires the application object to be AppContainer; otherwise it throws
        // ClassCastException.
        textView.typeface = (view.context.applicationContext as AppContainer).iranSansRegularTypeFace
        return snackbar
    }
}
