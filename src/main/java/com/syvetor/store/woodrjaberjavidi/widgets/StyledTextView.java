/*
 * Applies AppContainer's regular typeface when the view is built, except in the layout editor, and
 * keeps the bold or italic style from the attributes (0 if none).
 */
package com.syvetor.store.woodrjaberjavidi.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.syvetor.store.woodrjaberjavidi.AppContainer;

/**
 * A TextView in the app's font.
 */
public class StyledTextView extends AppCompatTextView {

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(((AppContainer) context.getApplicationContext()).getIranSansRegularTypeFace(), getTypeface() != null ? getTypeface().getStyle() : 0);
        }
    }
}
