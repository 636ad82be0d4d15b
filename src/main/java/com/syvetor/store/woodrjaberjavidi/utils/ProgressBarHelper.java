/*
 * Tints a progress bar's indeterminate drawable with the app's main colour using SRC_IN, which
 * keeps the drawable's shape and alpha but replaces its colour; a bar without such a drawable is
 * left unchanged.
 */
package com.syvetor.store.woodrjaberjavidi.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import com.syvetor.store.woodrjaberjavidi.R;

public class ProgressBarHelper {

    public static void applyMainColorToProgressBar(Context context, ProgressBar progressBar) {
        if (progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.main_color), PorterDuff.Mode.SRC_IN);
        }
    }
}
