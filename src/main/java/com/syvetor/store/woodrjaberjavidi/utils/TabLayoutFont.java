/*
 * Walks a TabLayout's view tree and restyles each TextView that sits directly inside a tab view.
 */
package com.syvetor.store.woodrjaberjavidi.utils;

import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TabLayoutFont {

    /**
     * Sets the typeface and size (sp) of every tab's title; the tabs must already exist.
     */
    public static void changeTabsFont(TabLayout tabLayout, Typeface typeface, int sizeSp) {
        // The first child of the TabLayout is taken to be a strip that holds one ViewGroup per
        // tab; any other structure makes these casts throw ClassCastException.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(i);
            for (int j = 0; j < tabView.getChildCount(); j++) {
                View child = tabView.getChildAt(j);
                // Only direct TextView children are changed, so icons and nested views are left
                // alone.
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(typeface);
                    ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
                }
            }
        }
    }
}
