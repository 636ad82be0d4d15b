// Stand-in for the androidloadingexts library's loadX (no registry serves it).
package com.saied.home.androidloadingexts

import android.widget.TextView

/**
 * While [loading], the button shows an ellipsis instead of its text and, with [disable], is
 * disabled; afterwards its text and state come back.
 */
fun TextView.loadX(loading: Boolean, disable: Boolean) {
    if (loading) {
        if (tag !is CharSequence) tag = text
        text = "…"
        if (disable) isEnabled = false
    } else {
        (tag as? CharSequence)?.let { text = it }
        tag = null
        isEnabled = true
    }
}
